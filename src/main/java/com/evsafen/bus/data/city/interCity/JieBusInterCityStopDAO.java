/*
 * Finds bus stops near a location by scanning raw stop JSON text read from assets, not by full
 * JSON parsing. Each source file's text is cached in a static map keyed by city key.
 * getNearStopList always reads the InterCity file first. If the current city is not InterCity, it
 * then merges stops from the current city's file, and from its County file when
 * JieBusCityDAO.isCityWithCounty() is true. Stops are de-duplicated by name, and the combined list
 * is ordered by distance before it reaches the JieResponse.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class JieBusInterCityStopDAO {

    /**
     * Raw file text keyed by "InterCity", a city key or a city key plus "County". If a read yields
     * null, get returns null again, so the next call reloads from assets.
     */
    public static HashMap<String,String> stopSourceDataMap = new HashMap<>();

    public static void getStopSourceData(String city, JieCallback callback) {
        String stopSourceData = stopSourceDataMap.get(city);
        if (stopSourceData == null) {
            new JieLoader() {
                private String stopSourceData = null;
                @Override
                public void load() {
                    // For example, "InterCity" reads "InterCity/BusStopInterCity.json".
                    String path = city + "/BusStop" + city + ".json";
                    stopSourceData = JieIOTools.readAssets(path);
                    stopSourceDataMap.put(city,stopSourceData);
                }

                @Override
                public void complete() {
                    callback.onComplete(stopSourceData);
                }
            };
        } else {
            callback.onComplete(stopSourceData);
        }
    }

    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        getStopSourceData("InterCity", new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                ArrayList<JieBusStop> nearStopList = parseNearStopList("InterCity",result.toString(),location);
                JiePrint.print("InterCity找到" + nearStopList.size()+"個站點");
                // When the current city is InterCity, only the InterCity stops are returned,
                // already ordered by parseNearStopList.
                if (JieBusCityDAO.currentCity.equals("InterCity"))
                    response.onSuccess(nearStopList);
                else {
                    getCityNearStopList(location,nearStopList,response);
                }
            }
        });
    }
    /**
     * Second stage of the chain; it adds the current city's stops to the InterCity list, which it
     * mutates in place.
     */
    private static void getCityNearStopList(final JieLocation location, final ArrayList<JieBusStop> nearStopList, final JieResponse response) {
        getStopSourceData(JieBusCityDAO.currentCity, new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                ArrayList<JieBusStop> stopList = parseNearStopList(JieBusCityDAO.currentCity,result.toString(),location);
                JiePrint.print(JieBusCityDAO.currentCity + "找到" + stopList.size()+"個站點");
                // A stop whose name is already in the list is dropped, so the earlier entry wins
                // even if this one is nearer.
                for (JieBusStop s:stopList) {
                    if (JieArrayListTools.getObjectByKey("name",s.name,nearStopList) == null)
                        nearStopList.add(s);
                }
                if (JieBusCityDAO.isCityWithCounty())
                    getCountyCityNearStopList(location,nearStopList,response);
                else
                    response.onSuccess(JieArrayListTools.orderByKeyList("distance",nearStopList,true));
            }
        });
    }
    private static void getCountyCityNearStopList(final JieLocation location, final ArrayList<JieBusStop> nearStopList, final JieResponse response) {
        // The county file is looked up under the current city key plus "County", but its stops are
        // tagged with JieBusCityDAO.currentCity.
        final String countyCity = JieBusCityDAO.currentCity + "County";
        getStopSourceData(countyCity, new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                ArrayList<JieBusStop> stopList = parseNearStopList(JieBusCityDAO.currentCity,result.toString(),location);
                JiePrint.print(countyCity + "找到" + stopList.size()+"個站點");
                for (JieBusStop s:stopList) {
                    if (JieArrayListTools.getObjectByKey("name",s.name,nearStopList) == null)
                        nearStopList.add(s);
                }
                response.onSuccess(JieArrayListTools.orderByKeyList("distance",nearStopList,true));
            }
        });
    }
    private static ArrayList<JieBusStop> parseNearStopList(String city, String result, JieLocation location) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        // Builds a cheap text prefilter from coordinates rounded to two decimals. For lat 25.0478
        // the three strings are "25.05", "25.06" and "25.04". A record passes if its text contains
        // any of the three lat strings and any of the three lng strings; the exact distance check
        // follows.
        String lat = String.format(Locale.US,"%.2f", location.lat);
        String latPlus = String.format(Locale.US,"%.2f", Double.parseDouble(lat) + 0.01);
        String latMinus = String.format(Locale.US,"%.2f", Double.parseDouble(lat) - 0.01);
        String lng = String.format(Locale.US,"%.2f", location.lng);
        String lngPlus = String.format(Locale.US,"%.2f", Double.parseDouble(lng) + 0.01);
        String lngMinus = String.format(Locale.US,"%.2f", Double.parseDouble(lng) - 0.01);
        // Each chunk after the first starts at one stop record. The coordinate, name and sequence
        // fields must appear after "StopID" within the same chunk to be found. The first chunk is
        // the text before any StopID.
        String[] stopData = result.split("\"StopID\":");
        for (String s:stopData) {
            if ((s.contains(lat) || s.contains(latPlus) || s.contains(latMinus))
                    && (s.contains(lng) || s.contains(lngPlus) || s.contains(lngMinus))) {
                double lat2 = Double.parseDouble(JieStringTools.substringAfterFromTo(s,"\"PositionLat\":",","));
                // The longitude text also passes through removeAllNextLine before parsing. A parse
                // failure on either value throws out of the caller's callback.
                double lng2 = Double.parseDouble(JieStringTools.removeAllNextLine(JieStringTools.substringAfterFromTo(s,"\"PositionLon\":",",")));
                double distance = JieLocationTools.getDistanceBetween(location.lat,location.lng,lat2,lng2);
                // Only stops whose computed distance is at most 1 are kept.
                if (distance <= 1) {
                    String name = JieStringTools.substringAfterFromTo(s,"\"Zh_tw\":\"","\"");
                    int sequence = Integer.parseInt(JieStringTools.substringAfterFromTo(s,"StopSequence\":",","));
                    // Empty names are skipped. Within one file, a repeated name keeps the first
                    // record seen rather than the nearest, because the list is not yet sorted.
                    if (!name.equals("") && JieArrayListTools.getObjectByKey("name",name,stopList) == null) {
                        JieBusStop stop = new JieBusStop();
                        stop.name = name;
                        stop.sequence = sequence;
                        stop.lat = lat2;
                        stop.lng = lng2;
                        stop.distance = distance;
                        stop.city = city;
                        stopList.add(stop);
                    }
                }
            }
        }
        return JieArrayListTools.orderByKeyList("distance",stopList,true);
    }
}
