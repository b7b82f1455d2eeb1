/*
 * Drives Taipei's bus screens under Robolectric against JieStubServer. Local helpers add three
 * things: route search after typing 3, an arrival table opened from an intent that waits for
 * statuses on both tabs, and assertArrivals, which checks every status and the plate of the bus
 * near the stops. The tests cover route search asking the server again, a table that refreshes,
 * stop info, the route and near stop maps, and a stop's routes by direction. They also cover
 * favourites that are reordered, persisted and deleted, and route search and the table served by
 * the backup site while ebus.gov.taipei answers 500. Each test starts in Taipei with
 * backupModeCount at zero and no favourites, and clears favourites when done.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.evsafen.bus.data.city.taipei.JieBusTaipeiDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieLocalData;
import com.evsafen.ui.vo.JieLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Jobs 1-8 in 大臺北 (Taipei) through the ebus.gov.taipei stand-in (JieStubTaipei), and the fall-over to the
 * pda5284.gov.taipei stand-in while ebus answers HTTP 500.
 */
public class JieBusTaipeiTest extends JieBusTestBase {

    @Before
    public void chooseTaipei() {
        JieBusCityDAO.currentCity = JieBusCityDAO.TAIPEI;
        // The field is static, so zeroing it keeps a value left by an earlier test, such as the
        // one where ebus fails, out of this test.
        JieBusTaipeiDAO.backupModeCount = 0;//as the main screen's onResume does
        JieBusFavoriteDAO.clear();
    }

    @After
    public void forgetFavourites() {
        // Only favourites are cleared here; the city stays Taipei, the value the other city test
        // classes save back in their @After.
        JieBusFavoriteDAO.clear();
    }

