/*
 * Runs the rider's main jobs against Lienchiang County data, whose live statuses come from TDX,
 * and adds a check that a refused TDX token is renewed. The @Before and @After hooks set the city,
 * empty the favourites, and finally return the last-query city to Taipei. Where row or direction
 * order is not fixed, tests compare sets or find a row by its title. Chained screens are started
 * from what opened reports for the previous screen, and lists that load later are polled with
 * waitUntil.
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
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.stub.JieStubTdx;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.vo.JieLocation;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-8 in 連江縣 (LienchiangCounty): its routes and stops are bundled TDX files, its live statuses come from TDX (JieStubTdx). */
public class JieBusLienchiangTest extends JieBusTestBase {

    private static final String CITY = JieBusCityDAO.LIENCHIANG_COUNTY;

    @Before
    public void chooseLienchiang() {
        JieBusCityDAO.currentCity = CITY;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchFindsRoutesByNameAndByTerminal() {
        JieBusSearchRouteActivity search = openRouteSearch(CITY);
        SearchView searchView = search.findViewById(R.id.searchView);
        // 南竿 matches two route names, which are listed in the order asserted.
        searchView.setQuery("南竿", false);
        assertEquals(Arrays.asList("南竿機場線", "南竿津沙線"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("福澳港-南竿機場", "福澳港-津沙"), texts(list(search), R.id.descTextView));

        // 北竿機場 is not a route name, yet 北竿線 is found, so matching also covers a route's terminals.
        searchView.setQuery("北竿機場", false);
        assertEquals(Arrays.asList("北竿線"), texts(list(search), R.id.titleTextView));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatusesFromTdx() {
        JieBusTableActivity table = openArrivalTable(CITY, "南竿津沙線");
        // Each tab is labelled 往 plus the last stop of that direction: the first tab ends at 津沙,
        // the second at 福澳港.
        assertEquals(Arrays.asList("往津沙", "往福澳港"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("福澳港", "介壽", "清水", "馬祖港", "津沙"), texts(tabList(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("津沙", "馬祖港", "清水", "介壽", "福澳港"), texts(tabList(table, 1), R.id.titleTextView));
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aTokenTdxNoLongerAcceptsIsRenewedOnceAndTheTableStillFills() throws Exception {
        // Opening this first table makes the app fetch a TDX token and keep it.
        openArrivalTable(CITY, "南竿津沙線");//the app now holds a token
        // The TDX side then forgets every token it has issued, so the token the app kept is
        // refused on its next request.
        JieStubTdx.forgetTokens();
        // Without this step, the next table could fill from kept statuses and never send the
        // refused token.
        forget(JieBusTDXTableDAO.class);//no statuses kept from before

        JieBusTableActivity table = openArrivalTable(CITY, "南竿機場線");
        // The stop list only fills if the request succeeded after the token was refused.
        assertEquals(Arrays.asList("福澳港", "介壽", "牛角", "南竿機場"), texts(tabList(table, 0), R.id.titleTextView));
    }

    @Test
    public void routeStopInfoShowsTheStopsStatusAndAddsItToFavourites() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "南竿津沙線"), 1);
        ListView list = list(routeStop);
        assertEquals("介壽", rowText(list, 0, R.id.titleTextView));
        assertEquals("按此加入最愛站牌", rowText(list, 0, R.id.descTextView));
        // subList(1, 5) skips the stop row at index 0 and checks the four action rows beneath it.
        assertEquals(Arrays.asList("站牌其他行經路線", "路線時刻表資訊", "路線站牌地圖", "導航/街景與周邊服務"), texts(list, R.id.titleTextView).subList(1, 5));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        assertEquals(Arrays.asList("NG01", "1002", "介壽"), Arrays.asList(favorite.routeId, favorite.stopId, favorite.stopName));
        // stopSequence is 2 because 介壽 is the second stop in the 往津沙 direction.
        assertEquals(2, favorite.stopSequence);
    }

    @Test
    public void routeStopMapMarksTheRoutesStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "南竿津沙線"), 1);
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> content.markerList.size() == 5);
        assertEquals(Arrays.asList("福澳港", "介壽", "清水", "馬祖港", "津沙"), markerTitles(content));
        for (Marker marker : content.markerList) {
            // Only the chosen stop, 介壽, is drawn in primaryDark. Every other marker must be
            // grayDark.
            assertEquals(marker.getTitle().equals("介壽") ? JieColor.primaryDark : JieColor.grayDark, ((JieLocation) marker.getTag()).color);
        }
        // There is one polyline point for each of the five stops.
        assertEquals(5, content.polylineLocationList.size());
        assertEquals(26.1542, content.cameraLocation.lat, 0);
        assertEquals("介壽", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(CITY, "南竿津沙線"), 1);
        clickRow(list(routeStop), 1);//站牌其他行經路線
        JieBusPassCategoryActivity category = start(JieBusPassCategoryActivity.class, opened(routeStop)).get();
        ListView categories = list(category);
        // Three directions pass 介壽, coming from two routes.
        waitUntil(() -> categories.getAdapter().getCount() == 3);
        List<String> titles = texts(categories, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("往津沙", "往福澳港", "往南竿機場")), new HashSet<>(titles));
        // Row order is not fixed, so the 往福澳港 row is found by its title.
        int toFuao = titles.indexOf("往福澳港");
        // That row's description lists both routes. It is split on ", " so the comparison ignores
        // their order.
        assertEquals(new HashSet<>(Arrays.asList("南竿津沙線", "南竿機場線")), new HashSet<>(Arrays.asList(rowText(categories, toFuao, R.id.descTextView).split(", "))));

