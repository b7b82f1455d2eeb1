/*
 * Loads one Kaohsiung route's stops with a GraphQL POST and splits them into outbound and return
 * lists. The resulting table is cached by route id. A second GraphQL query then fetches estimated
 * arrival data and writes a status string onto each stop. The caller's response therefore normally
 * gets onSuccess twice: first with the bare stop table, then with the same table carrying
 * statuses. A failed stop query either reports an error or, when the device is outside Taiwan,
 * hands the request to the backup table DAO.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKaohsiungTableDAO {

    /**
     * Static cache shared by every instance, keyed by route id, with no expiry. It holds the same
     * table object that parseTableStatus later mutates, so a cached table keeps the statuses from
     * its last refresh.
     */
    private final static HashMap<String, JieBusTable> tablesMap = new HashMap<>();

    public void getTable(final JieBusRoute route, final JieResponse response) {
        // On a cache hit the stored table is delivered at once and then refreshed with a new
        // status query, so no stop query is sent.
        final JieBusTable table = tablesMap.get(route.id);
        if (table != null) {
            response.onSuccess(table);
            getTableStatus(table, response);
            return;
        }
        String url = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(url + " route.id = " + route.id);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/json");
        // route.id is spliced into the JSON unquoted and feeds an Int! variable, so it must be a
        // numeric string for the request to be well formed.
        String parameters = "{\"operationName\":\"QUERY_ROUTE_FOR_MAP_CONTENT\"" +
                ",\"variables\":{" +
                "\"lang\":\"zh\"" +
                ",\"routeId\":" + route.id +
                "},\"query\":\"query QUERY_ROUTE_FOR_MAP_CONTENT($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    name\\n    providers {\\n      ...providersFragment\\n      __typename\\n    }\\n    routePoint {\\n      go\\n      back\\n      __typename\\n    }\\n    buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    stations {\\n      ...mapMarkerStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      type\\n      lat\\n      lon\\n      type\\n      azimuth\\n      status\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment mapMarkerStationsFragment on RouteStationConnection {\\n  edges {\\n    goBack\\n    orderNo\\n    ivrNo\\n    node {\\n      id\\n      name\\n      lat\\n      lon\\n      routes {\\n        edges {\\n          goBack\\n          node {\\n            id\\n            name\\n            departure\\n            destination\\n            __typename\\n          }\\n          __typename\\n        }\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment providersFragment on ProviderConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      url\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";

        JieHttpClient.postJson(url, headers, parameters, new JieResponse() {

            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    JieBusTable table = parseTable(route, object.toString());
                    // The table is delivered before it is cached, and the status query starts only
                    // after caching. An exception anywhere in this block, including in the
                    // caller's onSuccess, goes to the failure path.
                    response.onSuccess(table);
                    tablesMap.put(route.id, table);
                    getTableStatus(table, response);
                } catch (Exception e) {
                    getTableFailure(e.getLocalizedMessage(), route, response);
                }
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getTableFailure(error, route, response);
            }

        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * Walks data.route.stations.edges in response order, not sorted by orderNo. Edges whose goBack
     * is neither 1 nor 2 are dropped. The route object passed in is shared, so the name fill-in
     * below changes the caller's route too.
     */
    private static JieBusTable parseTable(JieBusRoute route, String jsonString) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;
        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        JieJSONObject data = jsonObject.getObject("data");
        JieJSONObject resultRoute = data.getObject("route");
        JieJSONObject stations = resultRoute.getObject("stations");
        ArrayList<JieJSONObject> edges = stations.getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");
            JieBusStop stop = new JieBusStop();
            stop.id = node.getString("id");
            stop.name = node.getString("name");
            stop.lat = node.getDouble("lat");
            stop.lng = node.getDouble("lon");
            stop.sequence = edge.getInt("orderNo");
            // goBack 1 is the outbound direction, 2 the return direction
            int goBack = edge.getInt("goBack");
            if (goBack == 1) {
                stop.direction = 0;
                table.goStopList.add(stop);
            } else if (goBack == 2) {
                stop.direction = 1;
                table.backStopList.add(stop);
            }
        }
        // Only when both end names are empty, they are taken from the first and last outbound
        // stops. For example, an outbound list A, B, C gives departure A and destination C.
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("") && !table.goStopList.isEmpty()) {
            table.route.departureStopName = table.goStopList.get(0).name;
            table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
        }
        return table;
    }

    /**
     * Both branches log the detail. With the Taiwan country code the caller gets a fixed message;
     * otherwise the same route and response go to the backup DAO, which then answers the caller
     * instead.
     */
    public static void getTableFailure(String error, JieBusRoute route, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
            response.onFailure("無法取得公車動態");
        } else {
            JiePrint.print("無法取得公車動態，使用備用站。");
            JieBusKaohsiungBackupTableDAO tableDAO = new JieBusKaohsiungBackupTableDAO();
            tableDAO.getTable(route, response);
        }
    }

    /**
     * Uses the same endpoint as the stop query but asks for estimateTimes. The result goes to the
     * same response that already received the bare table. A failure here never uses the backup
     * DAO.
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        String url = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(url + " table.route.id = " + table.route.id);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/json");
        String parameters = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + table.route.id + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    stations {\\n      ...routeStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment routeStationsFragment on RouteStationConnection {\\n  edges {\\n    ivrNo\\n    node {\\n      id\\n      name\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";

        JieHttpClient.postJson(url, headers, parameters, new JieResponse() {

            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    JieBusTable statusTable = parseTableStatus(table, object.toString());
                    response.onSuccess(statusTable);
                } catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getTableStatusFailure(error, response);
            }

        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * Overwrites the route's end names only when both fields are present. Each outbound stop is
     * matched against edges with goBack 1 and each return stop against goBack 2. Stops are updated
     * in place, so set(i, stop) stores the same object back. updateTime is stamped after all stops
     * are processed.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String jsonString) throws Exception {
        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        JieJSONObject data = jsonObject.getObject("data");
        JieJSONObject resultRoute = data.getObject("route");
        if (resultRoute.contains("departure") && resultRoute.contains("destination")) {
            table.route.departureStopName = resultRoute.getString("departure");
            table.route.destinationStopName = resultRoute.getString("destination");
        }
        JieJSONObject estimateTimes = resultRoute.getObject("estimateTimes");
        ArrayList<JieJSONObject> edges = estimateTimes.getJSONArrayList("edges");
        for (int i = 0; i < table.goStopList.size(); i++) {
            JieBusStop stop = updateTableStopStatus(table.goStopList.get(i), 1, edges);
            table.goStopList.set(i, stop);
        }
        for (int i = 0; i < table.backStopList.size(); i++) {
            JieBusStop stop = updateTableStopStatus(table.backStopList.get(i), 2, edges);
            table.backStopList.set(i, stop);
        }
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    /**
     * Uses only the first edge whose goBack and id both match. Later checks override earlier ones,
     * so precedence rises from "未發車" (not departed) to comeTime, then "末班已過" (last bus passed),
     * then "未營運" (not operating), and finally the first eta's etaTime. If no edge matches, the
     * stop keeps whatever status it had.
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, int goBack, ArrayList<JieJSONObject> edges) throws Exception {
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");
            if (goBack != node.getInt("goBack")) {
                continue;
            }
            if (!stop.id.equals(node.getString("id"))) {
                continue;
            }
            stop.status = "未發車";
            String comeTime = node.getString("comeTime");
            if (!comeTime.equals("")) {
                stop.status = comeTime;
            }
            if (node.getBoolean("isSuspended")) {
                stop.status = "末班已過";
            }
            if (!node.getBoolean("isOperationDay")) {
                stop.status = "未營運";
            }
            ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
            if (!etas.isEmpty()) {
                JieJSONObject eta = etas.get(0);
                if (eta.contains("etaTime")) {
                    stop.status = getStatus(eta.getInt("etaTime"));
                }
                if (eta.contains("busId")) {
                    stop.plateNumber = eta.getString("busId");
                }
            }
            break;
        }
        return stop;
    }

    /**
     * Turns minutes into a label. 0 gives "進站中", any value below 3 (including negatives) gives
     * "將進站", and for example 7 gives "7分".
     */
    public static String getStatus(int etaTime) {
        String status;
        if (etaTime == 0) {
            status = "進站中";
        } else if (etaTime < 3) {
            status = "將進站";
        } else {
            status = etaTime + "分";
        }
        return status;
    }

    /**
     * Logs the detail but always hands the caller the same fixed message.
     */
    public static void getTableStatusFailure(String error, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        response.onFailure("無法取得公車動態");
    }

}
