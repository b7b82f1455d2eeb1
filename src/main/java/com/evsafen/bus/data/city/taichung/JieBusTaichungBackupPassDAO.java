/*
 * Fetches live arrival data for one bus stop from the city bus GraphQL service and turns it into
 * an ordered list of JieBusPass entries, one per route serving the stop. getPassList builds the
 * query around the stop id and posts it. The reply goes through parsePassList, then JieBusPassDAO
 * filters the list by category and orders it before it reaches the caller. Transport failures and
 * parse exceptions both end in getPassListFailure.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaichungBackupPassDAO {

    /**
     * Results arrive only through response. stop.id is inserted into the query without quotes, so
     * it must form a valid GraphQL literal there, such as a plain number.
     */
    public static void getPassList(JieBusStop stop, final String passCategory, final JieResponse response) {

        String gqlUrl = "https://citybus.taichung.gov.tw/ebus/graphql";

        JiePrint.print(gqlUrl + " (getPassList)");

        HashMap<String, String> gqlPostHeader = new HashMap<>();
        gqlPostHeader.put("content-type", "application/json");

        // The double backslashes become \n, \t and \" escapes inside the JSON string, so the
        // service receives a multi-line query. For each route through the station, the query asks
        // for the route id and the estimate-time fields that parsePassList reads.
        String gqlMessage = "{\"query\":" +
                "\"\\n" +
                "\\t\\t{\\n" +
                "\\t\\t\\tstation(id: "+stop.id+", lang: \\\"zh\\\") {\\n" +   // 將id替換成站牌代碼
                "\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\tlat\\n" +
                "\\t\\t\\t\\tlon\\n" +
                "\\t\\t\\t\\tname\\n" +
                "\\t\\t\\t\\troutes {\\n" +
                "\\t\\t\\t\\t\\tedges {\\n" +
                "\\t\\t\\t\\t\\t\\tnode {\\n" +
                "\\t\\t\\t\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\t\\t\\t\\tname\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdescription\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdeparture\\n" +
                "\\t\\t\\t\\t\\t\\t\\tdestination\\n" +
                "\\t\\t\\t\\t\\t\\t\\testimateTimes {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\tedges {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tgoBack\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\torderNo\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\txno\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeBusId\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisSuspended\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisOperationDay\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tclogType\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetas {\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetaTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tbusId\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcountdownTime\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisLast\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t\\t}\\n" +
                "\\t\\t\\t}\\n" +
                "\\t\\t}\\n" +
                "\\n" +
                "\\t\\t\"}";

        int timeoutMs = 3000;

        JieHttpClient.postJson(gqlUrl, gqlPostHeader, gqlMessage, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                try {

                    // Parsing comes first, then category filtering, then ordering. An exception
                    // from any step, including the caller's own onSuccess, is caught and reported
                    // as a failure.
                    ArrayList<JieBusPass> passList = parsePassList(result.toString());
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    passList = JieBusPassDAO.orderPassList(passList);

                    response.onSuccess(passList);
                }
                catch(Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                getPassListFailure(msg, response);
            }
        }, timeoutMs);

    }

    /**
     * Reads data.station.routes.edges. A route is skipped when JieBusRouteDAO does not know its id
     * or when it has no estimate-time edges, so the result can be empty. Only the first
     * estimate-time edge of each route is used.
     */
    private static ArrayList<JieBusPass> parsePassList(String gqlMessage) throws Exception {


        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject gqlObject = new JieJSONObject(gqlMessage);

        JieJSONObject dataObject = gqlObject.getObject("data");
        JieJSONObject stationObject = dataObject.getObject("station");
        JieJSONObject routesObject = stationObject.getObject("routes");
        ArrayList<JieJSONObject> routeEdgeList = routesObject.getJSONArrayList("edges");

        for(JieJSONObject routeEdgeObject : routeEdgeList) {

            JieJSONObject routeNodeObject = routeEdgeObject.getObject("node");

            JieBusPass pass = new JieBusPass();
            pass.route = JieBusRouteDAO.getRouteById(routeNodeObject.getString("id"));
            if (pass.route == null){
                continue;
            }
            JieJSONObject estimateTimesObject = routeNodeObject.getObject("estimateTimes");
            ArrayList<JieJSONObject> estimateTimeEdgeObjectList  = estimateTimesObject.getJSONArrayList("edges");
            if (estimateTimeEdgeObjectList.size() == 0){
                continue;
            }
            JieJSONObject estimateTimeNodeObject = estimateTimeEdgeObjectList.get(0).getObject("node");
            // goBack is 1-based and stopDirection is 0-based: goBack 1 gives 0 and goBack 2 gives
            // 1.
            pass.stopDirection = estimateTimeNodeObject.getInt("goBack")-1;
            // Later rules overwrite earlier ones: the default, then a non-empty comeTime, then
            // suspension, then a non-operation day, then the first eta's etaTime. For example, a
            // suspended node whose first eta has etaTime 5 ends as "5分".
            pass.stopStatus = "未發車";
            String comeTime = estimateTimeNodeObject.getString("comeTime");
            if (!comeTime.equals("")){
                pass.stopStatus = comeTime;
            }
            if (estimateTimeNodeObject.getBoolean("isSuspended")){
                pass.stopStatus = "末班駛離";
            }
            if (!estimateTimeNodeObject.getBoolean("isOperationDay")){
                pass.stopStatus = "未營運";
            }
            ArrayList<JieJSONObject> etaObjectList = estimateTimeNodeObject.getJSONArrayList("etas");
            if (etaObjectList.size() > 0){
                JieJSONObject etaObject = etaObjectList.get(0);
                if (etaObject.contains("etaTime")) {
                    int estimateTime = etaObject.getInt("etaTime");
                    pass.stopStatus = JieBusTaichungBackupTableDAO.getStatus(estimateTime);
                }
            }
            passList.add(pass);
            // Reorders after every add; getPassList orders the filtered list again.
            passList = JieBusPassDAO.orderPassList(passList);
        }

        return passList;
    }

    /**
     * The detail goes only to JiePrint; the caller gets a fixed message.
     */
    private static void getPassListFailure(String error, final JieResponse response) {
        JiePrint.print("無法取得路線資料：" + error);
        response.onFailure("無法取得路線資料");
    }

}
