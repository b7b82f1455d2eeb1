package com.evsafen.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusQueryDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusQuery;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.util.JieLocalData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the app keeps on the device: the inter-city query history and the favourite stops. */
public class JieBusDataStoreTest extends JieBusTestBase {

    /**
     * Twelve counties, two more than the ten the history keeps, so the two oldest pairs have to
     * drop out.
     */
    private static final String[] COUNTIES = {"基隆市", "臺北市", "新北市", "宜蘭縣", "桃園市", "新竹市", "新竹縣", "苗栗縣", "臺中市", "彰化縣", "南投縣", "雲林縣"};

    /**
     * Turns each query into "from→to" so the lists compare as plain strings and a failure shows
     * readable text.
     */
    private static List<String> text(ArrayList<JieBusQuery> list) {
        ArrayList<String> text = new ArrayList<>();
        for (JieBusQuery query : list) {
            text.add(query.fromCity + "→" + query.toCity);
        }
        return text;
    }

    @Test
    public void queryHistoryKeepsTheTenNewestWithoutRepeatsAcrossARestart() {
        for (String county : COUNTIES) {
            // The loop also stores 臺北市→臺北市, because 臺北市 is one of the counties.
            JieBusQueryDAO.insertQuery("臺北市", county);
        }
        // A pair already in the history moves to the front instead of being stored twice.
        JieBusQueryDAO.insertQuery("臺北市", "新北市");

        // Thirteen inserts make twelve distinct pairs. 新北市 moves first, and the oldest two, 基隆市
        // and 臺北市→臺北市, fall past the tenth place.
        List<String> expected = Arrays.asList("臺北市→新北市", "臺北市→雲林縣", "臺北市→南投縣", "臺北市→彰化縣", "臺北市→臺中市",
                "臺北市→苗栗縣", "臺北市→新竹縣", "臺北市→新竹市", "臺北市→桃園市", "臺北市→宜蘭縣");
        assertEquals(expected, text(JieBusQueryDAO.getQueryList()));
        // a restart reads the file afresh
        assertEquals(expected, text(new JieLocalData("queryData").getDataList(JieBusQuery.class)));
    }

    private static JieBusRoute route(String city, String id, String name) {
        JieBusRoute route = new JieBusRoute();
        route.city = city;
        route.id = id;
        route.name = name;
        return route;
    }

    private static JieBusStop stop(String id, String name, int direction) {
        JieBusStop stop = new JieBusStop();
        stop.id = id;
        stop.name = name;
        stop.direction = direction;
        return stop;
    }

    @Test
    public void favouritesMatchBySameStopOrSameNameAndDirection() {
        // The matching rule depends on the city: in Taipei name and direction also match, in
        // Keelung only the stop id does.
        JieBusCityDAO.currentCity = JieBusCityDAO.TAIPEI;
        JieBusFavoriteDAO.clear();
        JieBusRoute route = route(JieBusCityDAO.TAIPEI, "10417", "307");
        JieBusFavoriteDAO.insert(new JieBusFavorite(route, stop("S1", "捷運西門站", 0)));
        JieBusFavoriteDAO.insert(new JieBusFavorite(route, stop("S2", "中華路北站", 0)));

        // Same stop id is enough, even with another name and direction.
        assertTrue(JieBusFavoriteDAO.contains(new JieBusFavorite(route, stop("S1", "西門", 1))));
        // Another stop id still matches when name and direction agree.
        assertTrue(JieBusFavoriteDAO.contains(new JieBusFavorite(route, stop("S9", "捷運西門站", 0))));
        // Same name in the other direction is a different favourite.
        assertFalse(JieBusFavoriteDAO.contains(new JieBusFavorite(route, stop("S9", "捷運西門站", 1))));
        // The route id decides, not the route name: 307 under 10418 is another route.
        assertFalse(JieBusFavoriteDAO.contains(new JieBusFavorite(route(JieBusCityDAO.TAIPEI, "10418", "307"), stop("S1", "捷運西門站", 0))));

        // same name and direction, other stop id: the second favourite goes
        JieBusFavoriteDAO.remove(new JieBusFavorite(route, stop("S8", "中華路北站", 0)));
        assertEquals(1, JieBusFavoriteDAO.getList().size());
        // the exact favourite, whatever status it showed
        JieBusFavorite shown = new JieBusFavorite(route, stop("S1", "捷運西門站", 0));
        // The shown status is not part of the match.
        shown.stopStatus = "3分";
        JieBusFavoriteDAO.remove(shown);
        assertTrue(JieBusFavoriteDAO.getList().isEmpty());

        // Keelung: the same name and direction under another stop id is not the same favourite
        JieBusCityDAO.currentCity = JieBusCityDAO.KEELUNG;
        JieBusFavoriteDAO.clear();
        JieBusRoute keelungRoute = route(JieBusCityDAO.KEELUNG, "1011", "101");
        JieBusFavoriteDAO.insert(new JieBusFavorite(keelungRoute, stop("K1", "基隆火車站", 0)));
        assertTrue(JieBusFavoriteDAO.contains(new JieBusFavorite(keelungRoute, stop("K1", "基隆火車站", 0))));
        assertFalse(JieBusFavoriteDAO.contains(new JieBusFavorite(keelungRoute, stop("K2", "基隆火車站", 0))));
        // Adding K2 keeps K1, so both are stored side by side.
        JieBusFavoriteDAO.insert(new JieBusFavorite(keelungRoute, stop("K2", "基隆火車站", 0)));
        assertTrue(JieBusFavoriteDAO.contains(new JieBusFavorite(keelungRoute, stop("K1", "基隆火車站", 0))));
    }
}
