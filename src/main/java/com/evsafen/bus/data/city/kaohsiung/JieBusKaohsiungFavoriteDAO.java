/*
 * Fetches live arrival status for Kaohsiung favorite stops by posting one GraphQL estimate-times
 * query per favorite from a background JieLoader. For each response, the node matching the
 * favorite's direction and stop id sets that favorite's stopStatus in place. After each favorite
 * updates, the whole list goes to response.onSuccess, so callers get repeated callbacks with
 * partly updated lists. Only the first favorite's failure is reported, and
 * getFavoriteStatusFailure then either reports an error in Taiwan or passes the whole list to the
 * backup DAO.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKaohsiungFavoriteDAO {

    /**
     * Taken once per call; the loop stops issuing requests as soon as this activity is finishing.
     */
    private static JieActivity currentActivity;

    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        currentActivity = JieActivity.currentActivity;
        new JieLoader() {
            @Override
            public void load() {
                // isFinishing is checked before each favorite, so leaving the screen stops further
                // requests, while requests already sent still call back.
                for (int i = 0; i < favoriteList.size() && !currentActivity.isFinishing(); i++) {
                    // Pauses before every request, the first included, so four favorites take at
                    // least two seconds to send.
                    EvsaFenTools.sleepMillis(500);
                    final int index = i;
                    final JieBusFavorite favorite = favoriteList.get(i);
                    String url = "https://ibus.tbkc.gov.tw/ibus/graphql";
                    JiePrint.print(url + " favorite.routeId = " + favorite.routeId);
                    HashMap<String, String> header = new HashMap<>();
                    header.put("content-type", "application/json");
                    // routeId is inserted unquoted as a number to match the query's Int! variable;
                    // a non-numeric routeId makes the body invalid JSON.
                    String body = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + favorite.routeId + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    stations {\\n      ...routeStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment routeStationsFragment on RouteStationConnection {\\n  edges {\\n    ivrNo\\n    node {\\n      id\\n      name\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
                    JieHttpClient.postJson(url, header, body, new JieResponse() {
                        @Override
                        public void onSuccess(Object result, JiePassObject passObject) {
                            try {
                                updateFavoriteStatus(favorite, result.toString());
                                // The full list is reported after every single favorite, not once
                                // at the end.
                                response.onSuccess(favoriteList);
                            } catch (Exception e) {
                                // Only the first favorite triggers failure handling, so the
                                // fallback starts at most once per call; a failure for any other
                                // favorite leaves its status unchanged with no report.
                                if (index == 0) {
                                    getFavoriteStatusFailure(e.getLocalizedMessage(), favoriteList, response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String message, JiePassObject passObject) {
                            if (index == 0) {
                                getFavoriteStatusFailure(message, favoriteList, response);
                            }
                        }
                    }, JieBusKaohsiungDAO.timeOut);
                }
            }

            @Override
            public void complete() {

            }
        };
    }

    /**
     * Walks data.route.estimateTimes.edges, and the first edge whose goBack equals stopDirection +
     * 1 and whose id equals stopId decides the status. Later rules override earlier ones: "未發車" by
     * default, comeTime if non-empty, "末班已過" if suspended, "未營運" if not an operation day, and
     * finally the first eta's etaTime via JieBusKaohsiungTableDAO.getStatus. Example: direction 0
     * matches goBack 1; comeTime "08:30", not suspended, an operation day and no etas give
     * "08:30".
     */
    private static void updateFavoriteStatus(JieBusFavorite favorite, String jsonString) throws Exception {
        JieJSONObject json = new JieJSONObject(jsonString);
        json = json.getObject("data").getObject("route").getObject("estimateTimes");
        ArrayList<JieJSONObject> edges = json.getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");
            int goBack = node.getInt("goBack");
            if (favorite.stopDirection + 1 != goBack) {
                continue;
            }
            String id = node.getString("id");
            if (!favorite.stopId.equals(id)) {
                continue;
            }
            favorite.stopStatus = "未發車";
            String comeTime = node.getString("comeTime");
            if (!comeTime.equals("")) {
                favorite.stopStatus = comeTime;
            }
            if (node.getBoolean("isSuspended")) {
                favorite.stopStatus = "末班已過";
            }
            if (!node.getBoolean("isOperationDay")) {
                favorite.stopStatus = "未營運";
            }
            ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
            if (etas.size() > 0) {
                JieJSONObject eta = etas.get(0);
                if (eta.contains("etaTime")) {
                    int etaTime = eta.getInt("etaTime");
                    favorite.stopStatus = JieBusKaohsiungTableDAO.getStatus(etaTime);
                }
            }
            break;
        }
        // Reached with 載入中 only when no edge matched, since a match always overwrites it; the
        // favorite is then marked as needing to be removed and added again.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus = "路線已更新請移除重加";
        }
    }

    /**
     * In Taiwan the caller gets a generic failure; elsewhere the same list goes to the backup
     * favorite DAO with the original callback.
     */
    private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
            response.onFailure("無法取得公車動態");
        } else {
            JiePrint.print("無法取得公車路線，使用備用站。");
            JieBusKaohsiungBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
        }
    }

}