    /** Route search with "3" typed on its keyboard: the server's answer (a longer number filters that answer). */
    private static JieBusSearchRouteActivity search3() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.TAIPEI);
        press(search, 5);//3
        // Taipei's routes for a typed number come from the server, so this waits for the four rows
        // of its answer instead of asserting at once.
        waitUntil(() -> list(search).getAdapter().getCount() == 4);
        return search;
    }

    /** The arrival table a screen opened, once both directions show statuses. */
    private static JieBusTableActivity table(Intent intent) {
        JieBusTableActivity table = start(JieBusTableActivity.class, intent).get();
        // Waits as openArrivalTable does, for two body pages with every status cell of both tabs
        // matching ARRIVAL, but starts from an intent the caller already holds.
        waitUntil(() -> ((ViewGroup) table.findViewById(R.id.bodyPagesLayout)).getChildCount() == 2
                && allAre(texts(tabList(table, 0), R.id.valueTextView), ARRIVAL) && allAre(texts(tabList(table, 1), R.id.valueTextView), ARRIVAL));
        return table;
    }

    private static JieBusTableActivity table307() {
        // 307 is the first row of the answer for 3; its row click records the intent the table is
        // started from.
        JieBusSearchRouteActivity search = search3();
        clickRow(list(search), 0);
        return table(opened(search));
    }

    /** The bus is less than two minutes from two stops of each direction, which show its plate: 307 leaves every 8 minutes and takes 2 minutes a stop. */
    private static void assertArrivals(ListView list) {
        List<String> statuses = texts(list, R.id.valueTextView);
        // Every status must be 進站中, 將進站 or a minute count. The clock-time and 將到站 forms that
        // ARRIVAL also allows do not match here.
        assertTrue(statuses.toString(), allAre(statuses, "進站中|將進站|\\d+分"));
        List<String> plates = texts(list, R.id.tagTextView);
        // Exactly two rows of the list show the plate KKB-0316, compared after trimming the tag
        // text.
        assertEquals(2, plates.stream().filter(plate -> plate.trim().equals("KKB-0316")).count());
        // A row may show a plate only when its status contains 進, that is 進站中 or 將進站. A row with a
        // minute count must have a blank tag.
        for (int i = 0; i < statuses.size(); i++) {
            assertTrue(statuses.get(i).contains("進") || plates.get(i).trim().isEmpty());
        }
    }

    @Test
    public void routeSearchListsTheRoutesWhoseNamesHold30() {
        JieBusSearchRouteActivity search = search3();
        // Key 18 types 0, making the query 30. This filters the answer already received for 3, and
        // is asserted with no wait.
        press(search, 18);//0
        assertEquals(Arrays.asList("307", "307莒光", "紅30"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("撫遠街-板橋前站", "撫遠街-莒光路口", "西門-忠孝新生"), texts(list(search), R.id.descTextView));

        //a number typed after an unrelated search asks the server again
        SearchView searchView = search.findViewById(R.id.searchView);
        // The letter query replaces the list, and the wait ends once 307 has left it.
        searchView.setQuery("紅", false);
        waitUntil(() -> !texts(list(search), R.id.titleTextView).contains("307"));
        searchView.setQuery("30", false);
        // The wait is needed because the rows return only after the server answers the new query,
        // and they show the same three routes as before.
        waitUntil(() -> texts(list(search), R.id.titleTextView).equals(Arrays.asList("307", "307莒光", "紅30")));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatusesAndRefreshes() {
        JieBusTableActivity table = table307();
        // The activity title is the route name.
        assertEquals("307", table.getTitle().toString());
        assertEquals(Arrays.asList("往板橋前站", "往撫遠街"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        List<String> stops = Arrays.asList("撫遠街", "松山車站", "忠孝復興", "忠孝新生", "捷運善導寺站", "臺北車站", "西門", "板橋前站");
        assertEquals(stops, texts(tabList(table, 0), R.id.titleTextView));
        // Only the first stop of the return direction is checked, and it is the last stop of
        // direction 0.
        assertEquals("板橋前站", texts(tabList(table, 1), R.id.titleTextView).get(0));
        assertArrivals(tabList(table, 0));
        assertArrivals(tabList(table, 1));

        // Keeps the first refresh time so the wait below can detect the next refresh.
        String updated = footerText(table);
        assertTrue(updated, updated.matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
        waitUntil(() -> !footerText(table).equals(updated));//15 seconds on
        assertTrue(footerText(table).startsWith("最後更新時間："));
        // After the refresh the first tab still shows the bus at two stops, with plates only on 進
        // statuses.
        assertArrivals(tabList(table, 0));
    }

    @Test
    public void routeStopInfoShowsTheStopOpensItsMapPageAndAddsAFavourite() {
        // Row 5 of 307's first tab is 臺北車站.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(table307(), 5);
        ListView list = list(routeStop);
        assertEquals("臺北車站", rowText(list, 0, R.id.titleTextView));
        assertEquals("按此加入最愛站牌", rowText(list, 0, R.id.descTextView));
        assertEquals("站牌其他行經路線", rowText(list, 1, R.id.titleTextView));
        // In Taipei the link row has no 票價表. It opens the MapOverview page keyed by the route id
        // 0100030700.
        assertEquals("路線簡圖/時刻表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        assertEquals("https://ebus.gov.taipei/MapOverview?nid=0100030700", webPageUrl(routeStop));

        // Tapping the stop row turns its invitation into the favourite mark and stores the
        // favourite.
        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // stopDirection is turned into text with "" + so the route id, stop id and direction
        // compare as one list.
        assertEquals(Arrays.asList("0100030700", "1000100610", "0"), Arrays.asList(favorite.routeId, favorite.stopId, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(table307(), 5);
        // The click only records the intent; the map is started from it on the next line.
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Markers are added after the stops load, so the test waits for all eight.
        waitUntil(() -> content.markerList.size() == 8);
        assertEquals(Arrays.asList("撫遠街", "松山車站", "忠孝復興", "忠孝新生", "捷運善導寺站", "臺北車站", "西門", "板橋前站"), markerTitles(content));
        // Index 5, 臺北車站, is drawn in primaryDark, while its neighbour at index 4 stays grayDark.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(5).getTag()).color);
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(4).getTag()).color);
        assertEquals(8, content.polylineLocationList.size());
        // Only the camera's latitude is checked, with a tolerance of 1e-9.
        assertEquals(25.0464, content.cameraLocation.lat, 1e-9);
        assertEquals("臺北車站", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        locateAt(25.0455, 121.5215);//忠孝西路, between 捷運善導寺站 and 臺北車站
        JieBusPassCategoryActivity category = openNearStopCategories(1);//臺北車站
        ListView categories = list(category);
        // Collects title to description for each row, so the check below does not depend on row
        // order.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            shown.put(rowText(categories, i, R.id.titleTextView), rowText(categories, i, R.id.descTextView));
        }
        // Five directions pass 臺北車站. For 往撫遠街 both 307 and 307莒光 are listed, joined by ", ".
        assertEquals(Map.of("往板橋前站", "307", "往撫遠街", "307, 307莒光", "往莒光路口", "307莒光", "往忠孝新生", "紅30", "往西門", "紅30"), shown);

        // The row is found by its title, since the map check fixes no row order.
        clickRow(categories, texts(categories, R.id.titleTextView).indexOf("往撫遠街"));
        JieBusPassActivity pass = start(JieBusPassActivity.class, opened(category)).get();
        // Waits for exactly the two routes heading to 撫遠街, each with an ARRIVAL status.
        waitUntil(() -> list(pass).getAdapter().getCount() == 2 && allAre(texts(list(pass), R.id.valueTextView), ARRIVAL));
        assertEquals(Arrays.asList("往撫遠街", "往撫遠街"), texts(list(pass), R.id.descTextView));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));
        // Remembers the first row's route name so it can be matched against the title of the table
        // opened from that row.
        String first = rowText(list(pass), 0, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("307", "307莒光")), new HashSet<>(texts(list(pass), R.id.titleTextView)));

        clickRow(list(pass), 0);
        JieBusTableActivity table = table(opened(pass));
        assertEquals(first, table.getTitle().toString());
        // The table opens on tab 1, the direction toward 撫遠街 through which the stop was reached,
        // not on tab 0.
        assertEquals(1, table.bodyContentViewPager.getCurrentItem());//the stop's direction
    }

    @Test
    public void favouritesShowStatusesReorderAcrossARestartAndDelete() {
        JieBusTableActivity table = table307();
        // Rows 5 and 6 of direction 0 are 臺北車站 and 西門. Each tap opens the stop dialog, whose item
        // 0 adds the favourite.
        clickRow(tabList(table, 0), 5);
        chooseDialogItem(0);//加入最愛站牌: 臺北車站
        clickRow(tabList(table, 0), 6);
        chooseDialogItem(0);//西門, listed first
        JieBusFavoriteActivity favorites = start(JieBusFavoriteActivity.class, null).get();
        ListView list = list(favorites);
        // Waits until both favourites are listed and each shows an ARRIVAL status.
        waitUntil(() -> list.getAdapter().getCount() == 2 && allAre(texts(list, R.id.valueTextView), ARRIVAL));
        assertEquals(Arrays.asList("西門", "臺北車站"), texts(list, R.id.titleTextView));
        // Both favourites were added from tab 0, so both read 307 toward 板橋前站.
        assertEquals(Arrays.asList("307 → 往板橋前站", "307 → 往板橋前站"), texts(list, R.id.descTextView));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);//drag the first below the second
        // After the long press on row 0 starts the drag, the move and up events are sent at x 10
        // and the vertical centre of row 1, so the dragged row drops there.
        View second = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Both events share one uptimeMillis timestamp. ACTION_MOVE carries the row to the target
        // and ACTION_UP drops it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, second.getTop() + second.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, second.getTop() + second.getHeight() / 2f, 0));
        assertEquals(Arrays.asList("臺北車站", "西門"), texts(list, R.id.titleTextView));
        ArrayList<JieBusFavorite> kept = new JieLocalData("TaipeiFavorite.data").getDataList(JieBusFavorite.class);//read afresh, as after a restart
        // The new order was written to TaipeiFavorite.data as well as shown on screen.
        assertEquals(Arrays.asList("臺北車站", "西門"), Arrays.asList(kept.get(0).stopName, kept.get(1).stopName));

        shadowOf(favorites).clickMenuItem(2);//取消最愛站牌
        // Menu item 2 puts the screen into removal. Tapping row 0 then selects 臺北車站, and the tip's
        // action removes it.
        clickRow(list, 0);
        favorites.findViewById(R.id.tipsActionTextView).performClick();//取消最愛
        assertEquals(Arrays.asList("西門"), texts(list, R.id.titleTextView));
        // The removal also rewrites TaipeiFavorite.data, leaving only 西門 stored.
        assertEquals("西門", new JieLocalData("TaipeiFavorite.data").getDataList(JieBusFavorite.class).get(0).stopName);
    }

    @Test
    public void nearStopsListTheNearestFirstWithDistances() {
        // The same point on 忠孝西路 that the stop categories test uses.
        locateAt(25.0455, 121.5215);
        JieBusNearStopActivity near = openNearStops();
        // openNearStops sets currentCity from defaultCity, and these coordinates resolve to
        // Taipei.
        assertEquals(JieBusCityDAO.TAIPEI, JieBusCityDAO.currentCity);
        // Nearest first: 捷運善導寺站 at 180 metres comes before 臺北車站 at 391 metres.
        assertEquals(Arrays.asList("捷運善導寺站", "臺北車站"), texts(list(near), R.id.titleTextView));
        assertEquals(Arrays.asList("距離180公尺，步行約3分鐘", "距離391公尺，步行約6分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapMarksTheStopsAroundItsCentre() {
        locateAt(25.0455, 121.5215);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Two stops are counted, and the third marker is the searched point itself.
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        assertEquals(Arrays.asList("捷運善導寺站", "臺北車站", "目前搜尋位置"), markerTitles(content));
        // A marker's snippet holds the distance and walk without the 距離 prefix that the near stops
        // list uses.
        assertEquals("391公尺，步行約6分鐘", content.markerList.get(1).getSnippet());

        content.clickMarker(content.markerList.get(1));
        assertEquals("臺北車站", tipsText(map));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
        // The clicked marker's tag is a JieBusStop carrying the stop id 1000100620, not the
        // 1000100610 that the 307 favourite stores for a stop of the same name.
        assertEquals("1000100620", ((JieBusStop) content.markerList.get(1).getTag()).id);
    }

    @Test
    public void whileEbusAnswers500SearchAndTableComeFromTheBackupSite() {
        // ebus.gov.taipei answers HTTP 500 from here, so the four rows search3 waits for must come
        // from the backup site.
        JieStubServer.fail("ebus.gov.taipei", 500);
        JieBusSearchRouteActivity search = search3();
        assertEquals(Arrays.asList("307", "307莒光", "紅30", "236"), texts(list(search), R.id.titleTextView));
        // The backup site's descriptions join the terminals with → instead of the - that the ebus
        // answer uses.
        assertEquals(Arrays.asList("撫遠街→板橋前站", "撫遠街→莒光路口", "西門→忠孝新生", "民生社區→忠孝新生"), texts(list(search), R.id.descTextView));
        clickRow(list(search), 0);
        // The table is also filled from the backup site, with table waiting for statuses on both
        // tabs.
        JieBusTableActivity table = table(opened(search));
        assertEquals(Arrays.asList("往板橋前站", "往撫遠街"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        // The stop order holds, with 臺北車站 still sixth in direction 0.
        assertEquals("臺北車站", texts(tabList(table, 0), R.id.titleTextView).get(5));
        assertArrivals(tabList(table, 0));
        assertArrivals(tabList(table, 1));
    }
}
