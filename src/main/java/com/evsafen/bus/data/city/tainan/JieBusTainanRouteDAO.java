/*
 * Loads the list of Tainan bus routes once and keeps it in a static cache for later calls. The
 * asynchronous getRouteList fetches the path list endpoint, parses each entry into a JieBusRoute,
 * stores the result and passes it on. If the request or the parsing fails, the backup route DAO is
 * asked instead, and its list is cached the same way. The synchronous getRouteList only reads the
 * cache, while queryRouteList loads the list first and then filters it through JieBusRouteDAO.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTainanRouteDAO {
    /**
     * Null until a load from the main or backup source succeeds; this class never clears it, so
     * the network is not queried again once it is set.
     */
    private static ArrayList<JieBusRoute> routeList;

    /**
     * Returns the cache without loading anything, so before an asynchronous load completes it
     * prints a notice and returns null.
     */
    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) {
            JiePrint.print("尚未初始化完成");
        }
        return routeList;
    }

    public static void getRouteList(final JieResponse response) {
        // 記憶體緩存
        if (routeList != null) {
            response.onSuccess(routeList);
            return;
        }
        // 網路連線
        String url = "https://2384.tainan.gov.tw/NewTNBusAPI_V2/API/PathListV2.ashx";
        JiePrint.print(url);
        HashMap<String, String> header = new HashMap<>();
        header.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
        JieHttpClient.get(url, header, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                try {
                    // The cache is assigned only after the whole reply parses, so a reply that
                    // throws midway leaves it unset before the backup is tried.
                    routeList = parseRouteList(data.toString());
                    response.onSuccess(routeList);
                } catch (Exception e) {
                    // 公車資料錯誤，使用備用站。
                    getRouteListFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject passObject) {
                getRouteListFailure(errorMessage, response);
            }
        }, 3000);
    }

    // 解析路線列表。
    private static ArrayList<JieBusRoute> parseRouteList(String responseBody) throws Exception {
        // This local list shadows the static field, so the cache changes only through the callers'
        // assignments.
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        JieJSONObject jsonObject = new JieJSONObject(responseBody);
        for (JieJSONObject routeObject : jsonObject.getJSONArrayList()) {
            JieBusRoute route = new JieBusRoute();
            route.city = "Tainan";
            route.id = routeObject.getString("id");
            route.name = routeObject.getString("name");
            // 以出發站（Dept）及終點站（Dest）組成路線描述。
            route.departureStopName = routeObject.getString("Dept");
            route.destinationStopName = routeObject.getString("Dest");
            // For example, Dept "A" and Dest "B" give the description "A-B".
            route.desc = route.departureStopName + "-" + route.destinationStopName;
            String url = "https://busmap.tainan.gov.tw/ebus/pathInfoM.jsp?pathId=" + route.id + "&locale=zh_TW";
            // Stores a JSON object text with a single key, whose value is the route's map,
            // timetable and fare page URL built from the route ID.
            route.info = "{\"路線簡圖/時刻表/票價表\":\"" + url + "\"}";
            routeList.add(route);
        }
        return routeList;
    }

    private static void getRouteListFailure(String errorMessage, final JieResponse response) {
        JiePrint.print("無法取得路線資料：" + errorMessage);
        JiePrint.print("無法取得路線資料，使用備用站。");
        JieBusTainanBackupRouteDAO.getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // The backup result is cached too, so later calls reuse it instead of retrying the
                // main source.
                routeList = (ArrayList<JieBusRoute>) data;
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject passObject) {
                response.onFailure(errorMessage);
            }
        });
    }

    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) data;
                // The whole list is passed to the shared query helper, and this class does no
                // matching of its own.
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject passObject) {
                response.onFailure(errorMessage);
            }
        });
    }
}
