/*
 * Finds the Kinmen bus stops within a distance of 1.0 of a location by scanning the raw text of
 * the bundled route asset. getNearStopList gets that text from JieBusKinmenRouteDAO.getSourceData,
 * and parseNearStopList splits it into chunks, one per stopId key. Cheap substring tests on
 * rounded coordinates throw out most chunks before any number is parsed. Survivors get an exact
 * distance from JieLocationTools; they are kept when close enough and not already present by name,
 * and the list is then ordered by distance.
 */
package com.evsafen.bus.data.city.kinmen;

import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.Locale;

public class JieBusKinmenStopDAO {

    // ==================================================== getNearStopList

    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        // The data comes from the bundled asset; the callback has only a completion path, so
        // failures here come from parsing.
        JieBusKinmenRouteDAO.getSourceData(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                try {
                    ArrayList<JieBusStop> stopList = parseNearStopList(location, object.toString());
                    response.onSuccess(stopList);
                }
                catch (Exception e) {
                    getNearStopListFailure(e.getLocalizedMessage(), response);
                }
            }
        });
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
    private static ArrayList<JieBusStop> parseNearStopList(JieLocation location, String data) throws Exception {
        ArrayList<JieBusStop> nearStopList = new ArrayList<>();

        // Rounds to two decimals and builds the neighbours ±0.01. For example, lat 24.4567 gives
        // "24.46", "24.47" and "24.45". Reformatting after the addition keeps each neighbour on
        // the same two-decimal grid, and Locale.US forces a dot separator so the strings match the
        // file text.
        final String lat1 = String.format(Locale.US, "%.2f", location.lat);
        final String lat2 = String.format(Locale.US, "%.2f", Double.parseDouble(lat1) + 0.01);
        final String lat3 = String.format(Locale.US, "%.2f", Double.parseDouble(lat1) - 0.01);

        final String lng1 = String.format(Locale.US, "%.2f", location.lng);
        final String lng2 = String.format(Locale.US, "%.2f", Double.parseDouble(lng1) + 0.01);
        final String lng3 = String.format(Locale.US, "%.2f", Double.parseDouble(lng1) - 0.01);

        // Text pre-filter on rounded coordinates before parsing each stop chunk
        String[] stopArray = data.split("\"stopId\":");
        // Each chunk runs from one "stopId": key to the next; the text before the first key forms
        // a chunk too and goes through the same tests.
        for (String stopString : stopArray) {
            // These are substring tests, so "24.46" also hits "24.4612" or any longer number
            // containing those digits. They only narrow the set; the distance check below makes
            // the real decision.
            if (!stopString.contains(lat1) && !stopString.contains(lat2) && !stopString.contains(lat3)) continue;
            if (!stopString.contains(lng1) && !stopString.contains(lng2) && !stopString.contains(lng3)) continue;

            // Latitude is the text after "y": up to the next closing brace, with line breaks
            // removed; longitude is the text after "x": up to the next comma. A chunk laid out
            // differently makes parseDouble throw, which ends the whole call in the failure path.
            double stopLat = Double.parseDouble(JieStringTools.removeAllNextLine(JieStringTools.substringAfterFromTo(stopString, "\"y\":", "}")));
            double stopLng = Double.parseDouble(JieStringTools.substringAfterFromTo(stopString, "\"x\":", ","));
            // A stop is kept when this result is at most 1.0, in whatever unit getDistanceBetween
            // returns.
            double distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, stopLat, stopLng);

            if (distance <= 1.0) {
                // decodeUnicode is applied to the raw name text between "name":" and the next
                // quote; a chunk with an empty name is skipped.
                String stopName = JieStringTools.decodeUnicode(JieStringTools.substringAfterFromTo(stopString, "\"name\":\"", "\""));
                if (stopName.equals("")) continue;
                // Duplicates are removed by name: the first chunk in file order wins, even when a
                // later chunk with the same name is closer.
                if (JieArrayListTools.getObjectByKey("name", stopName, nearStopList) != null) continue;

                JieBusStop stop = new JieBusStop();
                stop.city = "KinmenCounty";
                stop.name = stopName;
                stop.lat = stopLat;
                stop.lng = stopLng;
                stop.distance = distance;
                nearStopList.add(stop);
            }
        }

        // Ordered by the distance field through JieArrayListTools.orderByKeyList; this result is
        // what the caller receives.
        return JieArrayListTools.orderByKeyList("distance", nearStopList);
    }

    private static void getNearStopListFailure(String failureMsg, JieResponse response) {
        JiePrint.print("無法取得站牌資料：" + failureMsg);
        response.onFailure("無法取得站牌資料");
    }
}
