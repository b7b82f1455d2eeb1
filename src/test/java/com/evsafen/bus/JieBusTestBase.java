package com.evsafen.bus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusNearStopActivity;
import com.evsafen.bus.activity.JieBusNearStopMapActivity;
import com.evsafen.bus.activity.JieBusPassActivity;
import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.activity.JieBusRouteStopActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.activity.JieUIWebActivity;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JieResource;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public abstract class JieBusTestBase {

    @Before
    public void startStandIns() throws Exception {
        JieStubServer.start();
        JieStubServer.reset();
        JieResource.context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock going on, until the condition holds: the app's answers arrive there. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock limit makes a missing answer fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the looper's clock 50 ms, running tasks that fall due. The real 10 ms sleep
            // lets work on other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity as the app would (created, started, resumed, visible). */
    protected static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** The intent of the screen the activity opened last. */
    protected static Intent opened(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gives the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String openedClass(Activity activity) {
        return opened(activity).getComponent().getClassName();
    }

    /** Brings the opener back after the opened screen closed, handing it what that screen returned. */
    protected static void returnTo(ActivityController<?> opener, Intent openedIntent, Activity opened) {
        shadowOf(opener.get()).receiveResult(openedIntent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        // Pausing and resuming runs onResume as it would when coming back to the screen.
        opener.pause().resume();
    }

    /** The first list on the screen. */
    protected static ListView list(Activity activity) {
        return activity.findViewById(com.evsafen.ui.R.id.listView);
    }

    protected static View row(ListView list, int position) {
        // Each call builds a new row from the adapter rather than reading on-screen children, so
        // rows work without a layout pass; position must be below the adapter's count.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(ListView list, int position, int textViewId) {
        return ((TextView) row(list, position).findViewById(textViewId)).getText().toString();
    }

    protected static void clickRow(ListView list, int position) {
        // The position also serves as the row id.
        list.performItemClick(row(list, position), position, position);
    }

    /** Puts the device at (lat, lng): the last known GPS location that Robolectric's LocationManager gives the app. */
    protected static void locateAt(double lat, double lng) {
        // The permission is granted and the provider enabled, so the app can read the fix set
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A status the arrival table, favourites or a stop's routes show once the server answered. */
    protected static final String ARRIVAL = "進站中|將進站|將到站|\\d+分|\\d\\d:\\d\\d";

    /** Route search as opened with the city picked last, once its route list is loaded. */
    protected static JieBusSearchRouteActivity openRouteSearch(String city) {
        // Route search opens in the last queried city, so the city is set before the screen
        // starts.
        JieBusCityDAO.updateLastQueryCity(city);
        JieBusSearchRouteActivity search = start(JieBusSearchRouteActivity.class, null).get();
        waitUntil(() -> search.findViewById(R.id.searchView).getVisibility() == View.VISIBLE);
        return search;
    }

    /** Presses key 1-20 of route search's keyboard. */
    protected static void press(Activity search, int key) {
        // Keys are found by the resource name keyTextView<n>; a key outside 1–20 finds no view and
        // fails here.
        search.findViewById(search.getResources().getIdentifier("keyTextView" + key, "id", search.getPackageName())).performClick();
    }

    /** Route search in the city → the route of that name → its arrival table, once both directions show statuses. */
    protected static JieBusTableActivity openArrivalTable(String city, String routeName) {
        return openArrivalTable(city, routeName, 2);
    }

    /** The same for a route with that many directions (tabs). */
    protected static JieBusTableActivity openArrivalTable(String city, String routeName, int directions) {
        JieBusSearchRouteActivity search = openRouteSearch(city);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(routeName, false);
        ListView routes = list(search);
        waitUntil(() -> texts(routes, R.id.titleTextView).contains(routeName));
        // The route is picked by exact name, because a filter such as "1" also lists 151.
        clickRow(routes, texts(routes, R.id.titleTextView).indexOf(routeName));
        JieBusTableActivity table = start(JieBusTableActivity.class, opened(search)).get();
        // All the given tabs must exist, and every row of each must show a status. allAre is false
        // on an empty list, so a tab that has not loaded keeps the wait going.
        waitUntil(() -> ((ViewGroup) table.findViewById(R.id.bodyPagesLayout)).getChildCount() == directions
                && IntStream.range(0, directions).allMatch(i -> allAre(texts(tabList(table, i), R.id.valueTextView), ARRIVAL)));
        return table;
    }

    /** A stop of the table's first tab → 路線站牌資訊, once the stop shows its status. */
    protected static JieBusRouteStopActivity openRouteStopInfo(JieBusTableActivity table, int row) {
        clickRow(tabList(table, 0), row);
        // Item 1 opens 路線站牌資訊; item 0 adds a favourite.
        chooseDialogItem(1);
        JieBusRouteStopActivity routeStop = start(JieBusRouteStopActivity.class, opened(table)).get();
        waitUntil(() -> rowText(list(routeStop), 0, R.id.valueTextView).matches(ARRIVAL));
        return routeStop;
    }

    /** 附近站牌 around the device (the city is the one it is in), once the stops are listed. */
    protected static JieBusNearStopActivity openNearStops() {
        // Going back to defaultCity lets the screen pick the city from the device's location.
        JieBusCityDAO.currentCity = JieBusCityDAO.defaultCity;
        JieBusNearStopActivity near = start(JieBusNearStopActivity.class, null).get();
        waitUntil(() -> list(near).getAdapter().getCount() > 0);
        return near;
    }

    /** A near stop → its routes' direction categories, once listed. */
    protected static JieBusPassCategoryActivity openNearStopCategories(int row) {
        JieBusNearStopActivity near = openNearStops();
        clickRow(list(near), row);
        JieBusPassCategoryActivity category = start(JieBusPassCategoryActivity.class, opened(near)).get();
        waitUntil(() -> list(category).getAdapter().getCount() > 0);
        return category;
    }

    /** A direction category of the stop → the live arrivals of its routes, once every row has one. */
    protected static JieBusPassActivity openPass(JieBusPassCategoryActivity category, int row) {
        clickRow(list(category), row);
        JieBusPassActivity pass = start(JieBusPassActivity.class, opened(category)).get();
        waitUntil(() -> allAre(texts(list(pass), R.id.valueTextView), ARRIVAL));
        return pass;
    }

    /** The table's 查看最愛站牌 tip, shown after a stop is added → the favourites, once each shows its live status. */
    protected static JieBusFavoriteActivity openFavouritesFromTip(JieBusTableActivity table) {
        table.findViewById(R.id.tipsActionTextView).performClick();
        JieBusFavoriteActivity favorites = start(JieBusFavoriteActivity.class, opened(table)).get();
        waitUntil(() -> allAre(texts(list(favorites), R.id.valueTextView), ARRIVAL));
        return favorites;
    }

    /** 站牌地圖 around the device, once its search tells what it found. */
    protected static JieBusNearStopMapActivity openNearStopMap() {
        JieBusCityDAO.currentCity = JieBusCityDAO.defaultCity;
        start(JieBusNearStopActivity.class, null);//a screen that takes the device's fix
        JieBusNearStopMapActivity map = start(JieBusNearStopMapActivity.class, null).get();
        waitUntil(() -> tipsText(map).startsWith("搜尋地點附近"));
        return map;
    }

    /** The list of a tab (a body page) of the screen, and the tab's label. */
    protected static ListView tabList(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.bodyPagesLayout)).getChildAt(index).findViewById(R.id.listView);
    }

    protected static String tabLabel(Activity activity, int index) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(index)).getText().toString();
    }

    /** The text of every row of the list. */
    protected static List<String> texts(ListView list, int textViewId) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(rowText(list, i, textViewId));
        }
        return texts;
    }

    protected static boolean allAre(List<String> texts, String regex) {
        // An empty list counts as not matching, so waits do not end before rows arrive.
        return !texts.isEmpty() && texts.stream().allMatch(text -> text.matches(regex));
    }

    protected static String footerText(JieUIActivity activity) {
        return ((TextView) activity.footerLayout.getChildAt(0).findViewById(R.id.descTextView)).getText().toString();
    }

    protected static String tipsText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tipsTextView)).getText().toString();
    }

    /** Picks an item of the dialog on the screen. */
    protected static void chooseDialogItem(int item) {
        // The latest dialog must be an AlertDialog with a list of items.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    protected static List<String> markerTitles(JieUIMapContent content) {
        ArrayList<String> titles = new ArrayList<>();
        for (Marker marker : content.markerList) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The URL loaded by the web page the activity opened. */
    protected static String webPageUrl(Activity activity) {
        JieUIWebActivity web = start(JieUIWebActivity.class, opened(activity)).get();
        // The web view is the first body page.
        return shadowOf((WebView) ((ViewGroup) web.findViewById(R.id.bodyPagesLayout)).getChildAt(0)).getLastLoadedUrl();
    }

    /** Forgets what the classes keep in static fields (lists set to null, maps emptied), as a new start of the app does. */
    protected static void forget(Class<?>... classes) throws Exception {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                // Primitive fields are left alone. Maps are emptied in place, which also works for
                // final ones. Other non-final fields are set to null, and final non-map fields
                // keep their value.
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    }
                    else if (!Modifier.isFinal(field.getModifiers())) {
                        field.set(null, null);
                    }
                }
            }
        }
    }
}
