/*
 * Robolectric tests that drive the bus app's screens in the InterCity flavour, and in the Hualien
 * and Hsinchu counties under the Taiwan flavour, then read the rows, tabs, markers and URLs the
 * screens end up showing. The @Before hook saves the default city, switches both city fields,
 * zeroes the static fallback counter and clears favourites. The @After hook clears favourites,
 * puts the saved city back and resets the last query city to Taipei. Between them, each test
 * starts from the same static state whatever order JUnit runs them in. Several tests make
 * JieStubServer answer a host with HTTP 500 to check which data still reaches the screen, and
 * JieBusInterCityDAO.backupModeCount counts how often the DAO took its backup path.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.bus.activity.JieBusNearStopActivity;
import com.evsafen.bus.activity.JieBusNearStopMapActivity;
import com.evsafen.bus.activity.JieBusPassActivity;
import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.activity.JieBusQueryInterCityRouteActivity;
import com.evsafen.bus.activity.JieBusQueryInterCityRouteResultActivity;
import com.evsafen.bus.activity.JieBusQueryInterCitySelectorActivity;
import com.evsafen.bus.activity.JieBusRouteStopActivity;
import com.evsafen.bus.activity.JieBusRouteStopMapActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.content.JieBusPassListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.vo.JieLocation;
import com.evsafen.ui.util.JieColor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Jobs 1-8 and Q of 公路客運 (InterCity, the InterCity flavour) and jobs of the E-Bus counties that share its DAOs
 * (花蓮縣, 新竹縣市), through the eBUS stand-in (JieStubTaiwanBus), the bundled files, and TDX when eBUS fails abroad.
 */
public class JieBusInterCityTest extends JieBusTestBase {

    private String flavour;

    @Before
    public void chooseInterCity() {
        // Must be read before flavour() overwrites defaultCity, or the value restored in @After
        // would be INTER_CITY itself.
        flavour = JieBusCityDAO.defaultCity;
        flavour(JieBusCityDAO.INTER_CITY);
        // The counter is static and only ever grows within a run, so it is zeroed here for the
        // later assertion that exactly one fallback happened during a single test.
        JieBusInterCityDAO.backupModeCount = 0;
        // Favourites outlive a test, so they are cleared first; the tests then read
        // JieBusFavoriteDAO.getList().get(0) as the one they just added.
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreFlavour() {
        // Cleared again on the way out so favourites added here are not seen by the next test
        // class.
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.defaultCity = flavour;
        // Both fields are restored because flavour() changed both.
        JieBusCityDAO.currentCity = flavour;
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    /**
     * Sets the default and current city together; the Hualien and Hsinchu tests call it with
     * TAIWAN and then pick the county when opening the screen.
     */
    private static void flavour(String city) {
        JieBusCityDAO.defaultCity = city;
        JieBusCityDAO.currentCity = city;
    }

    /**
     * Types the query into the search field without submitting it (false), waits until the loading
     * bar is hidden, then returns the textViewId texts of the result rows in list order.
     */
    private static List<String> search(JieBusSearchRouteActivity search, String query, int textViewId) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, false);
        // Keyword searches wait on a network answer, so reading the list before the bar hides
        // would return the previous results.
        waitUntil(() -> search.findViewById(R.id.loadingProgressBar).getVisibility() != android.view.View.VISIBLE);
        return texts(list(search), textViewId);
    }

    /** The main screen learns the device's country from the IP look-up, as the app does at start. */
    private static void learnCountry(String country) {
        // The IP look-up answers with this country code; the wait returns only once the app has
        // stored it in the static JieIpTools.countryCode, so later requests in the test run with
        // it.
        JieStubServer.country = country;
        start(JieBusMainActivity.class, null);
        waitUntil(() -> JieIpTools.countryCode.equals(country));
    }

    // ---- 公路客運 (InterCity flavour) ----