        clickRow(categories, toFuao);
        JieBusPassActivity pass = start(JieBusPassActivity.class, opened(category)).get();
        // Waits for exactly two passes, one for each route towards 福澳港, and for each value text to
        // match ARRIVAL.
        waitUntil(() -> list(pass).getAdapter().getCount() == 2 && allAre(texts(list(pass), R.id.valueTextView), ARRIVAL));
        assertEquals(new HashSet<>(Arrays.asList("南竿津沙線", "南竿機場線")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        assertEquals(Arrays.asList("往福澳港", "往福澳港"), texts(list(pass), R.id.descTextView));

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(CITY, "南竿津沙線");
        clickRow(tabList(table, 0), 1);
        chooseDialogItem(0);//加入最愛站牌
        assertEquals("♥ 介壽", rowText(tabList(table, 0), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals("介壽", rowText(list(favorites), 0, R.id.titleTextView));
        // The favourite's description joins the route name and the direction label with an arrow.
        assertEquals("南竿津沙線 → 往津沙", rowText(list(favorites), 0, R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceInNanganThenTheirRoutes() {
        // A position in Nangan, which the list below puts 112 m from 介壽.
        locateAt(26.1540, 119.9430);
        JieBusNearStopActivity near = openNearStops();
        assertEquals(CITY, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("介壽", "福澳港"), texts(list(near), R.id.titleTextView));
        // 112 m gives a 2-minute walk and 901 m gives 13 minutes, in the same order as the titles.
        assertEquals(Arrays.asList("距離112公尺，步行約2分鐘", "距離901公尺，步行約13分鐘"), texts(list(near), R.id.descTextView));

        clickRow(list(near), 0);
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(near));
    }

    @Test
    public void nearStopMapFromALocationInNangan() {
        locateAt(26.1540, 119.9430);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        assertEquals(Arrays.asList("介壽", "福澳港", "目前搜尋位置"), markerTitles(content));

        // Marker 1 is 福澳港, the second row. Clicking it moves the tip from the first stop to this
        // one.
        content.clickMarker(content.markerList.get(1));
        assertEquals("福澳港", tipsText(map));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
