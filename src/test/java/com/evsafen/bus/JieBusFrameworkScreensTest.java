package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.activity.JieBusRouteStopActivity;
import com.evsafen.bus.activity.JieBusRouteStopMapActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIHotelSiteActivity;
import com.evsafen.ui.activity.JieUILocationMapActivity;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.vo.JieLocation;

import org.junit.Before;
import org.junit.Test;

/** Job W: the framework's screens the app opens, each with what it was handed (a Kinmen route and stop). */
public class JieBusFrameworkScreensTest extends JieBusTestBase {

    /**
     * Stored in the route's info below; the timetable row must open exactly this address.
     */
    private static final String INFO_URL = "https://timetable.example/kinmen/1";

    private JieBusMainActivity main;
    private JieBusTable table;
    private JieBusStop stop;

    @Before
    public void setUpRoute() {
        JieBusCityDAO.currentCity = JieBusCityDAO.KINMEN_COUNTY;
        JieBusRoute route = new JieBusRoute();
        route.city = JieBusCityDAO.KINMEN_COUNTY;
        route.id = "10010";//route 1 of the bundled Kinmen route list
        route.name = "1";
        route.departureStopName = "金城車站";
        route.destinationStopName = "山外車站(經金門大學)";
        // info is a JSON object, and the value under 時刻表 is what the 路線時刻表資訊 row loads.
        route.info = "{\"時刻表\":\"" + INFO_URL + "\"}";
        stop = new JieBusStop();
        stop.id = "1010";
        stop.name = "金城車站";
        // The coordinates are checked verbatim in the intents, e.g. "24.4331,118.3171" in the map
        // link.
        stop.lat = 24.4331;
        stop.lng = 118.3171;
        table = new JieBusTable();
        table.route = route;
        table.goStopList.add(stop);
        // Other screens are opened from this one so they receive pass objects the way the app
        // hands them over.
        main = start(JieBusMainActivity.class, null).get();
    }

    /** Opens an app screen with pass objects the way the app's screens do. */
    private <T extends android.app.Activity> T openFromMain(Class<T> activityClass, Object... objects) {
        // The intent main sends is replayed to start the screen under test.
        main.openActivity(activityClass, objects);
        return start(activityClass, opened(main)).get();
    }

    private static void assertOpensAt(Intent intent, JieBusStop stop) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The coordinates appear as "lat,lng" built from Java's double text, e.g.
        // 24.4331,118.3171.
        assertTrue(intent.getDataString(), intent.getDataString().contains(stop.lat + "," + stop.lng));
    }

    private void assertNearbyAt(Intent intent) {
        assertEquals(JieUINearbyActivity.class.getName(), intent.getComponent().getClassName());
        JieUINearbyActivity nearby = start(JieUINearbyActivity.class, intent).get();
        // The nearby screen's header is the stop's name.
        assertEquals(stop.name, ((TextView) nearby.findViewById(R.id.headerTitleTextView)).getText().toString());
        clickRow(list(nearby), 0);//大眾運輸路線規劃
        assertOpensAt(opened(nearby), stop);
    }

    @Test
    public void webPageOpensTheRoutesInfoUrlAndNearbyTheStop() {
        JieBusRouteStopActivity routeStop = openFromMain(JieBusRouteStopActivity.class, table, 0, stop);
        clickRow(list(routeStop), 2);//路線時刻表資訊
        assertEquals(INFO_URL, webPageUrl(routeStop));

        clickRow(list(routeStop), 4);//導航/街景與周邊服務
        assertNearbyAt(opened(routeStop));
    }

    @Test
    public void routeStopMapOpensRoutePlanningAndHotelsAtTheStop() {
        JieBusRouteStopMapActivity map = openFromMain(JieBusRouteStopMapActivity.class, table, 0, null);
        // Menu order is fixed: the clicks below go by index, 0 for hotels and 1 for nearby.
        assertEquals("預訂飯店住宿", shadowOf(map).getOptionsMenu().getItem(0).getTitle().toString());
        assertEquals("導航/街景與周邊服務", shadowOf(map).getOptionsMenu().getItem(1).getTitle().toString());
        shadowOf(map).clickMenuItem(1);//導航/街景與周邊服務
        assertNearbyAt(opened(map));

        shadowOf(map).clickMenuItem(0);//預訂飯店住宿
        Intent hotelIntent = opened(map);
        assertEquals(JieUIHotelSiteActivity.class.getName(), hotelIntent.getComponent().getClassName());
        JieUIHotelSiteActivity hotel = start(JieUIHotelSiteActivity.class, hotelIntent).get();
        // The hotel page is the first child of the body layout.
        WebView webView = (WebView) ((ViewGroup) hotel.findViewById(R.id.bodyPagesLayout)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The hotel search is centred on the stop through latitude= and longitude= parameters.
        assertTrue(url, url.contains("latitude=" + stop.lat + "&longitude=" + stop.lng));
    }

    @Test
    public void stopMapOpensAtTheStop() {
        JieBusPassCategoryActivity passCategory = openFromMain(JieBusPassCategoryActivity.class, stop);
        passCategory.findViewById(R.id.headerTitleTextView).performClick();
        Intent mapIntent = opened(passCategory);
        assertEquals(JieUILocationMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        JieUILocationMapActivity map = start(JieUILocationMapActivity.class, mapIntent).get();
        assertEquals("站牌地圖", map.getTitle().toString());
        JieUIMapContent mapContent = (JieUIMapContent) map.bodyContentList.get(0);
        // Each marker carries its JieLocation as the tag.
        JieLocation location = (JieLocation) mapContent.markerList.get(0).getTag();
        assertEquals(stop.name, location.name);
        assertTrue(mapContent.markerList.get(0).isInfoWindowShown());
        // A delta of 0 is used because the stop's coordinates are expected to reach the camera
        // unchanged.
        assertEquals(stop.lat, mapContent.cameraLocation.lat, 0);
        assertEquals(stop.lng, mapContent.cameraLocation.lng, 0);
    }
}