    @Test
    public void routeSearchByNumberIsLocalAndByKeywordAsksTheServer() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.INTER_CITY);
        // The server fails before typing, so the number search below shows its results without any
        // answer from taiwanbus.tw.
        JieStubServer.fail("www.taiwanbus.tw", 500);
        // The query 18 matches route 1818 twice, one row per direction, as the descriptions 臺北-新竹
        // and 新竹-臺北 on the next line show.
        assertEquals(Arrays.asList("1818", "1818"), search(search, "18", R.id.titleTextView));
        assertEquals(Arrays.asList("臺北-新竹", "新竹-臺北"), texts(list(search), R.id.descTextView));
        // With the server back, the keyword 新竹 is answered by the server and matches 1818 and
        // 2011.
        JieStubServer.reset();
        assertEquals(Arrays.asList("1818", "2011"), search(search, "新竹", R.id.titleTextView));
        assertEquals(Arrays.asList("臺北-新竹", "臺北-新竹(經竹北)"), texts(list(search), R.id.descTextView));
    }

    @Test
    public void aKeywordThatMatchesNothingShowsTheEmptyResult() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.INTER_CITY);
        assertEquals(0, search(search, "墾丁", R.id.titleTextView).size());
        // An empty result list leaves the default title showing the no-such-route text.
        assertEquals("查無此路線", ((TextView) search.findViewById(R.id.defaultTitleTextView)).getText().toString());
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatuses() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.INTER_CITY, "1625");
        // Tab 0 is direction 0 and tab 1 is the way back, so the second tab lists the same three
        // stations in reverse.
        assertEquals(Arrays.asList("往嘉義", "往臺中"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("臺中轉運站", "員林轉運站", "嘉義轉運中心"), texts(tabList(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("嘉義轉運中心", "員林轉運站", "臺中轉運站"), texts(tabList(table, 1), R.id.titleTextView));
        // The footer ends with a time in HH:mm:ss form; only its shape is checked, since the value
        // is the moment of the update.
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void routeStopInfoOpensTheTimetableAndAddsAFavourite() {
        // Row 0 names the chosen stop, row 2 opens a menu of route map, timetable and fares, and
        // dialog item 1 is the timetable.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.INTER_CITY, "1818"), 1);
        ListView list = list(routeStop);
        assertEquals("臺北車站", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表/票價表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        chooseDialogItem(1);//時刻表
        // The URL carries the route number and today's date in yyyy/MM/dd, computed here the same
        // way.
        assertEquals("https://web.taiwanbus.tw/eBUS/subsystem/TimeTable/TimeTableAPIByWeek.aspx?RouteId=1818&SearchDate="
                + JieDateTools.getTodayString("yyyy/MM/dd"), webPageUrl(routeStop));

        // Clicking the stop row adds it as a favourite, and its description changes to the heart
        // label.
        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // The stored route id is 18180, not the 1818 shown on screen, and the int direction is
        // turned into a string by "" + so all three compare in one list.
        assertEquals(Arrays.asList("18180", "1818102", "0"), Arrays.asList(favorite.routeId, favorite.stopId, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.INTER_CITY, "2011"), 1);
        // Row 3 opens the stop map; the map activity is then started from the Intent that
        // routeStop issued.
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Markers are added asynchronously, so the test waits for all three stops before reading
        // them.
        waitUntil(() -> content.markerList.size() == 3);
        assertEquals(Arrays.asList("臺北轉運站", "竹北轉運站", "新竹轉運站"), markerTitles(content));
        // Marker 1, the stop chosen from the table row, is drawn in primaryDark, and the tips bar
        // names it.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(1).getTag()).color);
        assertEquals("竹北轉運站", tipsText(map));
    }

    @Test
    public void routesAtTheTaipeiBusStationByDirectionThenTheirArrivals() {
        // A location at the Taipei bus station; openNearStopCategories(0) then opens the
        // categories of the first near stop.
        locateAt(25.0493, 121.5174);
        JieBusPassCategoryActivity category = openNearStopCategories(0);
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        // Directions are compared as sets because their order is not fixed; the index of 往新竹 is
        // then looked up to reach its row.
        assertEquals(new HashSet<>(Arrays.asList("往新竹", "往臺北")), new HashSet<>(titles));
        assertEquals("1818, 2011", rowText(categories, titles.indexOf("往新竹"), R.id.descTextView));

        JieBusPassActivity pass = openPass(category, titles.indexOf("往新竹"));
        assertEquals(new HashSet<>(Arrays.asList("1818", "2011")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        // Sorting a copy with orderPassList gives back an equal list, which shows the screen
        // already keeps that order.
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));
        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.INTER_CITY, "1818");
        // Row 1 of the second tab (往臺北) is 臺北車站; dialog item 0 adds it, and the table then
        // prefixes its title with "♥ ".
        clickRow(tabList(table, 1), 1);
        chooseDialogItem(0);//加入最愛站牌
        assertEquals("♥ 臺北車站", rowText(tabList(table, 1), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("臺北車站"), texts(list(favorites), R.id.titleTextView));
        // A favourite row shows the route number and its direction label joined by an arrow.
        assertEquals(Arrays.asList("1818 → 往臺北"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtTheTaipeiBusStation() {
        locateAt(25.0493, 121.5174);
        JieBusNearStopActivity near = openNearStops();
        assertEquals(Arrays.asList("臺北轉運站", "臺北車站"), texts(list(near), R.id.titleTextView));
        // Walk times follow the distance: 0 m is still shown as about 1 minute, and 314 m as about
        // 4 minutes.
        assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離314公尺，步行約4分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapAroundTheTaipeiBusStation() {
        locateAt(25.0493, 121.5174);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        // After the two stops, the last marker is the searched location itself; clicking stop
        // marker 1 and then the tips action opens that stop's pass categories.
        assertEquals(Arrays.asList("臺北轉運站", "臺北車站", "目前搜尋位置"), markerTitles(content));
        content.clickMarker(content.markerList.get(1));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }

    // ---- Q: from/to query ----

    /** Picks a county in the selector the query screen opens (mode 0 from, 1 to), and brings the query screen back. */
    private static void pick(ActivityController<JieBusQueryInterCityRouteActivity> query, int circleId, String county) {
        query.get().findViewById(circleId).performClick();
        android.content.Intent intent = opened(query.get());
        JieBusQueryInterCitySelectorActivity selector = start(JieBusQueryInterCitySelectorActivity.class, intent).get();
        clickRow(list(selector), texts(list(selector), R.id.titleTextView).indexOf(county));
        returnTo(query, intent, selector);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JieBusQueryInterCityRouteResultActivity query(JieBusQueryInterCityRouteActivity query) {
        // The button is clicked only once it is visible; a click before that would not open the
        // result screen.
        waitUntil(() -> query.findViewById(R.id.floatingActionButton).getVisibility() == android.view.View.VISIBLE);
        query.findViewById(R.id.floatingActionButton).performClick();
        JieBusQueryInterCityRouteResultActivity result = start(JieBusQueryInterCityRouteResultActivity.class, opened(query)).get();
        // Results arrive asynchronously, so the helper returns only once the list holds at least
        // one row.
        waitUntil(() -> list(result).getAdapter().getCount() > 0);
        return result;
    }

    @Test
    public void fromToQueryListsTheRoutesBetweenTwoCountiesAndKeepsTheQuery() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.INTER_CITY);
        search.findViewById(R.id.defaultDescTextView).performClick();//起訖縣市搜尋
        ActivityController<JieBusQueryInterCityRouteActivity> query = start(JieBusQueryInterCityRouteActivity.class, opened(search));
        pick(query, R.id.fromCircleLayout, "臺北市");
        pick(query, R.id.toCircleLayout, "新竹市");
        // The arrow swaps the two ends: 臺北市 → 新竹市 becomes from 新竹市, to 臺北市.
        query.get().findViewById(R.id.arrowTextView).performClick();
        assertEquals(Arrays.asList("新竹市", "臺北市"), Arrays.asList(text(query.get(), R.id.fromTextView), text(query.get(), R.id.toTextView)));

        JieBusQueryInterCityRouteResultActivity result = query(query.get());
        assertEquals("新竹市 → 臺北市", result.getTitle().toString());
        assertEquals(Arrays.asList("1818", "2011"), texts(list(result), R.id.titleTextView));
        ((SearchView) result.findViewById(R.id.searchView)).setQuery("竹北", false);
        assertEquals(Arrays.asList("2011"), texts(list(result), R.id.titleTextView));
        clickRow(list(result), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(result));

        // Running the same query again must not add a second copy: the recent list has it first,
        // exactly once, and holds at most 10 entries.
        query(query.get());
        List<String> recent = texts(list(query.get()), R.id.titleTextView);
        assertEquals("新竹市 → 臺北市", recent.get(0));
        assertEquals(1, recent.stream().filter("新竹市 → 臺北市"::equals).count());
        assertTrue(recent.size() <= 10);
    }

    @Test
    public void fromToQueryFromTheMainMenuUsesTheBundledRoutesWhenTheServerFails() {
        JieBusMainActivity main = start(JieBusMainActivity.class, null).get();
        clickRow(list(main), 0);//起訖縣市搜尋
        ActivityController<JieBusQueryInterCityRouteActivity> query = start(JieBusQueryInterCityRouteActivity.class, opened(main));
        // Only the destination is picked; the origin keeps whatever the query screen starts with.
        pick(query, R.id.toCircleLayout, "新竹市");
        // The failure is set after the pick, so the selector loads normally and only the route
        // query meets the 500 and falls back.
        JieStubServer.fail("www.taiwanbus.tw", 500);

        JieBusQueryInterCityRouteResultActivity result = query(query.get());
        assertEquals(Arrays.asList("1818", "2011"), texts(list(result), R.id.titleTextView));
        assertEquals(Arrays.asList("臺北-新竹", "臺北-新竹(經竹北)"), texts(list(result), R.id.descTextView));
        // The bundled routes were used exactly once, for this one query.
        assertEquals(1, JieBusInterCityDAO.backupModeCount);
    }

    // ---- abroad: TDX ----

    @Test
    public void abroadAFailingServerFallsBackToTdxForTheArrivalTable() {
        // The country is switched to JP first; finally switches it back to TW so later tests run
        // as in Taiwan.
        learnCountry("JP");
        JieStubServer.fail("www.taiwanbus.tw", 500);
        try {
            JieBusTableActivity table = openArrivalTable(JieBusCityDAO.INTER_CITY, "1818");
            assertEquals(Arrays.asList("臺北轉運站", "臺北車站", "新竹轉運站"), texts(tabList(table, 0), R.id.titleTextView));
            // The counter shows the table came from the backup path, not from taiwanbus.tw.
            assertTrue(JieBusInterCityDAO.backupModeCount > 0);
        } finally {
            learnCountry("TW");
        }
    }

    // ---- E-Bus counties (Taiwan flavour) ----

    @Test
    public void hualienRouteSearch() {
        // The E-Bus counties are reached from the Taiwan flavour; @After restores the saved
        // flavour.
        flavour(JieBusCityDAO.TAIWAN);
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.HUALIEN_COUNTY);
        // The number 3 matches only 301, while the keyword 花蓮 matches both 301 and 1126 through
        // their descriptions.
        assertEquals(Arrays.asList("301"), search(search, "3", R.id.titleTextView));
        assertEquals(Arrays.asList("301", "1126"), search(search, "花蓮", R.id.titleTextView));
        assertEquals(Arrays.asList("花蓮轉運站-東華大學", "花蓮-太魯閣"), texts(list(search), R.id.descTextView));
    }

    @Test
    public void hsinchuRouteSearchAlsoListsItsCountysRoutes() {
        flavour(JieBusCityDAO.TAIWAN);
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.HSINCHU);
        // In Hsinchu the number 2 lists city route 2 and county route 2011, and 竹北 lists 2011 and
        // 5608, so the county's routes are searched along with the city's.
        assertEquals(Arrays.asList("2", "2011"), search(search, "2", R.id.titleTextView));
        assertEquals(Arrays.asList("2011", "5608"), search(search, "竹北", R.id.titleTextView));
    }

    @Test
    public void hualienArrivalTable() {
        flavour(JieBusCityDAO.TAIWAN);
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.HUALIEN_COUNTY, "301");
        assertEquals(Arrays.asList("往東華大學", "往花蓮轉運站"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("花蓮轉運站", "國福里", "吉安", "東華大學"), texts(tabList(table, 0), R.id.titleTextView));
    }

    @Test
    public void hualienRoutesAtTheBusStation() {
        flavour(JieBusCityDAO.TAIWAN);
        locateAt(23.9928, 121.6013);
        JieBusPassCategoryActivity category = openNearStopCategories(0);
        List<String> titles = texts(list(category), R.id.titleTextView);
        // The station's stop serves both Hualien routes, which gives four directions; only 往太魯閣
        // belongs to route 1126.
        assertEquals(new HashSet<>(Arrays.asList("往東華大學", "往花蓮轉運站", "往太魯閣", "往花蓮")), new HashSet<>(titles));

        JieBusPassActivity pass = openPass(category, titles.indexOf("往太魯閣"));
        assertEquals(Arrays.asList("1126"), texts(list(pass), R.id.titleTextView));
    }

    @Test
    public void hualienFavouriteShowsItsLiveStatus() {
        flavour(JieBusCityDAO.TAIWAN);
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.HUALIEN_COUNTY, "1126");
        clickRow(tabList(table, 0), 2);
        chooseDialogItem(0);//加入最愛站牌
        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("太魯閣"), texts(list(favorites), R.id.titleTextView));
        assertEquals(Arrays.asList("1126 → 往太魯閣"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void hualienNearStops() {
        flavour(JieBusCityDAO.TAIWAN);
        locateAt(23.9928, 121.6013);
        JieBusNearStopActivity near = openNearStops();
        // Opening near stops at a Hualien location moves currentCity to the county, although the
        // test started in the Taiwan flavour.
        assertEquals(JieBusCityDAO.HUALIEN_COUNTY, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("花蓮轉運站", "國福里"), texts(list(near), R.id.titleTextView));
    }
}
