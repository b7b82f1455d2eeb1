package com.evsafen.bus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.evsafen.bus.activity.JieBusCityActivity;
import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job C: the city selector opened from route search's footer; the pick is kept for the next start. */
public class JieBusCityTest extends JieBusTestBase {

    private static ActivityController<JieBusSearchRouteActivity> openRouteSearch() {
        JieBusMainActivity main = start(JieBusMainActivity.class, null).get();
        clickRow(list(main), 0);
        return start(JieBusSearchRouteActivity.class, opened(main));
    }

    @Test
    public void pickingACityReturnsItsTagAndIsKeptForTheNextStart() {
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
        ActivityController<JieBusSearchRouteActivity> search = openRouteSearch();
        assertEquals("目前查詢：大臺北", footerText(search.get()));

        search.get().footerLayout.getChildAt(0).findViewById(R.id.valueTextView).performClick();
        Intent cityIntent = opened(search.get());
        assertEquals(JieBusCityActivity.class.getName(), cityIntent.getComponent().getClassName());
        JieBusCityActivity city = start(JieBusCityActivity.class, cityIntent).get();
        ListView list = list(city);
        assertEquals(20, list.getAdapter().getCount());
        for (int i = 0; i < 20; i++) {
            assertEquals(JieBusCityDAO.cityLabelArray[i], rowText(list, i, R.id.titleTextView));
        }
        assertEquals("高雄市", rowText(list, 5, R.id.titleTextView));
        clickRow(list, 5);
        assertEquals(true, city.isFinishing());

        returnTo(search, cityIntent, city);
        assertEquals("Kaohsiung", JieBusCityDAO.currentCity);
        assertEquals("目前查詢：高雄市", footerText(search.get()));

        JieBusCityDAO.currentCity = JieBusCityDAO.defaultCity;//the app starts again
        assertEquals("目前查詢：高雄市", footerText(openRouteSearch().get()));
        assertEquals("Kaohsiung", JieBusCityDAO.currentCity);
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }
}
