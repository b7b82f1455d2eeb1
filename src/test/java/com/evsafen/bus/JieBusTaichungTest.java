/*
 * Runs the rider's main jobs against Taichung data. Its live statuses can come from TDX or from
 * the city's citybus GraphQL server, and JieBusTaichungDAO.backupModeCount counts the loads served
 * by the citybus server. The failover test fails one host at a time through JieStubServer and
 * reads that counter after each table opens. The @Before hook zeroes the counter and empties the
 * favourites, and the @After hook empties them again and returns the last-query city to Taipei.
 * Some tests start from a device position, using the base class's near-stop helpers.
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
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.vo.JieLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-8 in 臺中市 (Taichung): bundled TDX routes and stops, live data from TDX and, while TDX fails, from its citybus GraphQL server (JieStubTaichung). */
public class JieBusTaichungTest extends JieBusTestBase {

    @Before
    public void chooseTaichung() {
        JieBusCityDAO.currentCity = JieBusCityDAO.TAICHUNG;
        // The counter is static, so without this reset counts from earlier tests would break the
        // failover assertions.
        JieBusTaichungDAO.backupModeCount = 0;//as the main screen's onResume does
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchTypesANumberAndListsTheMatchingRoutes() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.TAICHUNG);
        press(search, 13);//7
        assertEquals(Arrays.asList("75"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("臺中車站-僑光科技大學"), texts(list(search), R.id.descTextView));
        press(search, 3);//1
        // The query is now 71, which no route matches, so the list is empty.
        assertEquals(0, list(search).getAdapter().getCount());
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatuses() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAICHUNG, "300");
        assertEquals(Arrays.asList("往臺中車站", "往靜宜大學"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("靜宜大學", "東海大學", "秋紅谷", "科博館", "臺中車站"), texts(tabList(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("臺中車站", "科博館", "秋紅谷", "東海大學", "靜宜大學"), texts(tabList(table, 1), R.id.titleTextView));
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void arrivalTableComesFromTdxWhileCitybusFailsAndFromCitybusWhileTdxFails() throws Exception {
        // The citybus host answers every request with 500. The table for 75 still opens and the
        // counter stays at 0, so TDX served it.
        JieStubServer.fail("citybus.taichung.gov.tw", 500);
        openArrivalTable(JieBusCityDAO.TAICHUNG, "75");
        assertEquals(0, JieBusTaichungDAO.backupModeCount);

        // Clears the citybus failure before failing TDX, so only one source is down at a time.
        JieStubServer.reset();
        JieStubServer.fail("tdx.transportdata.tw", 500);
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAICHUNG, "300");
        assertEquals(Arrays.asList("靜宜大學", "東海大學", "秋紅谷", "科博館", "臺中車站"), texts(tabList(table, 0), R.id.titleTextView));
        // With TDX down, the stops still fill and the counter rises from 0 to 1, so this load fell
        // back to citybus.
        assertEquals(1, JieBusTaichungDAO.backupModeCount);
    }

    @Test
    public void routeStopInfoShowsTheStopOpensTheRouteMapAndAddsAFavourite() {
        // Row 1 of route 75's first tab is 臺中公園.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAICHUNG, "75"), 1);
        ListView list = list(routeStop);
        assertEquals("臺中公園", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        // The image URL carries route id 750, the same id the favourite stores below.
        assertEquals("https://citybus.taichung.gov.tw/ebus/strapi/uploads/route_750.jpg", webPageUrl(routeStop));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // stopDirection 0 is the first tab's direction. It is turned into a string so it can be
        // compared together with the ids.
        assertEquals(Arrays.asList("750", "1102", "0"), Arrays.asList(favorite.routeId, favorite.stopId, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        // Row 2 of route 160's first tab is 大慶車站, the third of its four stops.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAICHUNG, "160"), 2);
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> content.markerList.size() == 4);
        assertEquals(Arrays.asList("臺中車站", "第一廣場", "大慶車站", "高鐵臺中站"), markerTitles(content));
        // Marker 2, the chosen 大慶車站, is primaryDark, while marker 0 keeps grayDark.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(2).getTag()).color);
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(0).getTag()).color);
        assertEquals(4, content.polylineLocationList.size());
        assertEquals("大慶車站", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        // The same position as the near-stop test, where 臺中車站 is the first row at 0 m, so index 0
        // opens the routes at that stop.
        locateAt(24.13731, 120.68628);
        JieBusPassCategoryActivity category = openNearStopCategories(0);
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("往臺中車站", "往靜宜大學", "往僑光科技大學", "往高鐵臺中站")), new HashSet<>(titles));
        // Row order is not fixed, so the direction is found by its title. Only route 75 runs
        // towards 僑光科技大學.
        int toStation = titles.indexOf("往僑光科技大學");
        assertEquals("75", rowText(categories, toStation, R.id.descTextView));

        JieBusPassActivity pass = openPass(category, toStation);
        assertEquals(Arrays.asList("75"), texts(list(pass), R.id.titleTextView));
        assertEquals(Arrays.asList("往僑光科技大學"), texts(list(pass), R.id.descTextView));

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAICHUNG, "160");
        // Row 1 of route 160's second tab is 大慶車站.
        clickRow(tabList(table, 1), 1);
        chooseDialogItem(0);//加入最愛站牌
        assertEquals("♥ 大慶車站", rowText(tabList(table, 1), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("大慶車站"), texts(list(favorites), R.id.titleTextView));
        // The favourite carries the second tab's direction, 往臺中車站.
        assertEquals(Arrays.asList("160 → 往臺中車站"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtTaichungStation() {
        locateAt(24.13731, 120.68628);
        JieBusNearStopActivity near = openNearStops();
        assertEquals(JieBusCityDAO.TAICHUNG, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("臺中車站", "第一廣場", "臺中公園"), texts(list(near), R.id.titleTextView));
        // A device standing right at 臺中車站 gets 0 m and still a 1-minute walk. 631 m gives 9
        // minutes and 800 m gives 11.
        assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離631公尺，步行約9分鐘", "距離800公尺，步行約11分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapAroundTaichungStation() {
        locateAt(24.13731, 120.68628);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現3個站牌", tipsText(map));
        assertEquals(Arrays.asList("臺中車站", "第一廣場", "臺中公園", "目前搜尋位置"), markerTitles(content));

        // Marker 2 is 臺中公園, the third stop row. Its tip action opens the routes that pass that
        // stop.
        content.clickMarker(content.markerList.get(2));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
