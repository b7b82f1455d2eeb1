/*
 * Fetches live estimates for each favorite stop from Taichung's GraphQL service and writes each
 * favorite's stopStatus. Inside a JieLoader's load(), it sends one POST per favorite, pausing 500
 * ms before each. It stops issuing requests once the activity captured at call time is finishing.
 * Each successful reply updates one favorite and then passes the whole list to response.onSuccess,
 * so the caller is called once per reply with partly updated data. Failures reach the caller only
 * for the first favorite.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaichungBackupFavoriteDAO {

    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        // Captured here so load() can check isFinishing before each request.
        currentActivity = JieActivity.currentActivity;
        new JieLoader(favoriteList.size()) {

            @Override
            public void load() {
                for (int i = 0; i < favoriteList.size(); i++) {
                    if (currentActivity.isFinishing()) {
                        return;
                    }
                    // Each request waits first, so n favorites take at least n × 0.5 s to issue;
                    // four favorites take about 2 s.
                    EvsaFenTools.sleepMillis(500);
                    final JieBusFavorite favorite = favoriteList.get(i);
                    // The loop index is copied into a final local so the callback can tell whether
                    // this is the first favorite.
                    final int index = i;
                    String url = "https://citybus.taichung.gov.tw/ebus/graphql";
                    JiePrint.print(url + " (getFavoriteStatus)");
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("content-type", "application/json");
                    // The query text is escaped twice. Java escapes produce the JSON escapes \n,
                    // \t and \" inside the JSON "query" string. favorite.routeId is inserted as
                    // the xno argument without quotes. Of the requested fields, only the
                    // estimateTimes nodes are read.
                    String postData = "" +
                            "{\"query\":\"" +
                            "\\n" +
                            "\\t\\t{\\n" +
                            "\\t\\t\\troute(xno: " + favorite.routeId + ", lang: \\\"zh\\\") {\\n" +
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
                            "\\t\\t\"}";
                    JieHttpClient.postJson(url, headers, postData, new JieResponse() {
                        @Override
                        public void onSuccess(Object object, JiePassObject passObject) {
                            try {
                                updateFavoriteStatus(favorite, object.toString());
                                // The full list goes out after every success, including favorites
                                // whose replies have not arrived yet.
                                response.onSuccess(favoriteList);
                            } catch (Exception e) {
                                // Parse errors and request failures for any favorite after the
                                // first are not reported to the caller.
                                if (index == 0) {
                                    getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String message, JiePassObject passObject) {
                            if (index == 0) {
                                getFavoriteStatusFailure(message, response);
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void complete() {

            }
        };
    }

    /**
     * Walks data.route.estimateTimes.edges to find the node whose goBack equals stopDirection + 1
     * and whose id equals stopId. For example, stopDirection 0 matches goBack 1.
     */
    private static void updateFavoriteStatus(JieBusFavorite favorite, String webData) throws Exception {
        ArrayList<JieJSONObject> jsonArrayList = new JieJSONObject(webData).getObject("data").getObject("route").getObject("estimateTimes").getJSONArrayList("edges");
        for (JieJSONObject jsonObject : jsonArrayList) {
            JieJSONObject nodeJsonObject = jsonObject.getObject("node");
            if (favorite.stopDirection + 1 != nodeJsonObject.getInt("goBack")
                    || !favorite.stopId.equals(nodeJsonObject.getString("id"))) {
                continue;
            }
            // Later checks overwrite earlier ones: comeTime text, then a suspended flag giving
            // "末班已過", then a non-operation day giving "未營運". Last, the first eta's etaTime passes
            // through JieBusTaichungBackupTableDAO.getStatus, and when present it wins over all of
            // these.
            favorite.stopStatus = "未發車";
            // 到站時間
            String status = nodeJsonObject.getString("comeTime");
            if (!status.equals("")) {
                favorite.stopStatus = status;
            }
            boolean isSuspended = nodeJsonObject.getBoolean("isSuspended");
            if (isSuspended) {
                favorite.stopStatus = "末班已過";
            }
            boolean isOperationDay = nodeJsonObject.getBoolean("isOperationDay");
            if (!isOperationDay) {
                favorite.stopStatus = "未營運";
            }
            // 以第一筆預估到站時間為準
            ArrayList<JieJSONObject> etasJsonArrayList = nodeJsonObject.getJSONArrayList("etas");
            if (etasJsonArrayList.size() > 0) {
                JieJSONObject etasJsonObject = etasJsonArrayList.get(0);
                if (etasJsonObject.contains("etaTime")) {
                    int etaTime = etasJsonObject.getInt("etaTime");
                    favorite.stopStatus = JieBusTaichungBackupTableDAO.getStatus(etaTime);
                }
            }
            break;
        }
        // When no node matched, stopStatus is left unchanged. If it still holds "載入中", the stop or
        // direction was not found, so the user is told to remove and re-add the favorite.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus = "路線已更新請移除重加";
        }
    }

    private static void getFavoriteStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }

    /**
     * Static, so each call replaces it, and any loader still running then checks the newer
     * activity.
     */
    private static JieActivity currentActivity;

}
