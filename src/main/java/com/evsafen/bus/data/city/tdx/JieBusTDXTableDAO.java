/*
 * Builds a bus route's stop table from a per-city stop JSON asset, then fills each stop with live
 * arrival status from the TDX arrival-estimate API or from a proxy URL when byHeroku is set.
 * getTable chains the two stages. First, getTableStop loads the city asset (cached per city in
 * stopSourceDataMap), slices out the route's records, parses them into go and back stop lists, and
 * caches the table per route id in tablesMap. Then getTableStatus fetches status records and
 * writes plate numbers and status text into those same stop objects, so each refresh changes the
 * instance held in tablesMap. Callers see only fixed error titles, while the detail goes to
 * JiePrint.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JieBusTDXTableDAO {
    
    /**
     * Raw stop JSON text per city name, read at most once per city by getStopSourceData; it is
     * static, so all instances share it, and nothing here removes entries.
     */
    private static final HashMap<String, String> stopSourceDataMap = new HashMap<String, String>();
    /**
     * Parsed tables keyed by route id alone. A hit skips the asset read and parsing entirely, and
     * the stored table is the same object that later status calls modify.
     */
    private static final HashMap<String, JieBusTable> tablesMap = new HashMap<String, JieBusTable>();
    
    /**
     * Same as the four-argument form with byHeroku false, so status comes straight from the TDX
     * API with a token.
     */
    public void getTable(String city, JieBusRoute route, JieResponse response) {
        getTable(city, route, response, false);
    }
    
    /**
     * Reports in two steps through one response. onSuccess fires first with the stop-only table,
     * then again with the status-filled table, or onFailure if status fails, so callers must
     * handle repeated callbacks. A failure while loading stops ends the chain before any status
     * request.
     */
    public void getTable(String city, JieBusRoute route, JieResponse response, boolean byHeroku) {
        getTableStop(city, route, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                JieBusTable table = (JieBusTable) object;
                response.onSuccess(table);
    
                getTableStatus(city, table, response, byHeroku);
            }
        
            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        }, byHeroku);
    }

    public static void getTableStop(String city, JieBusRoute route, JieResponse response) {
        getTableStop(city, route, response, false);
    }
    
    /**
     * Serves the cached table at once when present. Otherwise it reads the city asset, extracts
     * this route's records and parses them, caching only on success; any exception is turned into
     * a getTableFailure call instead of propagating.
     */
    public static void getTableStop(String city, JieBusRoute route, JieResponse response, boolean byHeroku) {
        JieBusTable table = tablesMap.get(route.id);
        if (table != null) {
            response.onSuccess(table);
            return;
        }

        getStopSourceData(city, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                String stopSourceData = object.toString();

                try {
                    String routeStopSourceData = getRouteStopSourceData(route, stopSourceData);
                    JieBusTable table = parseTable(route, routeStopSourceData);
                    // Cached before the callback, so a later request for the same route reuses
                    // this object, including the status written into it afterwards.
                    tablesMap.put(route.id, table);
                    response.onSuccess(table);
                }
                catch (Exception e) {
                    getTableFailure(e.getLocalizedMessage(), response);
                }
            }
        });

    }
    
    /**
     * Returns the city's raw stop JSON, from the map when already read. Otherwise it reads the
     * asset file <city>/BusStop<city>.json through a JieLoader and caches the text before calling
     * back.
     */
    public static void getStopSourceData(final String city, final JieCallback callback) {
        String stopSourceData = stopSourceDataMap.get(city);
        if (stopSourceData != null) {
            callback.onComplete(stopSourceData);
            return;
        }

        new JieLoader() {
            // Carries the text from load() to complete(); complete() stores whatever load() left
            // here, so it depends on load() having run first.
            private String stopSourceData = null;

            @Override
            public void load() {
                stopSourceData = JieIOTools.readAssets(city + "/" + "BusStop" + city + ".json");
            }

            @Override
            public void complete() {
                stopSourceDataMap.put(city, stopSourceData);
                callback.onComplete(stopSourceData);
            }
        };
    }
    
    // Cuts the route's entries out of the raw stop JSON by splitting on "VersionID" instead of parsing the whole file
    public static String getRouteStopSourceData(JieBusRoute route, String stopSourceData) throws Exception {
        // Relies on VersionID following a route record's other fields. Each chunk then holds the
        // tail of the previous record, then the next record's fields (Stops array included) up to
        // its own VersionID.
        String[] sourceDatas = stopSourceData.split("\"VersionID\"");
        String routeStopSourceData = "[";
        
        for (int i = 0; i < sourceDatas.length; i++) {
            String data = sourceDatas[i];
            // The quoted match is exact, so route id 12 does not pick up chunks for 120.
            // SubRouteID keys do not match either, because the opening quote must sit right before
            // RouteID.
            if (data.contains("\"RouteID\":\"" + route.id + "\"")) {
                // Drops the comma that preceded VersionID and closes the object with "},", so each
                // selected record ends as a complete object plus a separator.
                String str = data.substring(0, data.lastIndexOf(","));
                str = str + "},";
                // The first chunk starts at the array's "[" while later chunks start with the
                // previous record's VersionID value and closing "},", so each is cut at its own
                // marker before the record's fields begin.
                if (i == 0) {
                    str = JieStringTools.substringAfterFrom(str, "[");
                }
                else {
                    str = JieStringTools.substringAfterFrom(str, "},");
                }
                routeStopSourceData = routeStopSourceData + str;
            }
        }
        
        // Removes the last separator comma before the array is closed.
        routeStopSourceData = routeStopSourceData.substring(0, routeStopSourceData.length() - 1);
        routeStopSourceData = routeStopSourceData + "]";
        
        return routeStopSourceData;
    }

    /**
     * Records with Direction 0 fill goStopList and every other direction fills backStopList, in
     * the order their Stops arrays list them. Each stop takes StationID when present, else StopID,
     * plus the Zh_tw name, position and StopSequence; any exception propagates to getTableStop,
     * which reports a load failure.
     */
    public static JieBusTable parseTable(JieBusRoute route, String routeStopSourceData) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;

        JieJSONObject json = new JieJSONObject(routeStopSourceData);
        ArrayList<JieJSONObject> jsons = json.getJSONArrayList();

        for (JieJSONObject jsonObject : jsons) {
            int direction = jsonObject.getInt("Direction");
            ArrayList<JieJSONObject> stopJsons = jsonObject.getJSONArrayList("Stops");
            
            for (JieJSONObject stopJson : stopJsons) {
                JieBusStop stop = new JieBusStop();
                stop.city = route.city;

                if (stopJson.contains("StationID")) {
                    stop.id = stopJson.getString("StationID");
                }
                else {
                    stop.id = stopJson.getString("StopID");
                }

                stop.name = stopJson.getObject("StopName").getString("Zh_tw");
                stop.lat = stopJson.getObject("StopPosition").getDouble("PositionLat");
                stop.lng = stopJson.getObject("StopPosition").getDouble("PositionLon");
                stop.direction = direction;
                stop.sequence = stopJson.getInt("StopSequence");
                stop.routeId = route.id;

                if (direction == 0) {
                    table.goStopList.add(stop);
                }
                else {
                    table.backStopList.add(stop);
                }
            }
            
        }
        
        // Only when the route has neither end name, this takes them from the first and last go
        // stop, changing the shared route object. For example, go stops A, B, C make the route run
        // from A to C.
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("") && table.goStopList.size() > 0) {
            table.route.departureStopName = table.goStopList.get(0).name;
            table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
        }

        return table;
    }
    
    /**
     * Logs the detailed message but hands callers only the fixed load-failure title, so they never
     * see the underlying exception text.
     */
    public static void getTableFailure(String message, JieResponse response) {
        final String errorTitle = "載入公車路線失敗";
        
        JiePrint.print(errorTitle + "：" + message);
        response.onFailure(errorTitle);
    }
    
    public void getTableStatus(String city, JieBusTable table, JieResponse response) {
        getTableStatus(city, table, response, false);
    }
    
    /**
     * The public entry always starts without forcing a new token; only the 401 path calls the
     * private form with updateToken true.
     */
    public void getTableStatus(final String city, final JieBusTable table, final JieResponse response, final boolean byHeroku) {
        getTableStatus(city, table, response, byHeroku, false);
    }
    
    /**
     * With byHeroku, status is fetched from a proxy URL built from city and route id, with no
     * token. Otherwise a TDX token is obtained first, refreshed when updateToken is true, and the
     * city's arrival estimates are requested for this route only.
     */
    private void getTableStatus(final String city, final JieBusTable table, final JieResponse response, final boolean byHeroku, boolean updateToken) {
        if (byHeroku) {
            final String herokuURL = "https://bus-proxy.example/TDX_BUS.php?city=" + city + "&query=" + table.route.id;
            
            JiePrint.print(herokuURL);
            JieHttpClient.get(herokuURL, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObject) {
                    try {
                        String tableStatusSourceData = object.toString();
                        JieBusTable tableWithStatus = parseTableStatus(table, tableStatusSourceData);

                        response.onSuccess(tableWithStatus);
                    }
                    catch (Exception e) {
                        getTableStatusFailure(e.getLocalizedMessage(), response);
                    }
                }
    
                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    getTableStatusFailure(message, response);
                }
            }, 5000);
            
            // Keeps the proxy branch from also running the token request below.
            return;
        }
        
        JieTDXTools.getToken(new JieResponse() {
            @Override
            public void onSuccess(Object token, JiePassObject passObject) {
                // The OData query limits fields with $select, keeps only this RouteID with $filter
                // and sorts by EstimateTime ascending. updateTableStopStatus takes the first
                // matching record per stop, so with this order that is the soonest estimate.
                String url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + city + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + table.route.id + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                
                JiePrint.print(url);
                JieHttpClient.get(url, JieTDXTools.getHeadersMap(token.toString()), new JieResponse() {
                    @Override
                    public void onSuccess(Object object, JiePassObject passObject) {
                        try {
                            String tableStatusSourceData = object.toString();
                            JieBusTable tableWithStatus = parseTableStatus(table, tableStatusSourceData);
    
                            response.onSuccess(tableWithStatus);
                        }
                        catch (Exception e) {
                            getTableStatusFailure(e.getLocalizedMessage(), response);
                        }
                    }
    
                    @Override
                    public void onFailure(String message, JiePassObject passObject) {
                        // A 401 is taken as an expired token: the whole request repeats with
                        // updateToken true, unless JieTDXTools.alreadyUpdatedToken is already set,
                        // in which case it fails instead.
                        if (message.contains("401")) {
                            if (JieTDXTools.alreadyUpdatedToken) {
                                getTableStatusFailure(message, response);
                                return;
                            }

                            getTableStatus(city, table, response, byHeroku, true);
                        }
                        else {
                            getTableStatusFailure(message, response);
                        }
                    }
                }, 5000);
            }
        
            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableStatusFailure(message, response);
            }
        }, updateToken);
    }

    /**
     * Applies direction 0 records to go stops and direction 1 records to back stops, then stamps
     * updateTime with today's string. Stops are changed in place, so the returned table is the
     * same object passed in and cached.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String tableStatusSourceData) throws Exception {
        JieJSONObject json = new JieJSONObject(tableStatusSourceData);
        ArrayList<JieJSONObject> jsons = json.getJSONArrayList();
        
        for (int i = 0 ; i < table.goStopList.size() ; i++) {
            JieBusStop stop = table.goStopList.get(i);
            stop = updateTableStopStatus(stop, 0, jsons);
            table.goStopList.set(i, stop);
        }
        
        for (int i = 0 ; i < table.backStopList.size() ; i++) {
            JieBusStop stop = table.backStopList.get(i);
            stop = updateTableStopStatus(stop, 1, jsons);
            table.backStopList.set(i, stop);
        }
        
        table.updateTime = JieDateTools.getTodayString();
        
        return table;
    }
    
    /**
     * Uses the first record with the same direction whose StopID or StopSequence matches the stop.
     * When nothing matches, the stop comes back untouched and keeps any status from an earlier
     * refresh.
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, int direction, ArrayList<JieJSONObject> jsons) throws Exception {
        for (JieJSONObject json : jsons) {
            if (direction != json.getInt("Direction")) {
                continue;
            }
    
            if (stop.id.equals(json.getString("StopID")) || stop.sequence == json.getInt("StopSequence")) {
                if (json.contains("PlateNumb")) {
                    stop.plateNumber = json.getString("PlateNumb");
                }
                
                // An EstimateTime decides the status outright and ends the search. The checks
                // below run only for records without one, and each later check overrides the
                // earlier ones.
                if (json.contains("EstimateTime")) {
                    int timeInSecond = json.getInt("EstimateTime");
                    stop.status = getStatus(timeInSecond);
                    return stop;
                }

                // Default when the record has neither an estimate nor a StopStatus code from 1 to
                // 4.
                stop.status = "未發車";
                                                
                if (json.contains("StopStatus")) {
                    int stopStatus = json.getInt("StopStatus");
                    
                    if (stopStatus == 1) {
                        stop.status = "未發車";
                    }
                    else if (stopStatus == 2) {
                        stop.status = "交管不停";
                    }
                    else if (stopStatus == 3) {
                        stop.status = "末班已過";
                    }
                    else if (stopStatus == 4) {
                        stop.status = "未營運";
                    }
                }
                
                // A scheduled next departure replaces any StopStatus text with its clock time; for
                // example, a NextBusTime of 14:05:00 shows as 14:05.
                if (json.contains("NextBusTime")) {
                    String nextTimeDateString = json.getString("NextBusTime");
                    Date nextTimeDate = JieDateTools.getDateFromString(nextTimeDateString, "yyyy-MM-dd'T'HH:mm:ss");
                    stop.status = JieDateTools.getStringFromDate(nextTimeDate, "HH:mm");
                }
                
                // Checked last, so a last-bus flag overrides even a next departure time.
                if (json.contains("IsLastBus") && json.getBoolean("IsLastBus")) {
                    stop.status = "末班已過";
                }
    
                // Stops at the first match, so later records for the same stop are ignored.
                break;
            }
        }

        return stop;
    }

    /**
     * Rounds seconds to whole minutes. 30 s gives 0.5, which rounds to 1 and shows the arriving
     * text; 150 s rounds to 3 and shows the approaching text; 600 s shows 10分. Any negative value
     * gives the last-bus-passed text.
     */
    public static String getStatus(int timeInSecond) {
        if (timeInSecond >= 0) {
            int min = (int) Math.round(timeInSecond / 60.0);
    
            if (min <= 1) {
                return "進站中";
            }
            else if (min <= 2) {
                return "將進站";
            }
            else if (min <= 3) {
                return "將進站";
            }
            else {
                return min + "分";
            }
        }
        else {
            return "末班已過";
        }
    }

    /**
     * Like getTableFailure but with the live-status title, so callers can tell a status failure
     * from a stop-load failure.
     */
    private static void getTableStatusFailure(String message, JieResponse response) {
        final String errorTitle = "無法取得公車動態";
        
        JiePrint.print(errorTitle + "：" + message);
        response.onFailure(errorTitle);
    }

}
