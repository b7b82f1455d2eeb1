/*
 * Checks the main screen's menu labels and which activity each row and the floating button start.
 * It covers the default Taiwan-wide menu and the intercity menu, which is chosen through the
 * static JieBusCityDAO.defaultCity. After each click, openedClass is compared with the name of the
 * activity that was expected to start.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.bus.activity.JieBusQueryInterCityRouteActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.R;

import org.junit.Test;

import java.util.Arrays;

/** Job M: the main screen's menu, what each item opens, and the floating button, in both flavours. */
public class JieBusMainTest extends JieBusTestBase {

    @Test
    public void taiwanMenuOpensEachScreenAndTheButtonOpensRouteSearch() {
        JieBusMainActivity main = start(JieBusMainActivity.class, null).get();
        ListView list = list(main);
        assertEquals(Arrays.asList("路線搜尋", "最愛站牌", "附近站牌", "站牌地圖", "路線規劃", "預訂飯店住宿"), texts(list, R.id.titleTextView));
        // The names are relative to com.evsafen because the last two screens are in the ui
        // package, not bus.
        String[] screens = {"bus.activity.JieBusSearchRouteActivity", "bus.activity.JieBusFavoriteActivity", "bus.activity.JieBusNearStopActivity",
                "bus.activity.JieBusNearStopMapActivity", "ui.activity.JieUINearbyActivity", "ui.activity.JieUIHotelSiteActivity"};
        for (int i = 0; i < screens.length; i++) {
            clickRow(list, i);
            assertEquals("com.evsafen." + screens[i], openedClass(main));
        }
        // In this menu the floating button opens route search. In the intercity menu it opens the
        // county-pair query instead.
        main.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(JieBusSearchRouteActivity.class.getName(), openedClass(main));
    }

    @Test
    public void interCityMenuSearchesByCountiesOrNumber() {
        String defaultCity = JieBusCityDAO.defaultCity;
        // defaultCity is static and seen by every later test, so the finally block puts the saved
        // value back.
        JieBusCityDAO.defaultCity = "InterCity";
        try {
            JieBusMainActivity main = start(JieBusMainActivity.class, null).get();
            ListView list = list(main);
            // Only the first two rows are asserted. Any rows after them are not checked.
            assertEquals(Arrays.asList("起訖縣市搜尋", "路線編號搜尋"), texts(list, R.id.titleTextView).subList(0, 2));
            clickRow(list, 0);
            assertEquals(JieBusQueryInterCityRouteActivity.class.getName(), openedClass(main));
            clickRow(list, 1);
            assertEquals(JieBusSearchRouteActivity.class.getName(), openedClass(main));
            main.findViewById(R.id.floatingActionButton).performClick();
            assertEquals(JieBusQueryInterCityRouteActivity.class.getName(), openedClass(main));
        } finally {
            JieBusCityDAO.defaultCity = defaultCity;
        }
    }
}
