/*
 * Fetches a Taoyuan route's stop layout and its live arrival estimates from the city bus GraphQL
 * service. getTable loads the layout and then chains into getTableStatus, so a successful call
 * reaches response.onSuccess twice: first with the bare table, then after the estimates are
 * applied. Layouts are cached per route id in a static map shared by all instances.
 * parseTableStatus writes status, plate number and updateTime into that same JieBusTable object,
 * so the cached copy keeps the last known statuses. Layout failures fall back to
 * JieBusTaoyuanBackupTableDAO, while estimate failures are reported through response.onFailure.
 */
package com.evsafen.bus.data.city.taoyuan;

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

public class JieBusTaoyuanTableDAO {
    
    /**
     * The map is keyed by route.id and is static, so every instance shares it. An entry is added
     * only after a layout reply parses and the caller's onSuccess returns, and nothing in this
     * class removes one.
     */
    private final static HashMap<String, JieBusTable> tablesMap = new HashMap<>();
    
    /**
     * 一次性資料
     */
    public void getTable(final JieBusRoute route, final JieResponse response) {
        // A cached table is handed back at once and then refreshed with live estimates. The status
        // parse mutates this same object, so both onSuccess calls carry one instance.
        JieBusTable table = tablesMap.get(route.id);
        
        if (table != null) {
            response.onSuccess(table);
            
            getTableStatus(table, response);
            return;
        }
        
        JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql" + " route.id = " + route.id);
        
        final HashMap<String, String> header = new HashMap<>();
        header.put("content-type", "application/json");
        
        // routeId is spliced in without quotes because the query declares it Int!, so route.id
        // must be numeric text to fit that type.
        String payload = "{"
                + "\"operationName\":\"QUERY_ROUTE_FOR_MAP_CONTENT\","
                + "\"variables\":{"
                    + "\"lang\":\"zh\","
                    + "\"routeId\":" + route.id
                + "},"
                + "\"query\":\"query QUERY_ROUTE_FOR_MAP_CONTENT($routeId: Int!, $lang: String!) "
                    + "{\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    name\\n    opType\\n    description\\n"
                    + "    providers {\\n      "
                        + "...providersFragment\\n      __typename\\n    }\\n    routePoint {\\n      "
                            + "go\\n      back\\n      __typename\\n    }\\n    buses {\\n      "
                                + "...busesFragment\\n      __typename\\n    }\\n    stations {\\n      "
                                    + "...mapMarkerStationsFragment\\n      __typename\\n    }\\n    "
                                    + "__typename\\n  }\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  "
                                        + "edges {\\n    goBack\\n    node {\\n      "
                                            + "id\\n      type\\n      lat\\n      lon\\n      "
                                            + "azimuth\\n      __typename\\n    }\\n    "
                                            + "__typename\\n  }\\n  __typename\\n}\\n\\n"
                                            + "fragment mapMarkerStationsFragment on RouteStationConnection {\\n  "
                                                + "edges {\\n    goBack\\n    orderNo\\n    "
                                                + "node {\\n      "
                                                    + "id\\n      name\\n      lat\\n      lon\\n      "
                                                    + "__typename\\n    }\\n    __typename\\n  }\\n  "
                                                    + "__typename\\n}\\n\\nfragment providersFragment on "
                                                    + "ProviderConnection {\\n  edges {\\n    node {\\n      "
                                                        + "id\\n      name\\n      url\\n      telephone\\n      "
                                                        + "__typename\\n    }\\n    __typename\\n  }\\n  "
                                                        + "__typename\\n}\\n\""
            + "}";
        
        JieHttpClient.postJson("https://ebus.tycg.gov.tw/ebus/graphql", header, payload, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    // Order matters: the caller gets the table before it is cached. If parsing or
                    // the caller's onSuccess throws, nothing is cached and the backup DAO is tried
                    // instead.
                    JieBusTable table = parseTable(route, object.toString());
                    
                    response.onSuccess(table);
                    
                    tablesMap.put(route.id, table);
                    getTableStatus(table, response);
                } catch (Exception e) {
                    // JSON 格式有異常
                    getTableFailure(e.getLocalizedMessage(), route, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableFailure(message, route, response);
            }
        }, 3000);
    }
    
    /**
     * Splits data.route.stations.edges by goBack: 1 goes to goStopList with direction 0, 2 goes to
     * backStopList with direction 1, and any other value is dropped. Stops keep the reply's order;
     * the service's orderNo is copied into sequence but is not used for sorting.
     */
    private static JieBusTable parseTable(JieBusRoute route, String text) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;
        
        JieJSONObject json = new JieJSONObject(text);        
        JieJSONObject data = json.getObject("data");
        JieJSONObject jsonRoute = data.getObject("route");
        
        JieJSONObject stations = jsonRoute.getObject("stations");        
        ArrayList<JieJSONObject> edges = stations.getJSONArrayList("edges");
        for (int i = 0; i < edges.size(); i++) {
            JieJSONObject edge = edges.get(i);
            
            int orderNo = edge.getInt("orderNo");
            
            JieJSONObject node = edge.getObject("node");
            JieBusStop stop = new JieBusStop();
            stop.id = node.getString("id");
            stop.name = node.getString("name");
            stop.lat = node.getDouble("lat");
            stop.lng = node.getDouble("lon");
            stop.sequence = orderNo;
            
            int goBack = edge.getInt("goBack");
            
            if (goBack == 1) {
                stop.direction = 0;
                
                table.goStopList.add(stop);
            } else if (goBack == 2) {
                stop.direction = 1;
                
                table.backStopList.add(stop);
            }
        }
        
        // The names are derived from the go list only when both are empty. For example, go stops
        // A, B, C give departure A and destination C; with no go stops, both names stay empty.
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("")) {
            if (table.goStopList.size() > 0) {
                table.route.departureStopName = table.goStopList.get(0).name;
                table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
            }
        }
        
        return table;
    }
    
    /**
     * Unlike the status path, a layout failure is not reported to the caller here. A fresh backup
     * DAO takes over the same route and response.
     */
    public static void getTableFailure(String message, JieBusRoute route, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        
        JiePrint.print("無法取得公車動態，使用備用站。");
        JieBusTaoyuanBackupTableDAO tableDAO = new JieBusTaoyuanBackupTableDAO();
        tableDAO.getTable(route, response);
    }
    
    /**
     * 動態資料
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql" + " table.route.id = " + table.route.id);
        
        final HashMap<String, String> header = new HashMap<>();
        header.put("content-type", "application/json");
        
        // Requests the route's end names and per-stop estimate nodes. Estimates are matched to
        // stops by station id and goBack, so the table passed in must already hold a layout from
        // parseTable.
        String payload = "{"
                + "\"operationName\":\"QUERY_ESTIMATE_TIMES\","
                + "\"variables\":{"
                    + "\"lang\":\"zh\","
                    + "\"routeId\":" + table.route.id
                + "},"
                + "\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) "
                    + "{\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    departure\\n"
                    + "    destination\\n    buses {\\n      "
                        + "...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    estimateTimes {\\n      "
                            + "...estimateTimesFragment\\n      __typename\\n    }\\n    stations {\\n      "
                                + "...routeStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesInEstimateTimeFragment "
                                    + "on RouteBusConnection {\\n  edges {\\n    node {\\n      id\\n      type\\n      __typename\\n    "
                                        + "}\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment routeStationsFragment "
                                            + "on RouteStationConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      __typename\\n    "
                                                + "}\\n    __typename\\n  }\\n  __typename\\n}\\n\\n"
                                                    + "fragment estimateTimesFragment on EstimateTimeConnection "
                                                        + "{\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n "
                                                            + "     isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        busId\\n        "
                                                                + "etaTime\\n        isLast\\n        __typename\\n      }\\n      "
                                                                + "__typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\""
            + "}";
        
        JieHttpClient.postJson("https://ebus.tycg.gov.tw/ebus/graphql", header, payload, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    // parseTableStatus returns the table it was given, so when this runs from
                    // getTable, statusTable is also the cached instance.
                    JieBusTable statusTable = parseTableStatus(table, object.toString());
                    
                    response.onSuccess(statusTable);
                } catch (Exception e) {
                    // JSON 格式有異常
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableStatusFailure(message, response);
            }
        }, 3000);
    }
    
    /**
     * The route's end names are overwritten only when both keys are present. Go stops are then
     * matched against goBack 1 nodes and back stops against goBack 2 nodes.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String text) throws Exception {
        JieJSONObject json = new JieJSONObject(text);        
        JieJSONObject data = json.getObject("data");
        JieJSONObject jsonRoute = data.getObject("route");
        
        if (jsonRoute.contains("departure") && jsonRoute.contains("destination")) {
            table.route.departureStopName = jsonRoute.getString("departure");
            table.route.destinationStopName = jsonRoute.getString("destination");
        }
        
        JieJSONObject estimateTimes = jsonRoute.getObject("estimateTimes");        
        ArrayList<JieJSONObject> edges = estimateTimes.getJSONArrayList("edges");
        
        for (int i = 0; i < table.goStopList.size(); i++) {
            JieBusStop stop = table.goStopList.get(i);
            
            stop = updateTableStopStatus(stop, 1, edges);
            
            table.goStopList.set(i, stop);
        }
        
        for (int i = 0; i < table.backStopList.size(); i++) {
            JieBusStop stop = table.backStopList.get(i);
            
            stop = updateTableStopStatus(stop, 2, edges);
            
            table.backStopList.set(i, stop);
        }
        
        table.updateTime = JieDateTools.getTodayString();
        
        return table;
    }
    
    /**
     * Scans the estimate edges for the first node with the same goBack and stop id, so each
     * refresh costs stops times edges. A stop with no matching node is returned untouched and
     * keeps any status from an earlier refresh.
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, int goBack, ArrayList<JieJSONObject> edges) throws Exception {
        for (int i = 0; i < edges.size(); i++) {
            JieJSONObject edge = edges.get(i);
            
            JieJSONObject node = edge.getObject("node");
            
            if (goBack != node.getInt("goBack")) {
                continue;
            }
            
            if (!stop.id.equals(node.getString("id"))) {
                continue;
            }
            
            // Later checks override earlier ones: the default text, then a non-empty comeTime,
            // then isSuspended, then a non-operation day, and finally the first eta's etaTime,
            // which wins over all of them. For example, a suspended node whose first eta has
            // etaTime 5 ends up as 5分.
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
            
            // Only the first eta is read. When it has no busId, plateNumber keeps its previous
            // value.
            ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
            if (etas.size() > 0) {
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
     * Maps minutes to text: 0 gives the arriving text, anything below 3 gives the about-to-arrive
     * text, and larger values give the number followed by 分 (7 becomes 7分). A negative value also
     * takes the below-3 branch.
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
    
    public static void getTableStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);

        // The caller gets a fixed message, while the detail goes only to the log. No backup source
        // is tried for estimates.
        response.onFailure("無法取得公車動態");
    }
}
