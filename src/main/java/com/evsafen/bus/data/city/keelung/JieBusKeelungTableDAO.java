/*
 * Loads the stop sequence of a Keelung bus route from a city web API, then fills in each stop's
 * live arrival text from a second endpoint. getTable either takes the route's table from a static
 * per-route cache or fetches and parses it. In both cases it then calls getTableStatus, so on the
 * normal path the same response gets onSuccess twice: first with the bare stops, then with the
 * table carrying statuses. Status parsing edits the cached table in place, so a later cache hit
 * starts from the last known statuses. Network or parse errors end in one generic onFailure
 * message.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKeelungTableDAO {

    /**
     * Static, so cached tables outlive any single DAO instance and are shared by all of them;
     * entries are keyed by route id and nothing here removes them.
     */
    private static final HashMap<String, JieBusTable> tablesMap = new HashMap<>();

    // ==================================================== getTable

    public void getTable(final JieBusRoute route, final JieResponse response) {
        // A cache hit still triggers a fresh status request, so only the stop list is reused,
        // never the live data.
        final JieBusTable table = tablesMap.get(route.id);
        if (table != null) {
            response.onSuccess(table);
            // Runs after the first onSuccess, so the caller can show the stops before the status
            // reply arrives.
            getTableStatus(table, route.id, response);
            return;
        }

        // Only goback=0 is requested, and parseTable puts every stop into goStopList with
        // direction 0.
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_KLRouteInfo.jsp?id=" + route.id + "&goback=0&Lang=cht&prj=kl";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    JieBusTable table = parseTable(route, object.toString());
                    // The table is cached before its status is fetched, so a later status failure
                    // still leaves the stop list cached for the next call.
                    tablesMap.put(route.id, table);
                    response.onSuccess(table);
                    getTableStatus(table, route.id, response);
                }
                catch (Exception e) {
                    // A missing or mistyped field throws from the JSON helpers and lands here; a
                    // malformed reply therefore caches nothing and yields only the generic
                    // failure.
                    getTableFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getTableFailure(failureMsg, response);
            }
        });
    }

    /**
     * [
     *   {
     *     "id": "KLO338",
     *     "name": "基隆市公車處",
     *     "lat": 25.13376,
     *     "lon": 121.738655,
     *     "stopSeq": 1
     *   },
     *   {
     *     "id": "KEE207",
     *     "name": "請關心您的服務(座車)",
     *     "lat": 25.133556,
     *     "lon": 121.740277,
     *     "stopSeq": 2
     *   }
     * ]
     */
    private static JieBusTable parseTable(JieBusRoute route, String data) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;

        // Stops are added in the order the array lists them; stopSeq is stored but not used for
        // sorting.
        for (JieJSONObject tableDataObject : new JieJSONObject(data).getJSONArrayList("data")) {
            JieBusStop stop = new JieBusStop();
            stop.id = tableDataObject.getString("id");
            stop.name = tableDataObject.getString("name");
            stop.lat = tableDataObject.getDouble("lat");
            stop.lng = tableDataObject.getDouble("lon");
            stop.sequence = tableDataObject.getInt("stopSeq");
            stop.direction = 0;
            table.goStopList.add(stop);
        }

        return table;
    }

    private static void getTableFailure(String failureMsg, JieResponse response) {
        JiePrint.print("載入公車路線失敗：" + failureMsg);
        response.onFailure("載入公車路線失敗");
    }

    // ==================================================== getTableStatus

    private void getTableStatus(final JieBusTable table, final String id, final JieResponse response) {
        // Second endpoint with the same route id and goback=0; its entries are matched to the
        // stored stops by stop id.
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_routeinfo_pathattr.jsp?id=" + id + "&goback=0&prj=kl";

        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                   // Returns the same table object it received, so the entry in tablesMap carries
                   // the new statuses as well.
                   JieBusTable resultTable = parseTableStatus(table, id, object.toString());
                   response.onSuccess(resultTable);
                }
                catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), table, response);
                }
            }

            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getTableStatusFailure(failureMsg, table, response);
            }
        }, 3000);
    }

    /**
     * {"data":[
     *    {
     *      "id":"KLO338",
     *      "name":"基隆市公車處",
     *      "stopInfo":"末班已過",
     *      "carNo":"",
     *      "stopSeq":1,
     *      "showCar":"0",
     *      "stopAttr":4,
     *      "noShowStop":"N"
     *    },
     *    {
     *      "id":"KEE207",
     *      "name":"請關心您的服務(座車)",
     *      "stopInfo":"末班已過",
     *      "carNo":"",
     *      "stopSeq":2,
     *      "showCar":"0",
     *      "stopAttr":3,
     *      "noShowStop":"N"
     *   },
     *   ...
     * ]},
     */
    private JieBusTable parseTableStatus(JieBusTable table, String id, String data) throws Exception {
        ArrayList<JieJSONObject> statusList = new JieJSONObject(data).getJSONArrayList("data");

        // Each stop is updated in place and written back to its own index, so the list's size and
        // order stay the same.
        for (int i = 0; i < table.goStopList.size(); i ++) {
            JieBusStop stop = updateTableStopStatus(table.goStopList.get(i), statusList);
            table.goStopList.set(i, stop);
        }

        // Records when statuses were last refreshed; this is set only after every stop has been
        // processed without an exception.
        table.updateTime = JieDateTools.getTodayString();

        return table;
    }

    /**
     * {
     *   "id":"KLO338",
     *   "name":"基隆市公車處",
     *   "stopInfo":"末班已過",
     *   "carNo":"",
     *   "stopSeq":1,
     *   "showCar":"0",
     *   "stopAttr":4,
     *   "noShowStop":"N"
     * }
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, ArrayList<JieJSONObject> statusList) throws Exception {
        // Linear scan for each stop, so the work is stops times entries; the break makes the first
        // entry with a matching id win, and a stop with no match keeps its earlier status and
        // plate.
        for (JieJSONObject status : statusList) {
            if (!stop.id.equals(status.getString("id"))) continue;

            stop.status = status.getString("stopInfo");
            // An empty stopInfo is replaced by a fixed placeholder text.
            if (stop.status.isEmpty()) stop.status = "尚無資訊";

            stop.plateNumber = status.getString("carNo");
            break;
        }

        return stop;
    }

    private static void getTableStatusFailure(String failureMsg, JieBusTable table, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + failureMsg);
        response.onFailure("無法取得公車動態");
    }
}
