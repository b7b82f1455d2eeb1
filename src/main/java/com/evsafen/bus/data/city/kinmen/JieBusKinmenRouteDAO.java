/*
 * Loads Kinmen routes from a JSON asset bundled with the app and keeps both the raw text and the
 * parsed list in static fields. getSourceData reads the asset once through a JieLoader and hands
 * the text to callbacks; the pass and stop DAOs reuse it. getRouteList parses the asset's "new"
 * array into routes and tidies each name and destination with fixRouteNameAndDesc. queryRouteList
 * filters the loaded list through JieBusRouteDAO.queryRouteList.
 */
package com.evsafen.bus.data.city.kinmen;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusKinmenRouteDAO {

    /**
     * Raw asset text, shared with the pass and stop DAOs; once set, it is reused and never
     * reloaded.
     */
    private static String sourceData;
    /**
     * Parsed routes; null until the callback form of getRouteList has succeeded once.
     */
    private static ArrayList<JieBusRoute> routeList;

    public static ArrayList<JieBusRoute> getRouteList() {
        // Synchronous accessor: before loading completes it only logs and returns null, so callers
        // must handle null or use the callback form.
        if (routeList == null) JiePrint.print("尚未初始化完成");

        return routeList;
    }

    // ==================================================== getRouteList

    public static void getRouteList(final JieResponse response) {
        if (routeList != null) {
            response.onSuccess(routeList);
            return;
        }

        getSourceData(new JieCallback() {
            @Override
            public void onComplete(final Object object, final JiePassObject passObject) {
                try {
                    // Assigned only after the whole parse succeeds; on an exception the field
                    // stays null, so the next call parses again.
                    routeList = parseRouteList(object.toString());
                    response.onSuccess(routeList);
                }
                catch (Exception e) {
                    getRouteListFailure(e.getLocalizedMessage(), response);
                }
            }
        });
    }

    public static void getSourceData(final JieCallback callback) {
        if (sourceData != null) {
            callback.onComplete(sourceData);
            return;
        }

        // load reads the asset into sourceData, and complete then passes that same text to the
        // callback.
        new JieLoader() {
            @Override
            public void load() {
                sourceData = JieIOTools.readAssets("KinmenCounty/BusRouteKinmenCounty.json");
            }

            @Override
            public void complete() {
                callback.onComplete(sourceData);
            }
        };
    }

    /**
     * {
     *       "updateTime": "201811",
     *       "new": [
     *          {
     *               "departure": "故宮北院",
     *               "routeEName": "\"五鶴專車\" (經故宮北院)",
     *               "intervalAvg_zh_TW": "",
     *               "authorityName": "",
     *               "intervalPeak_en_US": "",
     *               "authorityID": "",
     *               "destination": "西園五鶴專車(經故宮北院)",
     *               "intervalOff": "",
     *               "returnService": "",
     *               "descriptLangDefault": "zh_TW",
     *               "ticketPeak": "",
     *               "intervalPeak_ja_JP": "",
     *               "serviceType": "3",
     *               "name": "\"五鶴專車\"",
     *               "descriptLang": "",
     *               "realData": "Y",
     *               "serviceProvider": "復興巴士",
     *               "backStop": "[{\"y\":\"24.3901615450942\",\"name\":\"烈嶼國中\",\"x\":\"118.306372164189\"},{\"y\":\"24.4100321888979\",\"name\":\"三山\",\"x\":\"118.297768034747\"},{\"y\":\"24.4203673921665\",\"name\":\"博愛國小\",\"x\":\"118.290545862317\"},{\"y\":\"24.4242253581853\",\"name\":\"陽翟\",\"x\":\"118.285083620514\"},{\"y\":\"24.4206632762537\",\"name\":\"西園\",\"x\":\"118.280885512623\"},{\"y\":\"24.428303384199\",\"name\":\"故宮博物院南口\",\"x\":\"118.280282806699\"},{\"y\":\"24.4286105826577\",\"name\":\"故宮北院\",\"x\":\"118.279117531739\"}]",
     *               "sourceWebName": "復興巴士",
     *               "ticketNormal_zh_TW": "零售票價:路線票價40元，羽絨服務區1、2(前線)20元",
     *               "routeID": "KIS1800",
     *               "descript": "零售票價:路線票價40元，羽絨服務區1、2(前線)20元",
     *               "sourceWebLink": "http:\\/\\/163.29.110.218\\/p3-\\/",
     *               "intervalPeak": "",
     *               "intervalOff_en_US": "",
     *               "intervalAvg_en_US": "",
     *               "ticketPeak_ja_JP": "",
     *               "routeName": "\"五鶴專車\" (經故宮北院)",
     *               "ticketNormal": "零售票價:路線票價40元，羽絨服務區1、2(前線)20元",
     *               "routeType": "",
     *               "intervalOff_ja_JP": "",
     *               "auditDate": "",
     *               "intervalAvg_ja_JP": "",
     *               "goStops": "[{\"y\":\"24.4286105826577\",\"name\":\"故宮北院\",\"x\":\"118.279117531739\"},{\"y\":\"24.428303384199\",\"name\":\"故宮博物院南口\",\"x\":\"118.280282806699\"},{\"y\":\"24.4206632762537\",\"name\":\"西園\",\"x\":\"118.280885512623\"},{\"y\":\"24.4203673921665\",\"name\":\"博愛國小\",\"x\":\"118.290545862317\"},{\"y\":\"24.4100321888979\",\"name\":\"三山\",\"x\":\"118.297768034747\"},{\"y\":\"24.3901615450942\",\"name\":\"烈嶼國中\",\"x\":\"118.306372164189\"}]",
     *               "destinationStop": "西園五鶴專車(經故宮北院)",
     *               "returnService_zh_TW": "",
     *               "intervalOff_zh_TW": "",
     *               "ticketPeak_zh_TW": ""
     *          },
     *          {
     *               ...
     *          }
     *      ]
     *  }
     */
    private static ArrayList<JieBusRoute> parseRouteList(String data) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();

        JieJSONObject json = new JieJSONObject(data);
        for (JieJSONObject busObject : json.getJSONArrayList("new")) {
            JieBusRoute route = new JieBusRoute();
            route.city = "KinmenCounty";
            // Only id, name and destination are taken from each entry; the other fields, such as
            // the stop lists, are used only through the raw text in the other DAOs.
            route.id = busObject.getString("routeId");
            route.name = busObject.getString("name");
            route.destinationStopName = busObject.getString("destination");
            // Every route gets the same fixed info JSON, which maps two labels to web pages.
            route.info = "{\"時刻表\":\"https://bus.kinmen.gov.tw/?p=242\",\"票價表\":\"https://bus.kinmen.gov.tw/?p=250\"}";

            route = fixRouteNameAndDesc(route);
            routeList.add(route);
        }
        return routeList;
    }

    private static JieBusRoute fixRouteNameAndDesc(JieBusRoute route) {
        final String name = route.name;
        // The name is cut at 往 with JieStringTools.substringTo; the local name keeps the original
        // text for the checks further down.
        if (name.contains("往")) {
            route.name = JieStringTools.substringTo(name, "往");
        } else {
            route.name = name;
        }

        // Turns round brackets into square ones; the second replace changes every ")" in the
        // string. For example, 西園五鶴專車(經故宮北院) becomes 西園五鶴專車[經故宮北院].
        if (route.destinationStopName.contains("(經")) route.destinationStopName = route.destinationStopName.replace("(經", "[經").replace(")", "]");
        if (route.destinationStopName.contains("(先經")) route.destinationStopName = route.destinationStopName.replace("(先經", "[先經").replace(")", "]");
        if (route.destinationStopName.contains("(幹線公車)")) route.destinationStopName = route.destinationStopName.replace("(幹線公車)", "[幹線公車]");

        // For a non-empty destination, desc is 往 plus that text, e.g. 往西園五鶴專車[經故宮北院].
        if (!route.destinationStopName.equals("")) {
            route.desc = "往" + route.destinationStopName;

        } else if (name.contains("台灣好行") && name.contains("線")) {
            // Reached only when the destination is empty and the original name contains both
            // markers. Dashes are removed first; the name becomes the text up to and including 線,
            // the destination becomes the rest with square brackets, and desc takes it without a 往
            // prefix.
            String nameWithoutDash = name.replace("-", "");
            route.name = JieStringTools.substringIncludeTo(nameWithoutDash, "線");
            route.destinationStopName = JieStringTools.substringAfterFrom(nameWithoutDash, "線");
            route.destinationStopName = route.destinationStopName.replace("(", "[");
            route.destinationStopName = route.destinationStopName.replace(")", "]");
            route.desc = route.destinationStopName;

        } else {
            // Any other route keeps an empty destination, gets no desc here, and is only logged.
            JiePrint.print("未處理路線 = " + route.name);
        }

        return route;
    }

    public static void getRouteListFailure(String failureMsg, JieResponse response) {
        JiePrint.print("無法載入路線資料：" + failureMsg);
        response.onFailure("無法載入路線資料");
    }

    // ==================================================== queryRouteList

    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                // The cast holds because getRouteList hands onSuccess only the routeList field,
                // which is an ArrayList<JieBusRoute>.
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) object;
                routeList = JieBusRouteDAO.queryRouteList(query, routeList);
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                // A load failure is passed on with the message getRouteListFailure already
                // produced.
                response.onFailure(failureMsg);
            }
        });
    }
}
