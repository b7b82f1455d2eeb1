/*
 * Searches Taipei bus routes by name, either locally from the previous result or through the e-bus
 * query endpoint, which returns an HTML list. queryRouteList and the backup paths store each
 * server result and its query in static fields, which allow a later, longer query to be answered
 * without a request. Errors whose message contains "500" are retried up to twice after a delay.
 * Other failures raise the backup counter and repeat the query on the backup route DAO.
 * getRouteList returns an empty list.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaipeiRouteDAO {
    /**
     * The last list fetched and the query that produced it; a local search reads these but never
     * overwrites them.
     */
    private static ArrayList<JieBusRoute> tmpQueryRouteList = new ArrayList<JieBusRoute>();
    private static String tmpQuery = "";
    private static int queryRouteListRetryCount = 0;

    /**
     * Always succeeds with an empty list; no request is made.
     */
    public static void getRouteList(JieResponse response) {
        response.onSuccess(new ArrayList<JieBusRoute>());
    }

    public static void queryRouteList(final String query, final JieResponse response) {
        if (!JieBusTaipeiDAO.isBackupMode()) {
            if (query != null && !query.equals("")) {
                // Local search needs a non-empty cache, a query longer than one character whose
                // characters after the first are all numeric, and a query that extends the cached
                // one; e.g. cached "R2" and new "R25" gives "25", which is numeric, so the cached
                // routes are searched on the name key.
                if (query.length() > 1 && JieObjectTools.isNumeric(query.substring(1)) && tmpQueryRouteList.size() > 0 && query.startsWith(tmpQuery)) {
                    JiePrint.print("使用tmpQueryRouteList查詢");
                    ArrayList<JieBusRoute> resultArray = JieArrayListTools.searchObjectArrayListByKey("name", query, tmpQueryRouteList);
                    response.onSuccess(resultArray);
                } else {
                    String url = "https://ebus.gov.taipei/Query/QBusRoute";
                    JiePrint.print(url + " query = " + query);
                    JieBusTaipeiPostClient postClient = new JieBusTaipeiPostClient(url);
                    HashMap<String, String> postData = new HashMap<String, String>();
                    postData.put("QueryModel.QueryString", query);
                    postClient.start(postData, new JieResponse() {
                        @Override
                        public void onSuccess(Object data, JiePassObject _passObject) {
                            try {
                                ArrayList<JieBusRoute> resultArray = parseRouteList(data.toString());
                                // The cache is replaced only after parsing succeeds.
                                tmpQueryRouteList = resultArray;
                                tmpQuery = query;
                                response.onSuccess(resultArray);
                                queryRouteListRetryCount = 0;
                            } catch (Exception ex) {
                                // A parse error falls back to the backup source without retrying.
                                queryRouteListFailure(ex.getLocalizedMessage(), query, response);
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage, JiePassObject _passObject) {
                            queryRouteListRetry(errorMessage, query, response);
                        }
                    });
                }
            } else {
                // A null or empty query succeeds with an empty list and leaves the cache
                // unchanged.
                response.onSuccess(new ArrayList<JieBusRoute>());
            }
        } else {
            // Backup results also fill the cache, so later narrowing queries can be answered
            // locally in either mode.
            JieBusTaipeiBackupRouteDAO.queryRouteList(query, new JieResponse() {
                @Override
                public void onSuccess(Object data, JiePassObject _passObject) {
                    ArrayList<JieBusRoute> routes = (ArrayList<JieBusRoute>) data;
                    tmpQueryRouteList = routes;
                    tmpQuery = query;
                    response.onSuccess(routes);
                }

                @Override
                public void onFailure(String errorMessage, JiePassObject _passObject) {
                    response.onFailure(errorMessage);
                }
            });
        }
    }
    /**
     * The HTML is split on "</li>", and only pieces containing "routeid=" become routes; without
     * any "</li>" the result is empty.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String data) throws Exception {
        ArrayList<JieBusRoute> array = new ArrayList<JieBusRoute>();
        if (data.contains("</li>")) {
            String[] routeItems = data.split("</li>");
            for (String routeItem : routeItems) {
                if (routeItem.contains("routeid=")) {
                    JieBusRoute route = new JieBusRoute();
                    route.city = "Taipei";
                    // the route id sits between "routeid=" and the next class attribute
                    route.id = JieStringTools.substringAfterFromTo(routeItem, "routeid=", "class").replace(" ", "");
                    // the name may carry trailing markup, which is cut off at the first tag
                    route.name = JieStringTools.substringAfterFromTo(routeItem, "<p class=\"auto-list-findroute-bus\">", "</p>").replace(" ", "");
                    if (route.name.contains("<")) {
                        route.name = JieStringTools.substringTo(route.name, "<");
                    }
                    // Spaces are removed from id, name and description alike.
                    route.desc = JieStringTools.substringAfterFromTo(routeItem, "<p class=\"auto-list-findroute-place\">", "</p>").replace(" ", "");
                    array.add(route);
                }
            }
        }
        return array;
    }
    private static void queryRouteListRetry(String errorMessage, final String query, final JieResponse response) {
        // Retries re-enter queryRouteList, which checks backup mode and the cache again before
        // making another request.
        if (errorMessage.contains("500") && queryRouteListRetryCount < 2) {
            queryRouteListRetryCount++;
            JiePrint.print("錯誤500，嘗試重新連線..." + queryRouteListRetryCount);
            JieDelayCall.delay(1, new JieCallback() {
                @Override
                public void onComplete(Object _data, JiePassObject _passObject) {
                    JieBusTaipeiRouteDAO.queryRouteList(query, response);
                }
            });
        } else {
            queryRouteListRetryCount = 0;
            queryRouteListFailure(errorMessage, query, response);
        }
    }
    /**
     * A failure from the backup source reaches the caller unchanged through onFailure.
     */
    private static void queryRouteListFailure(String errorMessage, String query, final JieResponse response) {
        JiePrint.print("無法取得路線資料：" + errorMessage);

        JieBusTaipeiDAO.backupModeCount++;
        JiePrint.print("使用備用站 (backupModeCount = " + JieBusTaipeiDAO.backupModeCount + ")");
        JieBusTaipeiBackupRouteDAO.queryRouteList(query, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject _passObject) {
                ArrayList<JieBusRoute> routes = (ArrayList<JieBusRoute>) data;
                tmpQueryRouteList = routes;
                tmpQuery = query;
                response.onSuccess(routes);
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject _passObject) {
                response.onFailure(errorMessage);
            }
        });
    }
}
