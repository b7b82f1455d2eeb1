/*
 * Loads a bus route's stops from the city bus GraphQL service, fills in live per-stop status and
 * attaches a route map image link, all through one JieResponse. getTable answers from the static
 * tableMap cache when it can. Otherwise it parses the stations with parseTable, caches the table
 * and starts both getTableStatus and getRouteMap on it. parseTableStatus writes status and plate
 * numbers into the stops in place, and parseTableRouteMap writes the map link into the route.
 * Every path returns the same JieBusTable object, so one request can produce several onSuccess
 * calls carrying that object.
 */
package com.evsafen.bus.data.city.taichung;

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

// 目前用gql的table,route與status做了一些相對應方式
public class JieBusTaichungBackupTableDAO {

    /**
     * Shared by all instances and keyed by route id, so later getTable calls for a route skip the
     * station query. Nothing in this class removes entries, and each status refresh overwrites the
     * statuses held in a cached table.
     */
    private static HashMap<String, JieBusTable> tableMap = new HashMap<>();

    /**
     * On a cache hit only the status query runs: the response gets the refreshed cached table
     * once, and getRouteMap is not called. On a miss the caller can receive the bare table, then
     * the table with statuses, then the table with the map link.
     */
    public void getTable(final JieBusRoute route, final JieResponse response) {

        JieBusTable cachedTable = tableMap.get(route.id);

        if (cachedTable != null) {
            getTableStatus(cachedTable, response);
            return;
        }

        String gqlUrl = "https://citybus.taichung.gov.tw/ebus/graphql";

        JiePrint.print(gqlUrl + " (getTable)");

        HashMap<String, String> gqlPostHeader = new HashMap<>();
        gqlPostHeader.put("content-type", "application/json");

        // route.id is inserted without quotes into each xno argument, so it must form a valid
        // GraphQL literal there. parseTable reads the stations block of the route field.
        String gqlMessage =
                "{" +
                        "\"query\":" +
                        "\"\\n" +
                        "\\t\\t{\\n" +
                        "\\t\\t\\tnearBikeStation(xno: "+route.id+", radius: 100, lang: \\\"zh\\\") {\\n" +
                        "\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\tbikeStations {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tname\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlat\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlon\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\trentableBikes\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\treturnableBikes\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tupdateTime\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\ttype\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t}\\n" +
                        "\\t\\t\\tnearMetroStation(xno: "+route.id+", radius: 200, lang: \\\"zh\\\") {\\n" +
                        "\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\tmetroStations {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tname\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlat\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlon\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t}\\n" +
                        "\\t\\t\\tnearThsrStation(xno: "+route.id+", radius: 500, lang: \\\"zh\\\") {\\n" +
                        "\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\tthsrStations {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tname\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlat\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t\\tlon\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t}\\n" +
                        "\\t\\t\\troute(xno: "+route.id+", lang: \\\"zh\\\") {\\n" +
                        "\\t\\t\\t\\tstations {\\n" +
                        "\\t\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\t\\tgoBack\\n" +
                        "\\t\\t\\t\\t\\t\\tivrNo\\n" +
                        "\\t\\t\\t\\t\\t\\torderNo\\n" +
                        "\\t\\t\\t\\t\\t\\tsid\\n" +
                        "\\t\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tlat\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tlon\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tname\\n" +
                        "\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\troutePoint {\\n" +
                        "\\t\\t\\t\\t\\tgo\\n" +
                        "\\t\\t\\t\\t\\tback\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\tproviders {\\n" +
                        "\\t\\t\\t\\t\\tedges {\\n" +
                        "\\t\\t\\t\\t\\t\\tnode {\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tid\\n" +
                        "\\t\\t\\t\\t\\t\\t\\tname\\n" +
                        "\\t\\t\\t\\t\\t\\t\\topType\\n" +
                        "\\t\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t\\t}\\n" +
                        "\\t\\t\\t}\\n" +
                        "\\t\\t}\\n" +
                        "\\t\\t\"" +
                        "}";

        int timeoutMs = 3000;

        JieHttpClient.postJson(gqlUrl, gqlPostHeader, gqlMessage, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                try {
                    JieBusTable table = parseTable(route, result.toString());
                    // Caching happens before the follow-up calls, so a later getTable for this
                    // route reuses these same stop objects.
                    tableMap.put(route.id, table);

                    // The first delivery has stops but no statuses. An exception here or in the
                    // follow-up calls, including one from the caller's onSuccess, is reported
                    // through getTableStatusFailure.
                    response.onSuccess(table);

                    getTableStatus(table, response);

                    getRouteMap(table, response);
                } catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                getTableStatusFailure(msg, response);
            }
        }, timeoutMs);
    }

    /**
     * Splits data.route.stations.edges by goBack: goBack 1 gives direction 0 and goes to
     * goStopList; any other value goes to backStopList (goBack 2 gives direction 1). Stops keep
     * reply order, because nothing here sorts by orderNo. table.route is the caller's route
     * object, so the name fill-in below changes it for every holder.
     */
    public static JieBusTable parseTable(JieBusRoute route, String gqlMessage) throws Exception{

        JieBusTable table = new JieBusTable();
        table.route = route;

        JieJSONObject gqlObject = new JieJSONObject(gqlMessage);

        JieJSONObject dataObject = gqlObject.getObject("data");
        JieJSONObject routeObject = dataObject.getObject("route");
        JieJSONObject stationsObject = routeObject.getObject("stations");
        ArrayList<JieJSONObject> edgesObjects = stationsObject.getJSONArrayList("edges");

        for(JieJSONObject edgeObject : edgesObjects) {

            int direction = edgeObject.getInt("goBack")-1;
            JieJSONObject nodeObject = edgeObject.getObject("node");

            JieBusStop stop = new JieBusStop();

            stop.city = route.city;
            stop.id = nodeObject.getString("id");
            stop.name = nodeObject.getString("name");
            stop.lat = nodeObject.getDouble("lat");
            stop.lng = nodeObject.getDouble("lon");
            stop.direction = direction;
            stop.sequence = edgeObject.getInt("orderNo");
            stop.routeId = route.id;

            if(direction == 0) {
                table.goStopList.add(stop);
            }
            else {
                table.backStopList.add(stop);
            }
        }
        // 路線首末站資料補齊
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("") && table.goStopList.size() > 0){
            // Runs only when both end names are empty and the go list has stops. It takes the
            // first and last go stops in reply order: stops A, B, C give departure A and
            // destination C.
            table.route.departureStopName = table.goStopList.get(0).name;
            table.route.destinationStopName = table.goStopList.get(table.goStopList.size()-1).name;
        }
        return table;
    }

    /**
     * Does not reload stations, so the table must already hold its stop lists, from parseTable or
     * the cache. One query covers the whole route. The same table is returned after being updated
     * in place.
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {

        String gqlUrl = "https://citybus.taichung.gov.tw/ebus/graphql";

        JiePrint.print(gqlUrl + " (getTableStatus)");

        HashMap<String, String> gqlPostHeader = new HashMap<>();
        gqlPostHeader.put("content-type", "application/json");

        String gqlMessage =
                "{" +
                "\"query\":" +
                "\"\\n" +
                "\\t\\t{\\n" +
                "\\t\\t\\troute(xno: " + table.route.id + ", lang: \\\"zh\\\") {\\n" +
                "\\t\\t\\t\\testimateTimes {\\n" +
                "\\t\\t\\t\\t\\tedges {\\n" +
                "\\t\\t\\t\\t\\t\\tnode {\\n" +
                "\\t\\t\\t\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\t\\t\\t\\tgoBack\\n" +
                "\\t\\t\\t\\t\\t\\t\\torderNo\\n" +
                "\\t\\t\\t\\t\\t\\t\\txno\\n" +
                "\\t\\t\\t\\t\\t\\t\\tcomeTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\tcomeBusId\\n" +
                "\\t\\t\\t\\t\\t\\t\\tisSuspended\\n" +
                "\\t\\t\\t\\t\\t\\t\\tisOperationDay\\n" +
                "\\t\\t\\t\\t\\t\\t\\tclogType\\n" +
                "\\t\\t\\t\\t\\t\\t\\tetas {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tetaTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tbusId\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tcountdownTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tisLast\\n" +
                "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\tbuses {\\n" +
                "\\t\\t\\t\\t\\tedges {\\n" +
                "\\t\\t\\t\\t\\t\\tgoBack\\n" +
                "\\t\\t\\t\\t\\t\\tnode {\\n" +
                "\\t\\t\\t\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\t\\t\\t\\tlat\\n" +
                "\\t\\t\\t\\t\\t\\t\\tlon\\n" +
                "\\t\\t\\t\\t\\t\\t\\ttype\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdriverId\\n" +
                "\\t\\t\\t\\t\\t\\t\\tcapacity\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdataTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\tstatus\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdutyStatus\\n" +
                "\\t\\t\\t\\t\\t\\t\\tisCrowded\\n" +
                "\\t\\t\\t\\t\\t\\t\\tazimuth\\n" +
                "\\t\\t\\t\\t\\t\\t\\tprovider {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tname\\n" +
                "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t}\\n" +
                "\\t\\t}\\n" +
                "\\t\\t\"" +
                "}";

        int timeoutMs = 3000;


        JieHttpClient.postJson(gqlUrl, gqlPostHeader, gqlMessage, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                try {
                    JieBusTable tableStatus = parseTableStatus(table, result.toString());
                    response.onSuccess(tableStatus);
                }
                catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                getTableStatusFailure(msg, response);
            }
        }, timeoutMs);
    }

    /**
     * The go list is matched against goBack 1 and the back list against goBack 2, mirroring
     * parseTable's goBack-1 mapping. Every stop scans all estimate edges, so the work grows with
     * stops times edges. updateTime is set only after both lists are processed.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String gqlMessage) throws Exception{

        JieJSONObject gqlObject = new JieJSONObject(gqlMessage);
        JieJSONObject dataObject = gqlObject.getObject("data");
        JieJSONObject routeObject = dataObject.getObject("route");
        JieJSONObject estimateTimesObject = routeObject.getObject("estimateTimes");
        ArrayList<JieJSONObject> estimateEdgeList = estimateTimesObject.getJSONArrayList("edges");

        for (int i = 0; i < table.goStopList.size(); i++){
            JieBusStop stop = table.goStopList.get(i);
            stop = updateTableStopStatus(stop, 1, estimateEdgeList);
            table.goStopList.set(i, stop);
        }

        for (int i = 0; i < table.backStopList.size(); i++){
            JieBusStop stop = table.backStopList.get(i);
            stop = updateTableStopStatus(stop, 2, estimateEdgeList);
            table.backStopList.set(i, stop);
        }
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    /**
     * Resets status to "未發車" first, so a stop missing from the reply drops its older status. It
     * then uses the first edge whose goBack and stop id both match and stops scanning. Within that
     * edge, later rules win: comeTime, then suspension, then a non-operation day, then the first
     * eta's etaTime. plateNumber changes only when that eta has a busId; otherwise it keeps its
     * earlier value.
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, int goBack, ArrayList<JieJSONObject> estimateEdgeList){
        stop.status = "未發車";
        for(JieJSONObject estimateEdgeObject : estimateEdgeList) {
            JieJSONObject estimateNodeObject = estimateEdgeObject.getObject("node");
            if (goBack == estimateNodeObject.getInt("goBack") &&
                    stop.id.equals(estimateNodeObject.getString("id"))) {
                String comeTime = estimateNodeObject.getString("comeTime");
                if (!comeTime.equals("")){
                    stop.status = comeTime;
                }
                if (estimateNodeObject.getBoolean("isSuspended")){
                    stop.status = "末班駛離";
                }
                if (!estimateNodeObject.getBoolean("isOperationDay")){
                    stop.status = "未營運";
                }

                ArrayList<JieJSONObject> etaObjectList = estimateNodeObject.getJSONArrayList("etas");
                if (etaObjectList.size() > 0){
                    JieJSONObject etaObject = etaObjectList.get(0);
                    if (etaObject.contains("etaTime"))
                        stop.status = getStatus(etaObject.getInt("etaTime"));
                    if (etaObject.contains("busId"))
                        stop.plateNumber = etaObject.getString("busId");
                }
                break;
            }
        }
        return stop;
    }

    /**
     * Converts minutes to display text. 0 and 1 give "進站中", 2 and 3 give "將進站", and any other
     * non-negative value such as 12 gives "12分". Among negatives only -3 has its own text; any
     * other, such as -1, is logged and shown as "未發車". Also used by JieBusTaichungBackupPassDAO.
     */
    public static String getStatus(int estimateTime){
        if (estimateTime >= 0){
            // 到站時間
            if (estimateTime == 0 || estimateTime == 1){
                return "進站中";
            }else if(estimateTime == 2|| estimateTime == 3){
                return "將進站";
            }
            return estimateTime+ "分";
        }
        if (estimateTime == -3){
            return "末班已過";
        }
        JiePrint.print("estimateTime = "+estimateTime);
        return "未發車";
    }

    /**
     * Covers both transport failures and parse exceptions of the station and status queries. It
     * logs the detail and gives the caller a fixed message.
     */
    private static void getTableStatusFailure(String error, final JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        response.onFailure("無法取得公車動態");
    }

    // 公車時刻表路線圖
    public static void getRouteMap(final JieBusTable table, final JieResponse response) {

        // Route maps use a separate GraphQL path on the same host. This request is posted without
        // the 3000 ms timeout argument the other queries pass.
        String gqlUrl = "https://citybus.taichung.gov.tw/ebus/strapi/graphql";

        JiePrint.print(gqlUrl + " (getRouteMap)");

        HashMap<String, String> gqlPostHeader = new HashMap<>();
        gqlPostHeader.put("content-type", "application/json");

        String gqlMessage = "{\"query\":" +
                "\"\\n" +
                "\\t\\t{\\n" +
                "\\t\\t\\trouteMaps(where: {route_Id: "+table.route.id+"})\\n" +
                "\\t\\t\\t{\\n" +
                "\\t\\t\\t\\troute_Id\\n" +
                "\\t\\t\\t\\ttitle\\n" +
                "\\t\\t\\t\\tsource\\n" +
                "\\t\\t\\t\\t{\\n" +
                "\\t\\t\\t\\t\\turl\\n" +
                "\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\tonShelfAt\\n" +
                "\\t\\t\\t\\tupdatedAt\\n" +
                "\\t\\t\\t\\tvisible\\n" +
                "\\t\\t\\t}\\n" +
                "\\t\\t}\\n" +
                "\\t\\t\"" +
                "}";

        // The map result goes to the same response as the table and status results. On a transport
        // failure the message is only logged and the response is not called.
        JieHttpClient.postJson(gqlUrl, gqlPostHeader, gqlMessage, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                try {
                    response.onSuccess(parseTableRouteMap(table, result.toString()));
                } catch (Exception e) {
                    getRouteMapFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
            }
        });
    }

    private static JieBusTable parseTableRouteMap(JieBusTable table, String gqlMessage) throws Exception{

        JieJSONObject gql = new JieJSONObject(gqlMessage);

        JieJSONObject gqlDataRouteMaps = gql.getObject("data");
        ArrayList<JieJSONObject> gqlDataRouteMapList = gqlDataRouteMaps.getJSONArrayList("routeMaps");

        // Only the first routeMaps entry is used. An empty list makes get(0) throw, which
        // onSuccess catches and passes to getRouteMapFailure.
        JieJSONObject routeMap = gqlDataRouteMapList.get(0);

        JieJSONObject source = routeMap.getObject("source");

        String imageServer = "https://citybus.taichung.gov.tw/ebus/strapi/";

        // The url from the reply is appended to the image server base. route.info is then replaced
        // by a one-key JSON object string whose key is "路線簡圖/時刻表".
        String imageURL = imageServer + source.getString("url");

        table.route.info = "{\"路線簡圖/時刻表\":\"" + imageURL + "\"}";

        return table;
    }

    /**
     * Only logs; unlike getTableStatusFailure it never calls the response.
     */
    private static void getRouteMapFailure(String error, final JieResponse response) {
        JiePrint.print("無法取得公車時刻表路線圖：" + error);
    }

}
