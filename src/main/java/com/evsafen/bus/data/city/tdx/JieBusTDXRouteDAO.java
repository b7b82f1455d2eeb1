/*
 * Keeps, per city, the route list read from a bundled JSON asset, and answers lookups and text
 * queries from that cache. The first asynchronous getRouteList for a city parses the asset in a
 * JieLoader and stores it in routeMap. Later calls, the synchronous getter and queryRouteList all
 * read that cache, so the synchronous getter gives null until an asynchronous load for that city
 * has succeeded.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTDXRouteDAO {
    /**
     * Shared cache keyed by city; an entry is added only after a parse succeeds, so a failed load
     * is attempted again on the next call.
     */
    private static final HashMap<String, ArrayList<JieBusRoute>> routeMap = new HashMap<>();

    /**
     * Never loads anything itself; returns null and logs when the city is not cached yet.
     */
    public static ArrayList<JieBusRoute> getRouteList(String city) {
        if (routeMap.containsKey(city)) {
            return routeMap.get(city);
        }
        else {
            JiePrint.print("尚未初始化完成");
            return null;
        }
    }

    public static void getRouteList(final String city, final JieResponse response) {
        if (routeMap.containsKey(city)) {
            response.onSuccess(routeMap.get(city));
        }
        else {
            new JieLoader() {
                private ArrayList<JieBusRoute> routeList = null;
                private String error = null;
                @Override
                public void load() {
                    try {
                        // The asset path repeats the city, e.g. city Taipei reads
                        // Taipei/BusRouteTaipei.json.
                        String fileName = city + "/BusRoute" + city + ".json";
                        String json = JieIOTools.readAssets(fileName);
                        routeList = parseRouteList(city, json);
                        routeMap.put(city, routeList);
                    } catch (Exception e) {
                        // On any read or parse error routeList stays null, and complete reports
                        // this message as the failure.
                        error = e.getLocalizedMessage();
                    }
                }

                @Override
                public void complete() {
                    // complete decides success only by whether load set routeList.
                    if (routeList != null) response.onSuccess(routeList);
                    else getRouteListFailure(error, response);
                }
            };
        }
    }

    private static ArrayList<JieBusRoute> parseRouteList(String city, String result) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();

        JieJSONObject jo = new JieJSONObject(result);
        ArrayList<JieJSONObject> joa = jo.getJSONArrayList();
        for (JieJSONObject obj : joa) {
            JieBusRoute route = parseRoute(city, obj);
            routeList.add(route);
        }

        return routeList;
    }

    private static JieBusRoute parseRoute(String city, JieJSONObject jo) throws Exception {
        JieBusRoute route = new JieBusRoute();

        route.city = city;
        route.id = jo.getString("RouteID");
        route.name = jo.getObject("RouteName").getString("Zh_tw");
        route.departureStopName = jo.getString("DepartureStopNameZh");
        route.destinationStopName = jo.getString("DestinationStopNameZh");
        // An empty departure name leaves only the destination as the description; otherwise e.g.
        // departure A and destination B give A-B.
        if (route.departureStopName.equals("")) {
            route.desc = route.destinationStopName;
        }
        else {
            route.desc = route.departureStopName + "-" + route.destinationStopName;
        }

        if (jo.contains("RouteMapImageUrl")) {
            String routeMapImageUrl = jo.getString("RouteMapImageUrl");
            JiePrint.print(routeMapImageUrl);
            // info becomes a one-entry JSON object string keyed 路線簡圖/時刻表 (route map/timetable)
            // whose value is the image URL; routes without the field leave info untouched.
            route.info = "{\"路線簡圖/時刻表\":\"" + routeMapImageUrl + "\"}";
        }

        return route;
    }

    private static void getRouteListFailure(String msg, JieResponse response) {
        JiePrint.print("無法載入路線資料：" + msg);
        response.onFailure("無法載入路線資料");
    }

    /**
     * Loads or reuses the city's full list, then filters it with JieBusRouteDAO.queryRouteList;
     * load failures pass through with their message unchanged.
     */
    public static void queryRouteList(String city, String query, JieResponse response) {
        getRouteList(city, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                ArrayList<JieBusRoute> allRouteList = (ArrayList<JieBusRoute>) obj;
                ArrayList<JieBusRoute> routeList = JieBusRouteDAO.queryRouteList(query, allRouteList);
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                response.onFailure(msg);
            }
        });
    }
}
