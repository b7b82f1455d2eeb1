/*
 * Robolectric tests of the bus screens in Keelung: route search by keypad, the single-tab arrival
 * table, stop info and map, near stops and their routes, and favourites. The @Before hook sets
 * currentCity to Keelung and clears favourites, and @After clears favourites and resets the last
 * query city to Taipei. The arrival tables here are opened with an extra argument of 1 and show
 * one tab, labelled with the route's description. One test runs near stops under a decimal-comma
 * locale to check distances come out the same, and it restores the default locale in finally.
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
import com.evsafen.bus.vo.JieBusFavorite;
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
import java.util.Locale;

/** Jobs 1-8 in 基隆市 (Keelung): its ebus server (JieStubKeelung), near stops from the bundled Keelung/BusStopKeelung.json. */
public class JieBusKeelungTest extends JieBusTestBase {

    @Before
    public void chooseKeelung() {
        // Only currentCity is switched; defaultCity is left as it is.
        JieBusCityDAO.currentCity = JieBusCityDAO.KEELUNG;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchTypesANumberAndListsTheMatchingRoutes() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.KEELUNG);
        // Key 3 is the digit 1 and lists every route starting with it, 1813 included; key 18 is 0,
        // which narrows the list to 101, 103 and 104.
        press(search, 3);//1
        assertEquals(Arrays.asList("101", "103", "104", "1813"), texts(list(search), R.id.titleTextView));
        press(search, 18);//0
        assertEquals(Arrays.asList("101", "103", "104"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("基隆-八斗子", "基隆-八斗子(經碧砂漁港)", "基隆-新豐街"), texts(list(search), R.id.descTextView));
    }

    @Test
    public void arrivalTableShowsTheRoutesStopsWithStatuses() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.KEELUNG, "101", 1);
        assertEquals("101", table.getTitle().toString());
        // Here the single tab is labelled with the route's description rather than a direction.
        assertEquals("基隆-八斗子", tabLabel(table, 0));
        assertEquals(Arrays.asList("基隆火車站", "海洋廣場", "中正路口", "海洋大學", "碧砂漁港", "八斗子"), texts(tabList(table, 0), R.id.titleTextView));
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void routeStopInfoAddsAFavouriteKeptToItsOwnStopOfALoop() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.KEELUNG, "104", 1);
        JieBusRouteStopActivity routeStop = openRouteStopInfo(table, 1);
        ListView list = list(routeStop);
        assertEquals("信二路", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        // For Keelung, row 2 opens the route page directly, with no choice dialog in between.
        assertEquals("https://www.klcba.gov.tw/bus_route.aspx?no=4&busno=104", webPageUrl(routeStop));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // The favourite keeps the stop's name next to its ids.
        assertEquals(Arrays.asList("KL0104", "KEE1042", "信二路"), Arrays.asList(favorite.routeId, favorite.stopId, favorite.stopName));
        //the loop passes 信二路 again, same name and direction: Keelung does not count that stop as the favourite
        assertEquals(Arrays.asList("基隆火車站", "♥ 信二路", "新豐街", "信二路", "基隆火車站"), texts(tabList(table, 0), R.id.titleTextView));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.KEELUNG, "101", 1), 1);
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> content.markerList.size() == 6);
        assertEquals(Arrays.asList("基隆火車站", "海洋廣場", "中正路口", "海洋大學", "碧砂漁港", "八斗子"), markerTitles(content));
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(1).getTag()).color);
        // The chosen stop's marker is primaryDark and the others, such as marker 0, are grayDark.
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(0).getTag()).color);
        // The route line has one point per stop, six in all.
        assertEquals(6, content.polylineLocationList.size());
        assertEquals("海洋廣場", tipsText(map));
    }

    @Test
    public void routesAtAStopByDestinationThenTheirArrivals() {
        locateAt(25.1318, 121.7398);
        JieBusPassCategoryActivity category = openNearStopCategories(0);//基隆火車站
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("往八斗子", "往新豐街", "往臺北", "往內湖科技園區")), new HashSet<>(titles));
        int toBadouzi = titles.indexOf("往八斗子");
        // The description joins route numbers with ", ", so it is compared as a set, their order
        // not being fixed.
        assertEquals(new HashSet<>(Arrays.asList("101", "103")), new HashSet<>(Arrays.asList(rowText(categories, toBadouzi, R.id.descTextView).split(", "))));

        JieBusPassActivity pass = openPass(category, toBadouzi);
        assertEquals(new HashSet<>(Arrays.asList("101", "103")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        // Sorting a copy with orderPassList gives back an equal list, which shows the screen
        // already keeps that order.
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.KEELUNG, "103", 1);
        clickRow(tabList(table, 0), 2);
        chooseDialogItem(0);//加入最愛站牌
        // Row 2 of the only tab is 碧砂漁港; once it is added, the table prefixes its title with "♥ ".
        assertEquals("♥ 碧砂漁港", rowText(tabList(table, 0), 2, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("碧砂漁港"), texts(list(favorites), R.id.titleTextView));
        assertEquals(Arrays.asList("103 → 往八斗子"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtKeelungStationSetToADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma; the distances below must come out as they do
        // elsewhere, so reading and working with coordinates cannot depend on the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            locateAt(25.1318, 121.7398);
            JieBusNearStopActivity near = openNearStops();
            assertEquals(JieBusCityDAO.KEELUNG, JieBusCityDAO.currentCity);
            assertEquals(Arrays.asList("基隆火車站", "海洋廣場", "信二路", "中正路口"), texts(list(near), R.id.titleTextView));
            // 0 m is still shown as about 1 minute on foot; 302 m gives 4, 682 m gives 10 and 850
            // m gives 12.
            assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離302公尺，步行約4分鐘", "距離682公尺，步行約10分鐘", "距離850公尺，步行約12分鐘"),
                    texts(list(near), R.id.descTextView));
        } finally {
            // The saved locale is put back even on failure, so later tests keep the JVM default.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void nearStopMapAroundKeelungStation() {
        locateAt(25.1318, 121.7398);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現4個站牌", tipsText(map));
        assertEquals(Arrays.asList("基隆火車站", "海洋廣場", "信二路", "中正路口", "目前搜尋位置"), markerTitles(content));

        // Clicking stop marker 2 moves the tips bar to 信二路 before its routes are opened.
        content.clickMarker(content.markerList.get(2));
        assertEquals("信二路", tipsText(map));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
