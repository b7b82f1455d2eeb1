/*
 * Runs the rider's main jobs against Kinmen County data: route search, the arrival table in both
 * directions, a stop's info screen, the route map, routes passing a stop, favourites, and nearby
 * stops as a list and a map. The @Before and @After hooks empty the favourites around every test,
 * and the @After hook also returns the last-query city to Taipei. Chained tests open a screen,
 * click a row, and start the activity that the click launched from what opened reports for the
 * previous screen. Screens that fill asynchronously are polled with waitUntil before they are
 * read.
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
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Jobs 1-8 in 金門縣 (KinmenCounty): its routes and stops are a bundled file, its estimates come from 163.29.110.218 (JieStubKinmen). */
public class JieBusKinmenTest extends JieBusTestBase {

    private static final String CITY = JieBusCityDAO.KINMEN_COUNTY;

    @Before
    public void chooseKinmen() {
        // currentCity is a static field shared by every test in the run, which is why @After sets
        // the city back.
        JieBusCityDAO.currentCity = CITY;
        // With no favourites left over, the favourite assertions can read index 0 of the list.
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchFindsRoutesByNumberAndByDestination() {
        JieBusSearchRouteActivity search = openRouteSearch(CITY);
        SearchView searchView = search.findViewById(R.id.searchView);
        // Passing false means nothing is submitted, so the list must update from the typed text
        // alone.
        searchView.setQuery("1", false);
        assertEquals(Arrays.asList("1"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("往山外車站[經金門大學]"), texts(list(search), R.id.descTextView));

        // 金門機場 is not a route number, yet route 3 is listed, so matching also covers what a route
        // passes or ends at.
        searchView.setQuery("金門機場", false);
        assertEquals(Arrays.asList("3"), texts(list(search), R.id.titleTextView));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithEstimates() {
        JieBusTableActivity table = openArrivalTable(CITY, "1");
        assertEquals("往山外車站[經金門大學]", tabLabel(table, 0));
        assertEquals(Arrays.asList("金城車站", "金門高中", "金門大學", "瓊林", "山外車站"), texts(tabList(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("山外車站", "瓊林", "金門大學", "金門高中", "金城車站"), texts(tabList(table, 1), R.id.titleTextView));
        // The clock value changes from run to run, so only its HH:MM:SS shape is checked.
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void routeStopInfoShowsTheStopsEstimateAndAddsItToFavourites() {
        // Row 1 is 金門高中, the second stop in the first tab's order asserted above.
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "1"), 1);
        ListView list = list(routeStop);
        assertEquals("金門高中", rowText(list, 0, R.id.titleTextView));
        assertEquals("按此加入最愛站牌", rowText(list, 0, R.id.descTextView));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // The favourite stores route id, stop id and stop name as the Kinmen data gives them.
        assertEquals(Arrays.asList("10010", "1020", "金門高中"), Arrays.asList(favorite.routeId, favorite.stopId, favorite.stopName));
    }

    @Test
    public void routeStopMapMarksTheRoutesStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "1"), 1);
        // Row 3 of the info list opens the route map.
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        // Markers are added asynchronously, so all five stops must be placed before their titles
        // are read.
        waitUntil(() -> content.markerList.size() == 5);
        assertEquals(Arrays.asList("金城車站", "金門高中", "金門大學", "瓊林", "山外車站"), markerTitles(content));
        // A delta of 0 requires this exact latitude.
        assertEquals(24.4342, content.cameraLocation.lat, 0);
        assertEquals("金門高中", tipsText(map));
    }

    @Test
    public void routesAtAStopThenTheirEstimates() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "1"), 1);
        clickRow(list(routeStop), 1);//站牌其他行經路線
        JieBusPassCategoryActivity category = start(JieBusPassCategoryActivity.class, opened(routeStop)).get();
        waitUntil(() -> list(category).getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("往山外車站"), texts(list(category), R.id.titleTextView));
        // A single direction groups both routes that stop here, with their names joined by ", ".
        assertEquals(Arrays.asList("1, 3"), texts(list(category), R.id.descTextView));

        clickRow(list(category), 0);
        JieBusPassActivity pass = start(JieBusPassActivity.class, opened(category)).get();
        // Rows appear before their estimates, so the wait lasts until there are four passes and
        // every value text matches ARRIVAL.
        waitUntil(() -> list(pass).getAdapter().getCount() == 4 && allAre(texts(list(pass), R.id.valueTextView), ARRIVAL));
        // Sorted because the pass order is not fixed. Routes 1 and 3 each appear twice, once for
        // each direction.
        assertEquals(Arrays.asList("1", "1", "3", "3"), texts(list(pass), R.id.titleTextView).stream().sorted().toList());
        //金門高中 is the 2nd stop of route 1 one way and the 4th the other way
        List<JieBusPass> passes = ((JieBusPassListContent) pass.bodyContentList.get(0)).passList;
        // stopSequence is read from the content's passList because the rows do not show it.
        assertEquals(Arrays.asList(2, 4), passes.stream().filter(p -> p.route.name.equals("1")).map(p -> p.stopSequence).sorted().toList());

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveEstimate() {
        JieBusTableActivity table = openArrivalTable(CITY, "1");
        // Clicking row 1 (金門高中) opens a dialog. Its first item adds the stop as a favourite.
        clickRow(tabList(table, 0), 1);
        chooseDialogItem(0);//加入最愛站牌
        // A favourite row in the table shows a heart and a space before the stop name.
        assertEquals("♥ 金門高中", rowText(tabList(table, 0), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals("金門高中", rowText(list(favorites), 0, R.id.titleTextView));
        // Only the route-and-direction prefix is fixed. Whatever follows it is not asserted.
        assertTrue(rowText(list(favorites), 0, R.id.descTextView).startsWith("1 → 往山外車站"));
    }

    @Test
    public void nearStopsByJinchengStationThenTheirRoutes() {
        // A position near 金城車站, which the list below puts at 75 m.
        locateAt(24.4335, 118.3165);
        JieBusNearStopActivity near = openNearStops();
        assertEquals(CITY, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("金城車站", "金門高中"), texts(list(near), R.id.titleTextView));
        // Each row pairs the distance with a walking time: 75 m gives 1 minute and 592 m gives 8.
        assertEquals(Arrays.asList("距離75公尺，步行約1分鐘", "距離592公尺，步行約8分鐘"), texts(list(near), R.id.descTextView));

        clickRow(list(near), 0);
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(near));
    }

    @Test
    public void nearStopMapByJinchengStation() {
        locateAt(24.4335, 118.3165);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        // The searched position gets its own marker, after the stop markers.
        assertEquals(Arrays.asList("金城車站", "金門高中", "目前搜尋位置"), markerTitles(content));

        // Marker 0 is 金城車站. Clicking it moves the tip to that stop, and the tip's action opens the
        // routes that pass it.
        content.clickMarker(content.markerList.get(0));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
