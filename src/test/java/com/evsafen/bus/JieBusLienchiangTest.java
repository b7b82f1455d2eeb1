package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-8 in 連江縣 (LienchiangCounty): bundled TDX routes and stops, live statuses from TDX (JieStubTdx). */
public class JieBusLienchiangTest extends JieBusTestBase {

    private static final String STATUS = "進站中|將進站|\\d+分|\\d\\d:\\d\\d";

    @Before
    public void chooseLienchiang() {
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.LIENCHIANG_COUNTY);
        JieBusCityDAO.currentCity = JieBusCityDAO.LIENCHIANG_COUNTY;
        JieBusFavoriteDAO.clear();
    }

    @After
    public void restoreCity() {
        JieBusFavoriteDAO.clear();
        JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.TAIPEI);
    }

    private static JieBusSearchRouteActivity search(String query) {
        JieBusSearchRouteActivity search = start(JieBusSearchRouteActivity.class, null).get();
        SearchView searchView = search.findViewById(R.id.searchView);
        waitUntil(() -> searchView.getVisibility() == View.VISIBLE);
        searchView.setQuery(query, false);
        return search;
    }

    private static List<String> rows(ListView list, int textViewId) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(rowText(list, i, textViewId));
        }
        return texts;
    }

    private static boolean allMatch(List<String> texts, String regex) {
        return !texts.isEmpty() && texts.stream().allMatch(text -> text.matches(regex));
    }

    /** The list of a tab (a body page) of the screen. */
    private static ListView page(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.bodyPagesLayout)).getChildAt(index).findViewById(R.id.listView);
    }

    private static String tab(Activity activity, int index) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(index)).getText().toString();
    }

    /** Route search → the first route found → its arrival table, once both directions show statuses. */
    private static JieBusTableActivity openTable(String query) {
        JieBusSearchRouteActivity search = search(query);
        clickRow(list(search), 0);
        JieBusTableActivity table = start(JieBusTableActivity.class, opened(search)).get();
        waitUntil(() -> ((ViewGroup) table.findViewById(R.id.bodyPagesLayout)).getChildCount() == 2
                && allMatch(rows(page(table, 0), R.id.valueTextView), STATUS) && allMatch(rows(page(table, 1), R.id.valueTextView), STATUS));
        return table;
    }

    /** A stop of the table's first tab → the stop dialog's item. */
    private static void chooseInStopDialog(JieBusTableActivity table, int row, int item) {
        clickRow(page(table, 0), row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** 南竿津沙線's table → 介壽 → 路線站牌資訊, once the stop shows its status. */
    private static JieBusRouteStopActivity openRouteStop() {
        JieBusTableActivity table = openTable("津沙");
        chooseInStopDialog(table, 1, 1);
        JieBusRouteStopActivity routeStop = start(JieBusRouteStopActivity.class, opened(table)).get();
        waitUntil(() -> list(routeStop).getAdapter().getCount() > 0 && rowText(list(routeStop), 0, R.id.valueTextView).matches(STATUS));
        return routeStop;
    }

    private static void clickTipsAction(Activity activity) {
        activity.findViewById(R.id.tipsActionTextView).performClick();
    }

    private static String tips(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tipsTextView)).getText().toString();
    }

    @Test
    public void searchFindsRoutesByNameAndByTerminal() {
        JieBusSearchRouteActivity search = search("南竿");
        assertEquals(Arrays.asList("南竿機場線", "南竿津沙線"), rows(list(search), R.id.titleTextView));
        assertEquals(Arrays.asList("福澳港-南竿機場", "福澳港-津沙"), rows(list(search), R.id.descTextView));

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("北竿機場", false);
        assertEquals(Arrays.asList("北竿線"), rows(list(search), R.id.titleTextView));

        clickRow(list(search), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(search));
    }

    @Test
    public void tableShowsBothDirectionsWithStatusesFromTdx() {
        JieBusTableActivity table = openTable("津沙");
        assertEquals("南竿津沙線", table.getTitle().toString());
        assertEquals("往津沙", tab(table, 0));
        assertEquals("往福澳港", tab(table, 1));
        assertEquals(Arrays.asList("福澳港", "介壽", "清水", "馬祖港", "津沙"), rows(page(table, 0), R.id.titleTextView));
        assertEquals(Arrays.asList("津沙", "馬祖港", "清水", "介壽", "福澳港"), rows(page(table, 1), R.id.titleTextView));
        TextView footer = table.footerLayout.getChildAt(0).findViewById(R.id.descTextView);
        assertTrue(footer.getText().toString().matches("最後更新時間：\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aTokenTdxNoLongerAcceptsIsRenewedAndTheTableStillFills() {
        openTable("津沙");//the app now holds a token
        JieStubTdx.forgetTokens();

        JieBusTableActivity table = openTable("機場線");
        assertEquals(Arrays.asList("福澳港", "介壽", "牛角", "南竿機場"), rows(page(table, 0), R.id.titleTextView));
    }

    @Test
    public void routeStopShowsTheStopsStatusAndAddsItToFavourites() {
        JieBusRouteStopActivity routeStop = openRouteStop();
        ListView list = list(routeStop);
        assertEquals("介壽", rowText(list, 0, R.id.titleTextView));
        assertEquals("按此加入最愛站牌", rowText(list, 0, R.id.descTextView));
        assertEquals(Arrays.asList("站牌其他行經路線", "路線時刻表資訊", "路線站牌地圖", "導航/街景與周邊服務"), rows(list, R.id.titleTextView).subList(1, 5));

        clickRow(list, 0);
        assertEquals("♥最愛站牌", rowText(list, 0, R.id.descTextView));
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        assertEquals(Arrays.asList("NG01", "介壽", "2", "0"), Arrays.asList(favorite.routeId, favorite.stopName, "" + favorite.stopSequence, "" + favorite.stopDirection));
    }

    @Test
    public void routeStopMapMarksTheRoutesStopsAndShowsTheChosenOne() {
        JieBusRouteStopActivity routeStop = openRouteStop();
        clickRow(list(routeStop), 3);//路線站牌地圖
        JieBusRouteStopMapActivity map = start(JieBusRouteStopMapActivity.class, opened(routeStop)).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> content.markerList.size() == 5);

        ArrayList<String> titles = new ArrayList<>();
        for (Marker marker : content.markerList) {
            titles.add(marker.getTitle());
            assertEquals(marker.getTitle().equals("介壽") ? JieColor.primaryDark : JieColor.grayDark, ((JieLocation) marker.getTag()).color);
        }
        assertEquals(Arrays.asList("福澳港", "介壽", "清水", "馬祖港", "津沙"), titles);
        assertEquals(5, content.polylineLocationList.size());
        assertEquals(26.1542, content.cameraLocation.lat, 0);
        assertEquals("介壽", tips(map));
    }

    @Test
    public void routesAtAStopByDirectionThenTheirArrivals() {
        JieBusRouteStopActivity routeStop = openRouteStop();
        clickRow(list(routeStop), 1);//站牌其他行經路線
        JieBusPassCategoryActivity category = start(JieBusPassCategoryActivity.class, opened(routeStop)).get();
        ListView categories = list(category);
        waitUntil(() -> categories.getAdapter().getCount() == 3);
        List<String> titles = rows(categories, R.id.titleTextView);
        assertEquals(new HashSet<>(Arrays.asList("往津沙", "往福澳港", "往南竿機場")), new HashSet<>(titles));
        int toFuao = titles.indexOf("往福澳港");
        assertEquals(new HashSet<>(Arrays.asList("南竿津沙線", "南竿機場線")), new HashSet<>(Arrays.asList(rowText(categories, toFuao, R.id.descTextView).split(", "))));

        clickRow(categories, toFuao);
        JieBusPassActivity pass = start(JieBusPassActivity.class, opened(category)).get();
        waitUntil(() -> list(pass).getAdapter().getCount() == 2 && allMatch(rows(list(pass), R.id.valueTextView), STATUS));
        assertEquals(new HashSet<>(Arrays.asList("南竿津沙線", "南竿機場線")), new HashSet<>(rows(list(pass), R.id.titleTextView)));
        assertEquals(Arrays.asList("往福澳港", "往福澳港"), rows(list(pass), R.id.descTextView));

        clickRow(list(pass), 0);
        assertEquals(JieBusTableActivity.class.getName(), openedClass(pass));
    }

    @Test
    public void favouriteAddedFromTheTableShowsItsLiveStatus() {
        JieBusTableActivity table = openTable("津沙");
        chooseInStopDialog(table, 1, 0);//加入最愛站牌
        assertEquals("♥ 介壽", rowText(page(table, 0), 1, R.id.titleTextView));

        clickTipsAction(table);//查看最愛站牌
        JieBusFavoriteActivity favorites = start(JieBusFavoriteActivity.class, opened(table)).get();
        waitUntil(() -> list(favorites).getAdapter().getCount() == 1 && rowText(list(favorites), 0, R.id.valueTextView).matches(STATUS));
        assertEquals("介壽", rowText(list(favorites), 0, R.id.titleTextView));
        assertEquals("南竿津沙線 → 往津沙", rowText(list(favorites), 0, R.id.descTextView));
    }

    @Test
    public void nearStopsOfADeviceInNanganThenTheirRoutes() {
        JieBusCityDAO.currentCity = JieBusCityDAO.defaultCity;
        locateAt(26.1540, 119.9430);
        JieBusNearStopActivity near = start(JieBusNearStopActivity.class, null).get();
        waitUntil(() -> list(near).getAdapter().getCount() > 0);
        assertEquals(JieBusCityDAO.LIENCHIANG_COUNTY, JieBusCityDAO.currentCity);
        assertEquals(Arrays.asList("介壽", "福澳港"), rows(list(near), R.id.titleTextView));
        assertEquals(Arrays.asList("距離112公尺，步行約2分鐘", "距離900公尺，步行約13分鐘"), rows(list(near), R.id.descTextView));

        clickRow(list(near), 0);
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(near));
    }

    @Test
    public void nearStopMapFromALocationInNangan() {
        JieBusCityDAO.currentCity = JieBusCityDAO.defaultCity;
        locateAt(26.1540, 119.9430);
        start(JieBusNearStopActivity.class, null);//a screen that takes the device's fix

        JieBusNearStopMapActivity map = start(JieBusNearStopMapActivity.class, null).get();
        JieUIMapContent content = (JieUIMapContent) map.bodyContentList.get(0);
        waitUntil(() -> tips(map).startsWith("搜尋地點附近"));
        assertEquals("搜尋地點附近發現2個站牌", tips(map));
        ArrayList<String> titles = new ArrayList<>();
        for (Marker marker : content.markerList) {
            titles.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("介壽", "福澳港", "目前搜尋位置"), titles);

        content.clickMarker(content.markerList.get(1));
        assertEquals("福澳港", tips(map));
        clickTipsAction(map);//站牌行經路線
        assertEquals(JieBusPassCategoryActivity.class.getName(), openedClass(map));
    }
}
