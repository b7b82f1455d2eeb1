/*
 * Drives Taoyuan's bus screens under Robolectric with the JieBusTestBase helpers: route search,
 * the arrival table, stop info with its timetable link, the route and near stop maps, a stop's
 * routes by direction, favourites and near stops. Every test begins with Taoyuan as the current
 * city and no favourites. Each one ends by clearing favourites and saving Taipei as the last
 * queried city. The last test first clears the static state of JieBusTaoyuanRouteDAO and
 * JieBusTaoyuanTableDAO and makes ebus.tycg.gov.tw answer 500. Both route search and the table
 * must then be filled without that server, and the state is cleared again in finally.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusNearStopActivity;
import com.evsafen.bus.activity.JieBusNearStopMapActivity;
import com.evsafen.bus.activity.JieBusPassActivity;
import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.activity.JieBusRouteStopActivity;
import com.evsafen.bus.activity.JieBusRouteStopMapActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.content.JieBusPassListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanRouteDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.vo.JieLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-8 in 桃園市 (Taoyuan): its ebus GraphQL server (JieStubTaoyuan), and the TDX fallback when that server fails. */
public class JieBusTaoyuanTest extends JieBusTestBase {

    @Before
    public void chooseTaoyuan() {
        // Set directly so that screens reached without route search also run in Taoyuan. Clearing
        // favourites makes the one a test adds entry 0 of getList().
        JieBusCityDAO.currentCity = JieBusCityDAO.TAOYUAN;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        // openRouteSearch stored Taoyuan through updateLastQueryCity, so Taipei is saved back
        // before the next test.
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchTypesANumberAndListsTheMatchingRoutes() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.TAOYUAN);
        // Key 3 types 1. The list is asserted right after, with no wait, so filtering runs on the
        // routes loaded before openRouteSearch returned.
        press(search, 3);//1
        assertEquals(Arrays.asList("1", "151"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("桃園-中壢", "桃園-南崁"), texts(list(search), R.id.descTextView));
        // Key 9 types 5, making the query 15, which only 151 matches.
        press(search, 9);//5
        assertEquals(Arrays.asList("151"), texts(list(search), R.id.titleTextView));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatuses() {
        // Both tabs show ARRIVAL statuses before openArrivalTable returns.
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAOYUAN, "1");
        assertEquals(Arrays.asList("往中壢", "往桃園"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("桃園火車站", "桃園市政府", "內壢火車站", "中壢火車站"), texts(tabList(table, 0), R.id.titleTextView));
        // Direction 1 lists the four stops of direction 0 in reverse.
        assertEquals(Arrays.asList("中壢火車站", "內壢火車站", "桃園市政府", "桃園火車站"), texts(tabList(table, 1), R.id.titleTextView));
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void routeStopInfoShowsTheStopOpensTheTimetableAndAddsAFavourite() {
        // Row 1 of route 1's first tab is 桃園市政府.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAOYUAN, "1"), 1);
        ListView list = list(routeStop);
        assertEquals("桃園市政府", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表/票價表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        // In Taoyuan the link row opens a dialog of pages. Item 1 is the timetable, opened at the
        // time-table page for route id 1001.
        chooseDialogItem(1);//時刻表
        assertEquals("https://ebus.tycg.gov.tw/ebus/time-table/1001", webPageUrl(routeStop));

        // Tapping the stop row adds the favourite, stored with route id 1001, stop id 2002 and
        // direction 0.
        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // stopDirection is turned into text with "" + so that the three values compare as one
        // list.
        assertEquals(Arrays.asList("1001", "2002", "0"), Arrays.asList(favorite.routeId, favorite.stopId, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        // Route 706 has three stops, and row 1 is 桃園市政府, the stop the map must highlight.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAOYUAN, "706"), 1);
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Markers arrive after the stops load, so the test waits for all three.
        waitUntil(() -> content.markerList.size() == 3);
        assertEquals(Arrays.asList("桃園火車站", "桃園市政府", "高鐵桃園站"), markerTitles(content));
        // The chosen stop is drawn in primaryDark and the others in grayDark, as read from each
        // marker's JieLocation tag.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(1).getTag()).color);
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(0).getTag()).color);
        assertEquals(3, content.polylineLocationList.size());
        assertEquals("桃園市政府", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        // The position of 桃園火車站, which the near stops test shows at 0 metres; row 0 below is that
        // stop.
        locateAt(24.98907, 121.31346);
        JieBusPassCategoryActivity category = openNearStopCategories(0);
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        // Four directions pass this stop, compared as a set since their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("往中壢", "往桃園", "往南崁", "往高鐵桃園站")), new HashSet<>(titles));
        int toTaoyuan = titles.indexOf("往桃園");
        // The 往桃園 category's description lists routes 1, 151 and 706, joined by ", ".
        assertEquals(new HashSet<>(Arrays.asList("1", "151", "706")), new HashSet<>(Arrays.asList(rowText(categories, toTaoyuan, R.id.descTextView).split(", "))));

        JieBusPassActivity pass = openPass(category, toTaoyuan);
        assertEquals(new HashSet<>(Arrays.asList("1", "151", "706")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        // The shown order must equal what orderPassList gives for a copy of the list.
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));

        clickRow(list(pass), 0);
        // Tapping a route opens its arrival table; only the started class is checked.
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        // On route 151, row 1 of the second tab, toward 桃園, is 桃園展演中心. Dialog item 0 adds it as a
        // favourite.
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAOYUAN, "151");
        clickRow(tabList(table, 1), 1);
        chooseDialogItem(0);//加入最愛站牌
        assertEquals("♥ 桃園展演中心", rowText(tabList(table, 1), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("桃園展演中心"), texts(list(favorites), R.id.titleTextView));
        // The description pairs the route with the direction of the tab the stop came from.
        assertEquals(Arrays.asList("151 → 往桃園"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtTaoyuanStation() {
        locateAt(24.98907, 121.31346);
        JieBusNearStopActivity near = openNearStops();
        // openNearStops sets currentCity from defaultCity, and these coordinates resolve to
        // Taoyuan.
        assertEquals(JieBusCityDAO.TAOYUAN, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("桃園火車站", "桃園後站"), texts(list(near), R.id.titleTextView));
        // A stop at 0 metres still shows a 1 minute walk.
        assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離270公尺，步行約4分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapAroundTaoyuanStation() {
        locateAt(24.98907, 121.31346);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Two stops are counted, and the third marker is the searched point.
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        assertEquals(Arrays.asList("桃園火車站", "桃園後站", "目前搜尋位置"), markerTitles(content));

        // Selecting the second marker, 桃園後站, and using the tip's action opens that stop's route
        // categories.
        content.clickMarker(content.markerList.get(1));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }

    @Test
    public void aFailingServerFallsBackToTdxForRoutesAndTheTable() throws Exception {
        // Nulls both DAOs' static lists and empties their maps, so neither routes nor table data
        // cached by earlier tests can hide the failure.
        forget(JieBusTaoyuanRouteDAO.class, JieBusTaoyuanTableDAO.class);
        JieStubServer.fail("ebus.tycg.gov.tw", 500);
        try {
            JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.TAOYUAN);
            press(search, 3);//1
            // Search still lists 1 and 151 with no wait once openRouteSearch returns, even though
            // ebus.tycg.gov.tw is failing.
            assertEquals(Arrays.asList("1", "151"), texts(list(search), R.id.titleTextView));

            JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAOYUAN, "1");
            assertEquals(Arrays.asList("往中壢", "往桃園"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
            // The table reached without the server keeps both directions and the same stop order
            // as the live one.
            assertEquals(Arrays.asList("桃園火車站", "桃園市政府", "內壢火車站", "中壢火車站"), texts(tabList(table, 0), R.id.titleTextView));
        } finally {
            // Cleared again in finally, even on a failed assertion, so fallback data does not
            // carry into other tests.
            forget(JieBusTaoyuanRouteDAO.class, JieBusTaoyuanTableDAO.class);
        }
    }
}
