/*
 * Loads Kaohsiung's route list from the city's GraphQL endpoint once and keeps it in a static
 * cache shared by every caller. getRouteList(response) answers from the cache when present;
 * otherwise it posts a routes query and builds JieBusRoute objects with departure and destination
 * names taken from each description. It then stores and delivers them and posts a second query to
 * a separate timetable endpoint, which adds timetable links to each route's info. Callers can
 * therefore receive onSuccess twice with the same list. Outside Taiwan, a failed load switches to
 * a backup source whose result is cached the same way.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKaohsiungRouteDAO {

    /**
     * Null until a load succeeds. It is set from the main service or from the backup and never
     * cleared here, so once filled, later calls never refetch.
     */
    private static ArrayList<JieBusRoute> routeList;

    /**
     * Synchronous accessor for code that runs after loading; before that it logs a notice and
     * returns null.
     */
    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) {
            JiePrint.print("尚未初始化完成");
        }

        return routeList;
    }

    /**
     * A cached list skips both requests, so timetable links are merged only on the first
     * successful main load.
     */
    public static void getRouteList(JieResponse response) {
        if (routeList != null) {
            response.onSuccess(routeList);
            return;
        }

        String targetUrl = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(targetUrl);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");

        String content = "" +
                "{" +
                "\"operationName\":\"QUERY_SIDE_ROUTES\"," +
                "\"variables\":{" +
                "\"lang\":\"zh\"" +
                "}," +
                "\"query\":\"query QUERY_SIDE_ROUTES($lang: String!) {\\n  routeBranchs(lang: $lang) {\\n    edges {\\n      node {\\n        id\\n        name\\n        master\\n        branchs\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  routes(lang: $lang) {\\n    edges {\\n      node {\\n        id\\n        gxCode\\n        seq\\n        name\\n        description\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\"" +
                "}";

        JieHttpClient.postJson(targetUrl, headers, content, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    // The cache is set before delivery. The timetable request then mutates these
                    // same route objects, so the list already delivered also gains the links.
                    routeList = parseRouteList(value.toString());
                    response.onSuccess(routeList);
                    getRouteListTimeTableUrl(routeList, response);
                } catch (Exception e) {
                    getRouteListFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getRouteListFailure(reason, response);
            }
        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * The query also asks for routeBranchs, but only data.routes.edges is read. Each route's info
     * starts as a one-entry JSON object whose fixed label points to the route's road-map page.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String valueJSON) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();

        JieJSONObject valueObject = new JieJSONObject(valueJSON);
        JieJSONObject dataObject = valueObject.getObject("data");
        JieJSONObject routesObject = dataObject.getObject("routes");
        ArrayList<JieJSONObject> edgesArray = routesObject.getJSONArrayList("edges");
        for (JieJSONObject edgeObject : edgesArray) {
            JieJSONObject nodeObject = edgeObject.getObject("node");
            JieBusRoute route = new JieBusRoute();
            route.city = "Kaohsiung";
            route.id = nodeObject.getString("id");
            route.name = nodeObject.getString("name");
            route.desc = nodeObject.getString("description");

            String urlString = "https://ibus.tbkc.gov.tw/ibus/road-map/" + route.id;
            // parseRouteListTimeTableUrl later rewrites this single-key shape by text replacement,
            // so changing the shape here breaks that step.
            route.info = "{\"路線簡圖/時刻表\":\"" + urlString + "\"}";

            route = getRouteDepartureAndDestinationStopName(route);
            routeList.add(route);
        }

        return routeList;
    }

    /**
     * Normalizes the description first: spaces are removed, and several dash and arrow characters
     * become "-" so a single split handles them all. With no "-" left, both stop names stay unset.
     * Java's split drops trailing empty parts, so "A-B-" gives departure A and destination B.
     */
    private static JieBusRoute getRouteDepartureAndDestinationStopName(JieBusRoute route) {
        route.desc = route.desc.replace(" ", "");
        route.desc = route.desc.replace("－", "-");
        route.desc = route.desc.replace("—", "-");
        route.desc = route.desc.replace("─", "-");
        route.desc = route.desc.replace("–", "-");
        route.desc = route.desc.replace("→", "-");

        // First and last segments of the description are the departure and destination stops
        if (route.desc.contains("-")) {
            String[] routeDescArray = route.desc.split("-");
            route.destinationStopName = removeRouteDescTags(routeDescArray[routeDescArray.length - 1]);
            route.departureStopName = removeRouteDescTags(routeDescArray[0]);
        }

        return route;
    }

    /**
     * Each kind of opening bracket, ASCII and full-width, is cut with JieStringTools.substringTo.
     * After that, only ASCII ")" and "]" are removed. These are left over when the "-" split falls
     * inside brackets: for example, "A(B-C)" gives a last segment "C)", which becomes "C".
     */
    private static String removeRouteDescTags(String stopName) {
        if (stopName.contains("(")) {
            stopName = JieStringTools.substringTo(stopName, "(");
        }

        if (stopName.contains("（")) {
            stopName = JieStringTools.substringTo(stopName, "（");
        }

        if (stopName.contains("[")) {
            stopName = JieStringTools.substringTo(stopName, "[");
        }

        if (stopName.contains("［")) {
            stopName = JieStringTools.substringTo(stopName, "［");
        }

        stopName = stopName.replace(")", "");
        stopName = stopName.replace("]", "");

        return stopName;
    }

    /**
     * In Taiwan the failure is passed on. Elsewhere the backup route list is fetched, cached in
     * routeList and delivered, with no timetable merge.
     */
    public static void getRouteListFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + reason);
        if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
            response.onFailure("無法取得路線資料");
        } else {
            JiePrint.print("無法取得路線資料，使用備用站。");
            JieBusKaohsiungBackupRouteDAO.getRouteList(new JieResponse() {
                @Override
                public void onSuccess(Object value, JiePassObject passObject) {
                    routeList = (ArrayList<JieBusRoute>)value;
                    response.onSuccess(routeList);
                }

                @Override
                public void onFailure(String reason, JiePassObject passObject) {
                    response.onFailure(reason);
                }
            });
        }
    }

    /**
     * Loads or reuses the cache through getRouteList, then filters with
     * JieBusRouteDAO.queryRouteList. Because getRouteList can answer twice, the filter can also
     * run and deliver twice.
     */
    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>)value;
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                response.onFailure(reason);
            }
        });
    }

    /**
     * Posts to a different endpoint and omits the timeout argument the other requests pass. On
     * failure it only logs: the caller already has the route list without timetable links, so no
     * onFailure is sent.
     */
    private static void getRouteListTimeTableUrl(final ArrayList<JieBusRoute> routeList, final JieResponse response) {
        String targetUrl = "https://ibus.tbkc.gov.tw/ibus/strapi/graphql";
        JiePrint.print(targetUrl);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");

        String content = "" +
                "{" +
                "\"operationName\":\"QUERY_STOP_TIME_TABLE\"," +
                "\"variables\":{" +
                "}," +
                "\"query\":\"query QUERY_STOP_TIME_TABLE {\\n  stopTimeTables {\\n    routeId\\n    url\\n    __typename\\n  }\\n}\\n\"" +
                "}";

        JieHttpClient.postJson(targetUrl, headers, content, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    ArrayList<JieBusRoute> resultList = parseRouteListTimeTableUrl(value.toString(), routeList);
                    response.onSuccess(resultList);
                } catch (Exception e) {
                    getRouteListTimeTableUrlFailure(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getRouteListTimeTableUrlFailure(reason);
            }
        });
    }

    private static ArrayList<JieBusRoute> parseRouteListTimeTableUrl(String valueJSON, ArrayList<JieBusRoute> routeList) throws Exception {
        JieJSONObject valueObject = new JieJSONObject(valueJSON);
        JieJSONObject dataObject = valueObject.getObject("data");
        ArrayList<JieJSONObject> stopTimeTablesArray = dataObject.getJSONArrayList("stopTimeTables");

        // Each route uses the first stopTimeTables entry with a matching routeId; routes without
        // one keep their original info.
        for (JieBusRoute route: routeList) {
            for (JieJSONObject tableObject: stopTimeTablesArray) {
                String routeId = tableObject.getString("routeId");
                if (route.id.equals(routeId)) {
                    String urlString = tableObject.getString("url");

                    String oldInfoString = route.info;
                    // Renames the original key and inserts a second entry before the closing
                    // brace, e.g. {"label":"mapUrl"} becomes {"mapLabel":"mapUrl",
                    // "tableLabel":"tableUrl"}. Every "}" is replaced, so this relies on info
                    // holding exactly one, as parseRouteList builds it.
                    String newInfoString = oldInfoString.replace("路線簡圖/時刻表", "路線簡圖");
                    newInfoString = newInfoString.replace("}", ", \"時刻表\":\"" + urlString + "\"}");
                    route.info = newInfoString;
                    break;
                }
            }
        }

        return routeList;
    }

    private static void getRouteListTimeTableUrlFailure(String reason) {
        JiePrint.print("無法取得路線時刻表：" + reason);
    }
}
