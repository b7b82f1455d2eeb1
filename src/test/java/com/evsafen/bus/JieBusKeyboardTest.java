/*
 * Checks that the route search keyboard in Kinmen County edits the SearchView query one key at a
 * time. Each key index goes through press, then the query text is read back, so every assertion
 * shows the query after one keystroke. The test ends by opening the extra-prefix dialog and
 * matching its items against JieBusKeyboardDAO's label array. The finally block returns the
 * last-query city to Taipei even when an assertion fails.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.SearchView;

import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusKeyboardDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job K: the route search keyboard typing into the search view (Kinmen, whose route list is bundled). */
public class JieBusKeyboardTest extends JieBusTestBase {

    private static String query(JieBusSearchRouteActivity search) {
        return ((SearchView) search.findViewById(com.evsafen.ui.R.id.searchView)).getQuery().toString();
    }

    /**
     * Presses one key and returns the query it leaves, so each assertion checks exactly one
     * keystroke.
     */
    private static String type(JieBusSearchRouteActivity search, int key) {
        press(search, key);
        return query(search);
    }

    @Test
    public void keysTypeDeleteClearAndOfferMorePrefixes() {
        try {
            JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.KINMEN_COUNTY);

            assertEquals("1", type(search, 3));
            assertEquals("12", type(search, 4));
            assertEquals("120", type(search, 18));
            assertEquals("12", type(search, 20));//刪除
            // This key replaces the whole query instead of appending: "12" becomes "紅".
            assertEquals("紅", type(search, 1));
            assertEquals("紅1", type(search, 3));
            // This key also replaces the query, so "紅1" becomes "F".
            assertEquals("F", type(search, 17));
            assertEquals("", type(search, 19));//重設

            press(search, 16);//更多
            ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
            String[] more = JieBusKeyboardDAO.getMoreKeyboardLabelArray();
            // Copies the dialog's CharSequence items into Strings so assertArrayEquals compares
            // them by text.
            String[] items = new String[dialog.getItems().length];
            for (int i = 0; i < items.length; i++) {
                items[i] = dialog.getItems()[i].toString();
            }
            assertArrayEquals(more, items);
            // After the reset the query is empty, so choosing item 1 must leave exactly that label
            // as the query.
            dialog.clickOnItem(1);
            assertEquals(more[1], query(search));
        } finally {
            JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
        }
    }
}
