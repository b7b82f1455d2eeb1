package com.evsafen.bus;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenTableDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungTableDAO;
import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Route search, city labels, the ordering of arrival statuses and failing sources, as the app's data classes handle them. */
public class JieBusDataTest extends JieBusTestBase {

    private static JieBusRoute route(String name, String desc) {
        JieBusRoute route = new JieBusRoute();
        route.name = name;
        route.desc = desc;
        return route;
    }

    private static List<String> names(ArrayList<JieBusRoute> list) {
        ArrayList<String> names = new ArrayList<>();
        for (JieBusRoute route : list) {
            names.add(route.name + " " + route.desc);
        }
        return names;
    }

    @Test
    public void queryRouteListPutsPrefixMatchesFirstThenOthersThenDescMatchesWithoutRepeats() {
        // The repeated 紅2 捷運紅樹林站－淡水 must come out once. 2 臺北車站－松山 contains no 紅 and must not
        // appear.
        ArrayList<JieBusRoute> list = new ArrayList<>(Arrays.asList(
                route("小紅1", "社子－士林"),
                route("紅30", "捷運石牌站－關渡"),
                route("39", "紅樹林－北投"),
                route("紅2", "捷運紅樹林站－淡水"),
                route("紅2", "捷運淡水站－沙崙"),
                route("紅2", "捷運紅樹林站－淡水"),
                route("2", "臺北車站－松山")));

        // Name prefix matches come first, then names holding 紅 elsewhere (小紅1), then description
        // matches (39 紅樹林－北投). 紅2 is listed after 紅30 in the input but comes out ahead of it.
        assertEquals(Arrays.asList("紅2 捷運紅樹林站－淡水", "紅2 捷運淡水站－沙崙", "紅30 捷運石牌站－關渡", "小紅1 社子－士林", "39 紅樹林－北投"),
                names(JieBusRouteDAO.queryRouteList("紅", list)));
        // a number only matches route names that start with it
        assertEquals(Arrays.asList("2 臺北車站－松山"), names(JieBusRouteDAO.queryRouteList("2", list)));
    }

    @Test
    public void cityLabelsAndTagsMapBothWays() {
        // cityArray and cityLabelArray are read as parallel arrays of equal length.
        for (int i = 0; i < JieBusCityDAO.cityArray.length; i++) {
            assertEquals(JieBusCityDAO.cityArray[i], JieBusCityDAO.getCityTagByLabel(JieBusCityDAO.cityLabelArray[i]));
            assertEquals(JieBusCityDAO.cityLabelArray[i], JieBusCityDAO.getCityLabel(JieBusCityDAO.cityArray[i]));
        }
        // Several labels map to one tag, so this only goes one way. The loop above checks just
        // each tag's own label.
        assertEquals(JieBusCityDAO.TAIPEI, JieBusCityDAO.getCityTagByLabel("新北市"));
        assertEquals(JieBusCityDAO.HSINCHU, JieBusCityDAO.getCityTagByLabel("新竹縣"));
        assertEquals(JieBusCityDAO.CHIAYI, JieBusCityDAO.getCityTagByLabel("嘉義市"));
        assertEquals(JieBusCityDAO.KINMEN_COUNTY, JieBusCityDAO.getCityTagByLabel("金門縣"));
        // only the 臺 spelling is known: anything else falls back to the inter-city coaches
        assertEquals(JieBusCityDAO.INTER_CITY, JieBusCityDAO.getCityTagByLabel("台中市"));
        // The county tag's label is 新竹縣市, while the label 新竹縣 maps to HSINCHU.
        assertEquals("新竹縣市", JieBusCityDAO.getCityLabel(JieBusCityDAO.HSINCHU_COUNTY));
        // An unknown tag gives an empty string, not null.
        assertEquals("", JieBusCityDAO.getCityLabel("Tokyo"));
    }

    @Test
    public void passListIsOrderedByStatus() {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        // Listed out of order so the sort has something to do.
        for (String status : new String[] {"連線逾時", "13:05", "20分", "交管不停靠", "未營運", "1時05分", "末班駛離", "08:15",
                "尚未發車", "將到站", "5分", "進站中", "08:05"}) {
            JieBusPass pass = new JieBusPass();
            pass.stopStatus = status;
            passList.add(pass);
        }

        ArrayList<String> statuses = new ArrayList<>();
        for (JieBusPass pass : JieBusPassDAO.orderPassList(passList)) {
            statuses.add(pass.stopStatus);
        }
        // Order is 進站中 and 將到站 first, then waits in minutes ascending (1時05分 is 65, after 20),
        // then clock times earliest first. After those come 尚未發車, 末班駛離, 未營運, 交管不停靠 and 連線逾時.
        assertEquals(Arrays.asList("進站中", "將到站", "5分", "20分", "1時05分", "08:05", "08:15", "13:05", "尚未發車", "末班駛離",
                "未營運", "交管不停靠", "連線逾時"), statuses);
    }

    /** What a data class answers, in order. */
    private static class Answers extends JieResponse {
        /**
         * Every callback is appended, so a source that answers twice shows two entries.
         */
        final List<String> list = new ArrayList<>();

        @Override
        public void onSuccess(Object result, JiePassObject passObject) {
            list.add("success");
        }

        @Override
        public void onFailure(String message, JiePassObject passObject) {
            list.add("failure");
        }

        /** The answers once the first came and the rest had time to follow. */
        List<String> settled() {
            // Nothing is checked until the first answer arrives.
            waitUntil(() -> !list.isEmpty());
            // A 500 ms grace period lets a second, stray answer land before the list is read.
            long end = System.currentTimeMillis() + 500;
            waitUntil(() -> System.currentTimeMillis() > end);
            return list;
        }
    }

    private static JieBusRoute cityRoute(String city, String id) {
        JieBusRoute route = route(id, "");
        route.city = city;
        route.id = id;
        return route;
    }

    @Test
    public void aDataSourceThatFailsTellsTheCallerOnce() {
        Answers missingRouteFile = new Answers();
        // A city with no route file.
        JieBusTDXRouteDAO.getRouteList("Atlantis", missingRouteFile);
        assertEquals(Arrays.asList("failure"), missingRouteFile.settled());

        JieBusCityDAO.currentCity = JieBusCityDAO.KINMEN_COUNTY;
        for (int i = 0; i < 2; i++) {//the second time too, with nothing kept of the first
            Answers unknownRoute = new Answers();
            new JieBusKinmenTableDAO().getTable(cityRoute(JieBusCityDAO.KINMEN_COUNTY, "10099"), unknownRoute);
            assertEquals(Arrays.asList("failure"), unknownRoute.settled());
        }

        // The counter is static and shared by every test, so it starts from zero here.
        JieBusTaichungDAO.backupModeCount = 0;
        Answers routeWithoutStops = new Answers();
        new JieBusTaichungTableDAO().getTable(cityRoute(JieBusCityDAO.TAICHUNG, "9990"), routeWithoutStops);
        assertEquals(Arrays.asList("failure"), routeWithoutStops.settled());

        //no bundled route list to show first while the server fails
        JieBusCityDAO.currentCity = JieBusCityDAO.TAIWAN;
        // The server answers 500, and the Taiwan flavour has no bundled list to fall back on.
        JieStubServer.fail("www.taiwanbus.tw", 500);
        Answers noRouteList = new Answers();
        JieBusRouteDAO.getRouteList(noRouteList);
        assertEquals(Arrays.asList("failure"), noRouteList.settled());
        // currentCity is static, so it is put back for the tests that follow.
        JieBusCityDAO.currentCity = JieBusCityDAO.TAIPEI;
    }
}
