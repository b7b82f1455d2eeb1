/*
 * Robolectric tests of the bus screens in Kaohsiung: route search by keypad, arrival table, stop
 * info and map, near stops and their routes, and favourites. The @Before hook sets currentCity to
 * Kaohsiung and clears favourites, and @After clears favourites and resets the last query city to
 * Taipei. Route searches are typed by pressing keypad buttons by index rather than by setting
 * text. The last test sets the country to JP and makes the Kaohsiung server fail with HTTP 500,
 * then checks the search still lists the route, restoring the country code in finally.
 */
package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusMainActivity;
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
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungRouteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.vo.JieLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-8 in 高雄市 (Kaohsiung): its ibus GraphQL server (JieStubKaohsiung), and the TDX fallback outside Taiwan. */
public class JieBusKaohsiungTest extends JieBusTestBase {

    @Before
    public void chooseKaohsiung() {
        // Only currentCity is changed; defaultCity keeps its value, so @After does not need to
        // restore it.
        JieBusCityDAO.currentCity = JieBusCityDAO.KAOHSIUNG;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    @Test
    public void routeSearchTypesAColourThenANumber() {
        JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.KAOHSIUNG);
        // Key 1 enters 紅 and lists every route starting with it; the digit key 1 then narrows 紅1
        // and 紅3 down to 紅1.
        press(search, 1);//紅
        assertEquals(Arrays.asList("紅1", "紅3"), texts(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("小港站-高雄車站", "前鎮高中站-後驛站"), texts(list(search), R.id.descTextView));
        press(search, 3);//1
        assertEquals(Arrays.asList("紅1"), texts(list(search), R.id.titleTextView));
    }

    @Test
    public void arrivalTableShowsBothDirectionsWithStatuses() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.KAOHSIUNG, "紅1");
        assertEquals(Arrays.asList("往高雄車站", "往小港站"), Arrays.asList(tabLabel(table, 0), tabLabel(table, 1)));
        assertEquals(Arrays.asList("小港站", "草衙站", "三多商圈站", "中央公園站", "高雄車站"), texts(tabList(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("高雄車站", "中央公園站", "三多商圈站", "草衙站", "小港站"), texts(tabList(table, 1), R.id.titleTextView));
        // Only the footer's HH:mm:ss shape is checked, since its value is the moment of the
        // update.
        assertTrue(footerText(table).matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void routeStopInfoShowsTheStopOpensTheTimetableAndAddsAFavourite() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.KAOHSIUNG, "紅1"), 1);
        ListView list = list(routeStop);
        assertEquals("草衙站", rowText(list, 0, R.id.titleTextView));
        assertEquals("路線簡圖/時刻表", rowText(list, 2, R.id.titleTextView));
        clickRow(list, 2);
        chooseDialogItem(1);//時刻表
        // The timetable is a PDF keyed by the route id 101 that stands behind the displayed name
        // 紅1.
        assertEquals("https://ibus.tbkc.gov.tw/ibus/strapi/uploads/timetable_101.pdf", webPageUrl(routeStop));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        // The favourite keeps route id 101 and stop id 4002, and its int direction is turned into
        // a string by "" + to compare in one list.
        assertEquals(Arrays.asList("101", "4002", "0"), Arrays.asList(favorite.routeId, favorite.stopId, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStopInfo(openArrivalTable(JieBusCityDAO.KAOHSIUNG, "紅3"), 1);
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> content.markerList.size() == 5);
        assertEquals(Arrays.asList("前鎮高中站", "三多商圈站", "中央公園站", "高雄車站", "後驛站"), markerTitles(content));
        // The chosen stop's marker is primaryDark and the others, such as marker 0, are grayDark.
        assertEquals(JieColor.primaryDark, ((JieLocation) content.markerList.get(1).getTag()).color);
        assertEquals(JieColor.grayDark, ((JieLocation) content.markerList.get(0).getTag()).color);
        // The route line has one point per stop, five in all.
        assertEquals(5, content.polylineLocationList.size());
        assertEquals("三多商圈站", tipsText(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        locateAt(22.63941, 120.30251);
        JieBusPassCategoryActivity category = openNearStopCategories(0);
        ListView categories = list(category);
        List<String> titles = texts(categories, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("往高雄車站", "往小港站", "往後驛站", "往前鎮高中站", "往文化中心")), new HashSet<>(titles));
        int toStation = titles.indexOf("往高雄車站");
        // The description joins route names with ", ", so it is split and compared as a set, their
        // order not being fixed.
        assertEquals(new HashSet<>(Arrays.asList("紅1", "168環狀")), new HashSet<>(Arrays.asList(rowText(categories, toStation, R.id.descTextView).split(", "))));

        JieBusPassActivity pass = openPass(category, toStation);
        assertEquals(new HashSet<>(Arrays.asList("紅1", "168環狀")), new HashSet<>(texts(list(pass), R.id.titleTextView)));
        JieBusPassListContent content = (JieBusPassListContent) pass.bodyContentList.get(0);
        // Sorting a copy with orderPassList gives back an equal list, which shows the screen
        // already keeps that order.
        assertEquals(content.passList, JieBusPassDAO.orderPassList(new ArrayList<>(content.passList)));

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openArrivalTable(JieBusCityDAO.KAOHSIUNG, "168環狀");
        clickRow(tabList(table, 1), 1);
        chooseDialogItem(0);//加入最愛站牌
        assertEquals("♥ 中央公園站", rowText(tabList(table, 1), 1, R.id.titleTextView));

        JieBusFavoriteActivity favorites = openFavouritesFromTip(table);
        assertEquals(Arrays.asList("中央公園站"), texts(list(favorites), R.id.titleTextView));
        assertEquals(Arrays.asList("168環狀 → 往高雄車站"), texts(list(favorites), R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceAtKaohsiungStation() {
        locateAt(22.63941, 120.30251);
        JieBusNearStopActivity near = openNearStops();
        assertEquals(JieBusCityDAO.KAOHSIUNG, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("高雄車站", "後驛站"), texts(list(near), R.id.titleTextView));
        // 0 m is still shown as about 1 minute on foot, and 604 m as about 9.
        assertEquals(Arrays.asList("距離0公尺，步行約1分鐘", "距離604公尺，步行約9分鐘"), texts(list(near), R.id.descTextView));
    }

    @Test
    public void nearStopMapAroundKaohsiungStation() {
        locateAt(22.63941, 120.30251);
        JieBusNearStopMapActivity map = openNearStopMap();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        assertEquals("搜尋地點附近發現2個站牌", tipsText(map));
        assertEquals(Arrays.asList("高雄車站", "後驛站", "目前搜尋位置"), markerTitles(content));

        // Marker 1 is 後驛站; after clicking it, the tips action opens the routes passing that stop.
        content.clickMarker(content.markerList.get(1));
        map.findViewById(R.id.tipsActionTextView).performClick();//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }

    @Test
    public void outsideTaiwanAFailingServerFallsBackToTdxForRoutes() throws Exception {
        // Saved so finally can put the country code back directly once the test ends.
        String countryCode = JieIpTools.countryCode;
        JieStubServer.country = "JP";
        start(JieBusMainActivity.class, null);
        waitUntil(() -> JieIpTools.countryCode.equals("JP"));
        // The route DAO is forgotten before the server fails, so the search below has to load
        // Kaohsiung routes again instead of reusing ones an earlier test loaded; it is forgotten
        // again in finally.
        forget(JieBusKaohsiungRouteDAO.class);
        JieStubServer.fail("ibus.tbkc.gov.tw", 500);
        try {
            JieBusSearchRouteActivity search = openRouteSearch(JieBusCityDAO.KAOHSIUNG);
            press(search, 1);//紅
            press(search, 3);//1
            assertEquals(Arrays.asList("紅1"), texts(list(search), R.id.titleTextView));
            // The route and its description still appear although ibus.tbkc.gov.tw answers 500.
            assertEquals(Arrays.asList("小港站-高雄車站"), texts(list(search), R.id.descTextView));
        } finally {
            forget(JieBusKaohsiungRouteDAO.class);
            JieIpTools.countryCode = countryCode;
        }
    }
}
