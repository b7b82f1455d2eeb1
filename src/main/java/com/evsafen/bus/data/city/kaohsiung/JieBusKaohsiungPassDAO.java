/*
 * Fetches the buses that pass one Kaohsiung stop from the city's GraphQL endpoint and, on request,
 * their arrival estimates. getPassList posts a station query and turns each returned route edge
 * into a JieBusPass whose route is looked up in JieBusRouteDAO. It filters that list by category
 * and hands it to the caller. When withStatus is set, getPassStatus then posts a second estimate
 * query built from the same list and fills in stopStatus, so the caller's response can get
 * onSuccess twice: once bare, once with statuses and reordered. A failure of the first request may
 * fall back to a backup source; a failure of the second only reports an error.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKaohsiungPassDAO {

    /**
     * The HTTP error and any exception while parsing both go to getPassListFailure, so a malformed
     * reply is handled like a network failure. The status request starts only after the bare list
     * has been delivered, and it uses the filtered list, not the full one.
     */
    public static void getPassList(JieBusStop stop, String passCategory, boolean withStatus, JieResponse response) {
        String targetUrl = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(targetUrl + " stop.id = " + stop.id);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");

        // stop.id is spliced in without quotes because the query declares stationId as Int!, so it
        // must hold a numeric string for the body to be valid JSON that matches the schema.
        String content = "" +
                "{" +
                "\"operationName\":\"QUERY_STATION\"," +
                "\"variables\":{" +
                "\"lang\":\"zh\"," +
                "\"stationId\":" + stop.id +
                "}," +
                "\"query\":\"query QUERY_STATION($lang: String!, $stationId: Int!) {\\n  station(lang: $lang, id: $stationId) {\\n    id\\n    name\\n    lat\\n    lon\\n    routes {\\n      edges {\\n        goBack\\n        node {\\n          id\\n          name\\n          departure\\n          destination\\n          __typename\\n        }\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\"" +
                "}";

        JieHttpClient.postJson(targetUrl, headers, content, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(value.toString());
                    // This filtered list object is both delivered and later reused by
                    // getPassStatus, which overwrites its entries' stopStatus in place, so a
                    // caller holding the first list also sees the statuses.
                    ArrayList<JieBusPass> passListByCategory = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(passListByCategory);

                    if (withStatus) {
                        getPassStatus(stop, passListByCategory, response);
                    }
                } catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), stop, passCategory, response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getPassListFailure(reason, stop, passCategory, response);
            }
        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * Walks data.station.routes.edges. Edges for which JieBusRouteDAO.getRouteById returns null
     * are skipped, so the result holds only routes already known to that lookup.
     */
    private static ArrayList<JieBusPass> parsePassList(String valueJSON) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject valueObject = new JieJSONObject(valueJSON);
        JieJSONObject dataObject = valueObject.getObject("data");
        JieJSONObject stationObject = dataObject.getObject("station");
        JieJSONObject routesObject = stationObject.getObject("routes");
        ArrayList<JieJSONObject> edgesArray = routesObject.getJSONArrayList("edges");
        for (JieJSONObject edgeObject : edgesArray) {
            JieJSONObject nodeObject = edgeObject.getObject("node");

            JieBusPass pass = new JieBusPass();
            pass.route = JieBusRouteDAO.getRouteById(nodeObject.getString("id"));
            if (pass.route != null) {
                // goBack 1 maps to stopDirection 0 and goBack 2 to stopDirection 1; any other
                // value leaves stopDirection as JieBusPass sets it.
                int goBack = edgeObject.getInt("goBack");
                if (goBack == 1) {
                    pass.stopDirection = 0;
                } else if (goBack == 2) {
                    pass.stopDirection = 1;
                }

                passList.add(pass);
            }
        }

        return passList;
    }

    /**
     * The error reaches the caller only when the country code equals the Taiwan code. Elsewhere
     * the request is repeated through JieBusKaohsiungBackupPassDAO with the same stop and
     * category, and that class answers the response instead.
     */
    private static void getPassListFailure(String reason, JieBusStop stop, String passCategory, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + reason);
        if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
            response.onFailure("無法取得路線資料");
        } else {
            JiePrint.print("無法取得路線資料，使用備用站。");
            JieBusKaohsiungBackupPassDAO.getPassList(stop, passCategory, response);
        }
    }

    /**
     * Builds one target per pass in list order, turning stopDirection back into goBack by adding
     * one (stopDirection 0 becomes goBack 1). The reply is matched to passes by position later, so
     * this order matters.
     */
    private static void getPassStatus(JieBusStop stop, ArrayList<JieBusPass> passList, JieResponse response) {
        String targets = "";
        for (JieBusPass pass : passList) {
            int goBack = pass.stopDirection + 1;
            targets = targets + "{\"xno\":" + pass.route.id + ",\"stationId\":" + stop.id + ",\"goBack\":" + goBack + "},";
        }

        // Drops the trailing comma left by the loop, e.g. "{a},{b}," becomes "{a},{b}". With an
        // empty list, targets stays empty and an empty array is sent.
        if (targets.contains(",")) {
            targets = targets.substring(0, targets.length() - 1);
        }

        String targetUrl = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(targetUrl + " targets = " + targets);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");

        String content = "" +
                "{" +
                "\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\"," +
                "\"variables\":{" +
                "\"targets\":[" + targets + "]" +
                "}," +
                "\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  stationEstimates(targets: $targets) {\\n    ...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      clogType\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"" +
                "}";

        JieHttpClient.postJson(targetUrl, headers, content, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passStatusList = parsePassListStatus(passList, value.toString());
                    // Statuses are filled in place first, then JieBusPassDAO.orderPassList decides
                    // the order handed to the caller.
                    response.onSuccess(JieBusPassDAO.orderPassList(passStatusList));
                } catch (Exception e) {
                    getPassListStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getPassListStatusFailure(reason, response);
            }
        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * Edges are paired with passes only by index, so this relies on the service answering targets
     * in request order. If the counts differ, nothing is updated and the list comes back without
     * new statuses.
     */
    private static ArrayList<JieBusPass> parsePassListStatus(ArrayList<JieBusPass> passList, String valueJSON) throws Exception {
        JieJSONObject valueObject = new JieJSONObject(valueJSON);
        JieJSONObject dataObject = valueObject.getObject("data");
        JieJSONObject stationEstimatesObject = dataObject.getObject("stationEstimates");
        ArrayList<JieJSONObject> edgesArray = stationEstimatesObject.getJSONArrayList("edges");
        if (passList.size() == edgesArray.size()) {
            for (int i = 0; i < passList.size(); i++) {
                JieBusPass passStatus = updatePassStopStatus(passList.get(i), edgesArray.get(i));
                passList.set(i, passStatus);
            }
        }

        return passList;
    }

    /**
     * The checks run in a fixed order and each later one overwrites the earlier: the default text,
     * then a non-empty comeTime, then isSuspended, then a non-operation day, and last the first
     * ETA. For example, a node with isOperationDay false but an etaTime in its first eta still
     * ends with the text from JieBusKaohsiungTableDAO.getStatus.
     */
    private static JieBusPass updatePassStopStatus(JieBusPass pass, JieJSONObject edgeObject) throws Exception {
        JieJSONObject nodeObject = edgeObject.getObject("node");

        pass.stopStatus = "未發車";

        String comeTime = nodeObject.getString("comeTime");
        if (!comeTime.equals("")) {
            pass.stopStatus = comeTime;
        }

        boolean isSuspended = nodeObject.getBoolean("isSuspended");
        if (isSuspended) {
            pass.stopStatus = "末班已過";
        }

        boolean isOperationDay = nodeObject.getBoolean("isOperationDay");
        if (!isOperationDay) {
            pass.stopStatus = "未營運";
        }

        ArrayList<JieJSONObject> etasArray = nodeObject.getJSONArrayList("etas");
        if (etasArray.size() > 0) {
            JieJSONObject firstTimeObject = etasArray.get(0);
            // Only the first eta entry is read, and only if it carries etaTime.
            if (firstTimeObject.contains("etaTime")) {
                int etaTime = firstTimeObject.getInt("etaTime");
                pass.stopStatus = JieBusKaohsiungTableDAO.getStatus(etaTime);
            }
        }

        return pass;
    }

    /**
     * Estimates have no backup source. The caller just gets onFailure, possibly after it already
     * received the bare list.
     */
    private static void getPassListStatusFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得路線動態：" + reason);
        response.onFailure("無法取得路線動態");
    }
}
