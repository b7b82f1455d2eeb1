/*
 * Finds bus stops near a location by scanning a city's raw stop source text rather than parsing it
 * as JSON. getNearStopList switches to the UI thread, fetches the text through
 * JieBusTDXTableDAO.getStopSourceData and hands it to parseNearStopList. That method keeps stops
 * within distance 1 of the location, one per name, ordered by distance, and the list goes to
 * response.onSuccess.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieUIActivity;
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

public class JieBusTDXStopDAO {
    /**
     * Filters on a coarse grid first: each coordinate is rounded to two decimals and its two
     * neighbours are formed, e.g. latitude 25.0478 gives 25.05, 25.06 and 25.04. Only chunks
     * containing one of the three latitude strings and one of the three longitude strings are
     * examined further. Locale.US keeps the decimal separator a dot so these strings can match the
     * JSON text.
     */
    private static ArrayList<JieBusStop> parseNearStopList(String city, JieLocation location, String result) throws Exception {
        ArrayList<JieBusStop> stopList = new ArrayList<>();

        Locale locale = Locale.US;
        String latMain = String.format(locale, "%.2f", location.lat);
        String latP = String.format(locale, "%.2f", Double.parseDouble(latMain) + 0.01);
        String latN = String.format(locale, "%.2f", Double.parseDouble(latMain) - 0.01);

        String lngMain = String.format(locale, "%.2f", location.lng);
        String lngP = String.format(locale, "%.2f", Double.parseDouble(lngMain) + 0.01);
        String lngN = String.format(locale, "%.2f", Double.parseDouble(lngMain) - 0.01);

        // Splitting on the StopID key makes each chunk start with one stop's id value and run up
        // to the next stop.
        String[] stopDataArray = result.split("\"StopID\":");
        for (String stopData : stopDataArray) {
            if (
                    (stopData.contains(latMain) || stopData.contains(latP) || stopData.contains(latN)) &&
                    (stopData.contains(lngMain) || stopData.contains(lngP) || stopData.contains(lngN))
            ) {
                JiePrint.print(stopData);

                String stationId;
                // Prefers a StationID value when the chunk has one; otherwise takes the text
                // before the first "," separator, which is the StopID value, and strips its
                // quotes.
                if (stopData.contains("StationID\":\"")) {
                    stationId = JieStringTools.substringAfterFromTo(stopData, "StationID\":\"", "\"");
                }
                else {
                    stationId = JieStringTools.substringTo(stopData, "\",\"");
                    stationId = stationId.replace("\"", "");
                }

                // Each coordinate is the text between its key and the next comma; line breaks are
                // removed from the longitude before parsing.
                double lat = Double.parseDouble(JieStringTools.substringAfterFromTo(stopData, "\"PositionLat\":", ","));
                double lng = Double.parseDouble(JieStringTools.removeAllNextLine(JieStringTools.substringAfterFromTo(stopData, "\"PositionLon\":", ",")));

                double distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, lat, lng);
                // The limit is 1 in whatever unit JieLocationTools.getDistanceBetween returns.
                if (distance <= 1) {
                    String name = JieStringTools.substringAfterFromTo(stopData, "\"Zh_tw\":\"", "\"");
                    // Stops with an empty name are skipped. Only the first kept chunk for each
                    // name is added, before sorting, so a later same-named stop is dropped even if
                    // it is closer.
                    if (!name.equals("") && JieArrayListTools.getObjectByKey("name", name, stopList) == null) {
                        JieBusStop stop = new JieBusStop();
                        stop.id = stationId;
                        stop.city = city;
                        stop.name = name;
                        stop.lat = lat;
                        stop.lng = lng;
                        stop.distance = distance;
                        stopList.add(stop);
                    }
                }

            }
        }

        // The result is ordered on the distance field through JieArrayListTools.orderByKeyList.
        return JieArrayListTools.orderByKeyList("distance", stopList, true);
    }

    public static void getNearStopList(String city, JieLocation location, JieResponse response) {
        // The work starts on the UI thread of JieUIActivity.currentActivity, so that activity must
        // be set before calling.
        JieUIActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JieBusTDXTableDAO.getStopSourceData(city, new JieCallback() {
                    @Override
                    public void onComplete(Object obj, JiePassObject passObject) {
                        // Only a parse exception leads to failure here; the callback has no
                        // separate error path.
                        String result = obj.toString();

                        try {
                            ArrayList<JieBusStop> stopList = parseNearStopList(city, location, result);
                            response.onSuccess(stopList);
                        } catch (Exception e) {
                            getNearStopListFailure(e.getLocalizedMessage(), response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the fixed text 無法載入站牌資料 (cannot load stop data) and logs the detail.
     */
    private static void getNearStopListFailure(String msg, JieResponse response) {
        JiePrint.print("無法載入站牌資料：" + msg);
        response.onFailure("無法載入站牌資料");
    }
}
