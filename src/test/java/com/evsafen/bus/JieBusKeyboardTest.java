package com.evsafen.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SearchView;

import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusKeyboardDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job K: the route search keyboard typing into the search view (Kinmen, whose route list is bundled). */
public class JieBusKeyboardTest extends JieBusTestBase {

    private static String press(JieBusSearchRouteActivity search, int key, SearchView searchView) {
        search.findViewById(search.getResources().getIdentifier("keyTextView" + key, "id", search.getPackageName())).performClick();
        return searchView.getQuery().toString();
    }

    @Test
    public void keysTypeDeleteClearAndOfferMorePrefixes() {
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.KINMEN_COUNTY);
        try {
            JieBusSearchRouteActivity search = start(JieBusSearchRouteActivity.class, null).get();
            SearchView searchView = search.findViewById(com.evsafen.ui.R.id.searchView);
            waitUntil(() -> searchView.getVisibility() == View.VISIBLE);

            assertEquals("1", press(search, 3, searchView));
            assertEquals("12", press(search, 4, searchView));
            assertEquals("120", press(search, 18, searchView));
            assertEquals("12", press(search, 20, searchView));//刪除
            assertEquals("紅", press(search, 1, searchView));
            assertEquals("紅1", press(search, 3, searchView));
            assertEquals("F", press(search, 17, searchView));
            assertEquals("", press(search, 19, searchView));//重設

            press(search, 16, searchView);//更多
            ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
            String[] more = JieBusKeyboardDAO.getMoreKeyBaradLabelArray();
            String[] items = new String[dialog.getItems().length];
            for (int i = 0; i < items.length; i++) {
                items[i] = dialog.getItems()[i].toString();
            }
            assertArrayEquals(more, items);
            dialog.clickOnItem(1);
            assertEquals(more[1], searchView.getQuery().toString());
        } finally {
            JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
        }
    }
}
