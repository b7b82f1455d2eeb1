/*
 * Drives Tainan's bus screens under Robolectric with the JieBusTestBase helpers: route search, the
 * arrival table, stop info, the route and near stop maps, a stop's routes by direction, favourites
 * and near stops. Each test asserts on rows, tabs, markers and tips only once the helpers have
 * waited for data to arrive. Every test starts with Tainan as the current city and no favourites.
 * Each one ends by clearing favourites and saving Taipei as the last queried city. One test makes
 * the 2384.tainan.gov.tw host answer 500 and clears JieBusTainanRouteDAO's static state before and
 * after it, so routes must be loaded while that host fails.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SearchView;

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
import com.evsafen.bus.data.city.tainan.JieBusTainanRouteDAO;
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

/** Jobs 1-8 in 臺南市 (Tainan): its 2384 server (JieStubTainan), and the bundled TDX files with TDX arrivals when it fails. */
public class JieBusTainanTest extends JieBusTestBase {

    @Before
    public void chooseTainan() {
        // Set directly so that screens reached without route search, such as favourites, also run
        // in Tainan. Clearing favourites makes the one a test adds the first entry of
        // JieBusFavoriteDAO.getList().
        JieBusCityDAO.currentCity = JieBusCityDAO.TAINAN;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        // openRouteSearch stored Tainan through updateLastQueryCity, so Taipei is saved back to
        // keep that choice from carrying into the next test.
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchTypesAColourKeyThenADigit() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.TAINAN);
        // Key numbers are positions on route search's keyboard, looked up as keyTextView plus the
        // number, not the characters they type. The list is asserted right after the press with no
        // waitUntil, so filtering must work on the routes loaded before openRouteSearch returned.
        press(search, 4);//2
        assertEquals(Arrays.asList("2"), texts(list(search), R.id.titleTextView));
        press(search, 6);//綠
        press(search, 3);//1
        // Key 6 and then key 3 build the query 綠1 in the search view, which narrows the list to
        // the single route 綠17.
        assertEquals("綠1", ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(Arrays.asList("綠17"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("新營站-白河站"), texts(list(search), R.id.descTextView));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatuses() {
        // openArrivalTable returns only after two tabs exist and every status cell of both matches
        // ARRIVAL, so the assertions below read settled rows.
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAINAN, "2");
        assertEquals(Arrays.asList("往安平古堡", "往臺南火車站"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("臺南火車站", "民生綠園", "赤崁樓", "安平古堡"), texts(tabList(table, 0), R.id.titleTextView));
        // The second direction lists the same four stops in reverse order.
        assertEquals(Arrays.asList("安平古堡", "赤崁樓", "民生綠園", "臺南火車站"), texts(tabList(table, 1), R.id.titleTextView));
        // The footer stamps the last refresh as HH:mm:ss.
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aFailingServerStillFillsTheTableThroughTdx() throws Exception {
        // Nulls the DAO's static lists and empties its maps, so the table cannot reuse routes
        // cached by an earlier test and has to load them while the host fails.
        forget(JieBusTainanRouteDAO.class);
        JieStubServer.fail("2384.tainan.gov.tw", 500);
        try {
            // Route 88 is still found, and both tabs still reach ARRIVAL statuses, even though the
            // 2384 host answers 500.
            JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAINAN, "88");
            assertEquals(Arrays.asList("往安平古堡", "往臺南火車站"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
            // Route 88 has three stops per direction, one fewer than route 2, because 民生綠園 is not
            // on it.
            assertEquals(Arrays.asList("臺南火車站", "赤崁樓", "安平古堡"), texts(tabList(table, 0), R.id.titleTextView));
            assertEquals(Arrays.asList("安平古堡", "赤崁樓", "臺南火車站"), texts(tabList(table, 1), R.id.titleTextView));
        } finally {
            // Cleared again in finally, even when an assertion fails, so data loaded during the
            // failure does not leak into later tests.
            forget(JieBusTainanRouteDAO.class);
        }
    }

    @Test
    public void routeStopInfoOpensTheRoutesPageAndAddsAFavourite() {
        // Row 1 of route 88's first tab is 赤崁樓. openRouteStopInfo taps it, picks dialog item 1 and
        // waits for the stop's status.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAINAN, "88"), 1);
        ListView list = list(routeStop);
        assertEquals("赤崁樓", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表/票價表", rowText(list, 2, R.id.titleTextView));
        // In Tainan this row opens the web page at once, with no dialog of pages to choose from.
        clickRow(list, 2);
        assertEquals("https://busmap.tainan.gov.tw/ebus/pathInfoM.jsp?pathId=1088&locale=zh_TW", webPageUrl(routeStop));

        // Tapping the stop row adds it as a favourite. Favourites were cleared in @Before, so it
        // becomes entry 0 below.
        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // stopDirection is turned into text with "" + so that all four values compare as one list.
        // Direction 0 is the first tab the stop was picked from.
        assertEquals(Arrays.asList("1088", "88012", "赤崁樓", "0"), Arrays.asList(favorite.routeId, favorite.stopId, favorite.stopName, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        // Row 2 of route 2's first tab is 赤崁樓, which the map must highlight.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.TAINAN, "2"), 2);
        clickRow(list(routeStop), 3);//路線站牌地圖
        // Clicking row 3 only records the intent; the map activity is started here from that
        // intent.
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Markers are added after the route's stops load, so the test waits until all four exist.
        waitUntil(() -> content.markerList.size() == 4);
        assertEquals(Arrays.asList("臺南火車站", "民生綠園", "赤崁樓", "安平古堡"), markerTitles(content));
        // The chosen stop at index 2 gets primaryDark and the others grayDark. The colour is read
        // from the JieLocation set as each marker's tag.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(2).getTag()).color);
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(0).getTag()).color);
        // The route line runs through the four stop locations.
        assertEquals(4, content.polylineLocationList.size());
        assertEquals("赤崁樓", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirTimes() {
        // These are the coordinates of 臺南火車站, which the near stops test shows at 0 metres.
        locateAt(22.9971, 120.2126);
        JieBusPassCategoryActivity category = openNearStopCategories(0);//臺南火車站
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        // Compared as sets, since the order of the categories is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("往安平古堡", "往臺南火車站")), new HashSet<>(titles));
        // The row is found by its title rather than assumed to sit at a fixed position.
        int toAnping = titles.indexOf("往安平古堡");
        // The description joins the category's routes with ", ", and splitting it gives the route
        // names 2 and 88.
        assertEquals(new HashSet<>(Arrays.asList("2", "88")), new HashSet<>(Arrays.asList(rowText(categories, toAnping, R.id.descTextView).split(", "))));

        JieBusPassActivity pass = openPass(category, toAnping);
        assertEquals(new HashSet<>(Arrays.asList("2", "88")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        // The shown list must already be in the order orderPassList gives. A copy is passed so the
        // comparison leaves the shown list untouched.
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));

        // Tapping a route row opens its arrival table; only the started class is checked.
        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.TAINAN, "2");
        // Row 1 of the second tab, toward 臺南火車站, is 赤崁樓. Tapping it opens a dialog whose item 0
        // adds the favourite.
        clickRow(tabList(table, 1), 1);
        chooseDialogItem(0);//加入最愛站牌
        // Once added, the table prefixes the stop's title with a heart.
        assertEquals("♥ 赤崁樓", rowText(tabList(table, 1), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("赤崁樓"), texts(list(favorites), R.id.titleTextView));
        // The description pairs the route name with the direction of the tab the stop was picked
        // from.
        assertEquals(Arrays.asList("2 → 往臺南火車站"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtTainanStation() {
        locateAt(22.9971, 120.2126);
        JieBusNearStopActivity near = openNearStops();
        // openNearStops switches currentCity to defaultCity, and this checks that a device at
        // these coordinates resolves to Tainan.
        assertEquals(JieBusCityDAO.TAINAN, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("臺南火車站", "民生綠園"), texts(list(near), R.id.titleTextView));
        // Even at 0 metres the walk is shown as 1 minute.
        assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離984公尺，步行約14分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapAroundTainanStation() {
        locateAt(22.9971, 120.2126);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // The tip counts only the stops found. The third marker, 目前搜尋位置, marks the searched point
        // itself.
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        assertEquals(Arrays.asList("臺南火車站", "民生綠園", "目前搜尋位置"), markerTitles(content));

        // Clicking the second marker selects 民生綠園 and puts its name in the tip, whose action then
        // opens that stop's route categories.
        content.clickMarker(content.markerList.get(1));
        assertEquals("民生綠園", tipsText(map));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
