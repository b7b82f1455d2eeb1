/*
 * Fetches the Keelung route list once and keeps it in a static field, which later calls reuse.
 * Each JSON entry becomes a route whose name, description and info links depend on its typeid. KL
 * entries link to the city's route page, 70 entries get intercity timetable, fare and schematic
 * links, and 10 entries get a Taipei map link whose nid is built from the name. queryRouteList
 * makes sure the list is loaded and then filters it through the shared route query.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungRouteDAO {

    /**
     * Null until the first successful load and never reset afterwards. Calls made before a load
     * finishes each start their own request.
     */
    private static ArrayList<JieBusRoute> routeList;

    /**
     * Synchronous read. Before loading finishes it only logs and returns null.
     */
    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) {
            JiePrint.print("尚未初始化完成");
        }
        return routeList;
    }

    public static void getRouteList(final JieResponse response) {
        if (routeList != null) {
            response.onSuccess(routeList);
            return;
        }
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_ParamInfo.jsp?paramType=GetPathList&TypeId=KL%2C70%2C10&Lang=cht&prj=kl";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {

            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    routeList = parseRouteList(object.toString());
                    response.onSuccess(routeList);
                } catch (Exception e) {
                    getRouteListFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getRouteListFailure(error, response);
            }

        }, 3000);
    }

    private static ArrayList<JieBusRoute> parseRouteList(String jsonString) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        // The response root is read as a JSON array of route objects.
        ArrayList<JieJSONObject> jsonArray = jsonObject.getJSONArrayList();
        for (JieJSONObject data : jsonArray) {
            JieBusRoute route = new JieBusRoute();
            route.city = "Keelung";
            route.id = data.getString("id");
            route.departureStopName = data.getString("Dept");
            route.destinationStopName = data.getString("Dest");
            String typeId = data.getString("typeid");
            if (typeId.equals("KL")) {
                if (data.contains("alias")) {
                    route.name = data.getString("alias");
                }
                // Splits at spaces, keeping the first part as the name and the second as the
                // description; further parts are dropped. For example, "101 East" gives name "101"
                // and desc "East".
                if (route.name.contains(" ")) {
                    String[] nameParts = route.name.split(" ");
                    route.name = nameParts[0];
                    route.desc = nameParts[1];
                }
                String schematicUrl = "https://www.klcba.gov.tw/bus_route.aspx?no=4&busno=" + route.name;
                // info is a JSON object string mapping a display label to a URL. The name is
                // concatenated into it without escaping.
                route.info = "{\"路線簡圖/時刻表\":\"" + schematicUrl + "\"}";
            } else if (typeId.equals("70")) {
                route.name = data.getString("RouteId");
                // A 6-character RouteId is cut to 5 characters, then to 4 if its fifth character
                // is '0'. For example, "123456" becomes "12345", and "123401" becomes "12340" and
                // then "1234".
                if (route.name.length() == 6) {
                    route.name = route.name.substring(0, 5);
                    if (route.name.lastIndexOf("0") == 4) {
                        route.name = route.name.substring(0, 4);
                    }
                }
                route.desc = data.getString("name");
                // The link id is capped at 4 characters and gets "01" appended for the fare query.
                // For example, "12345" gives routeId "1234" and routeData "123401".
                String routeId = route.name;
                if (routeId.length() > 4) {
                    routeId = routeId.substring(0, 4);
                }
                String routeData = routeId + "01";
                String routeDate = JieDateTools.getTodayString("yyyy/MM/dd");
                String timeTableUrl = "https://web.taiwanbus.tw/eBUS/subsystem/TimeTable/TimeTableAPIByWeek.aspx?RouteId=" + routeId + "&SearchDate=" + routeDate;
                String ticketUrl = "https://web.taiwanbus.tw/eBUS/subsystem/ticket/TMSQuery.aspx?routedata=" + routeData + "&app=true";
                String schematicUrl = "https://web.taiwanbus.tw/MISUploadData/Schematic/file/" + routeId + ".jpg";
                route.info = "{\"路線簡圖\":\"" + schematicUrl + "\",\"時刻表\":\"" + timeTableUrl + "\",\"票價表\":\"" + ticketUrl + "\"}";
            } else if (typeId.equals("10")) {
                route.name = data.getString("name");
                route.desc = route.departureStopName + " - " + route.destinationStopName;
                // Build the Taipei route nid from the route name
                String nid = "";
                // Assumes a non-empty name. An empty name makes substring throw, which fails the
                // whole list through getRouteListFailure.
                String firstChar = route.name.substring(0, 1);
                if (JieObjectTools.isNumeric(firstChar)) {
                    // A fully numeric name is used whole; otherwise its first 3 characters are
                    // used. Names of length 4 ending in "區", except "788區", get suffix "20". For
                    // example, "1070" gives "04000107000" and "808區" gives "0400080820".
                    String routeNumber = route.name;
                    if (!JieObjectTools.isNumeric(route.name)) {
                        routeNumber = route.name.substring(0, 3);
                    }
                    String suffix = "00";
                    if (route.name.lastIndexOf("區") == route.name.length() - 1 && route.name.length() == 4 && !route.name.equals("788區")) {
                        suffix = "20";
                    }
                    nid = "04000" + routeNumber + suffix;
                } else if (firstChar.equals("F")) {
                    // Every "F" is replaced, not just the first. For example, "F901" becomes
                    // "04540901", then "0454090100".
                    String routeNumber = route.name.replace("F", "04540");
                    String suffix = "00";
                    nid = routeNumber + suffix;
                } else if (route.name.equals("萬里-內湖科技園區")) {
                    nid = "0463005500";
                } else {
                    // For unhandled names nid stays empty, so the link ends in "nid=".
                    JiePrint.print("未處理路線 = " + route.name);
                }
                String schematicUrl = "https://ebus.gov.taipei/MapOverview?nid=" + nid;
                route.info = "{\"路線簡圖/時刻表\":\"" + schematicUrl + "\"}";
            }
            // Every entry is added, including those whose typeid matches no branch; those keep
            // only id and end names.
            routeList.add(route);
        }
        return routeList;
    }

    public static void getRouteListFailure(String error, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + error);
        response.onFailure("無法取得路線資料");
    }

    /**
     * Reuses the cached list when present, so a query triggers at most one load. Load failures are
     * passed through unchanged.
     */
    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {

            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                @SuppressWarnings("unchecked")
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) object;
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                response.onFailure(error);
            }

        });
    }

}
