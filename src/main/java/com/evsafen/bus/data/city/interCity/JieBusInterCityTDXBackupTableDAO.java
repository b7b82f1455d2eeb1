/*
 * Builds an intercity bus route table from TDX data in two stages. getTableByRoute first makes
 * sure raw stop source text is requested for InterCity, for the current city and, where it
 * applies, for that city's county. It then cuts each direction's stop array out of that text.
 * getTable chains this with getTableStatus, which fetches estimated arrivals for the route and
 * writes a status string onto each matched stop. The static stopSourceCity links the two stages:
 * the stop lookup records which source matched, and the status request uses it to pick the
 * InterCity or City endpoint, so a status query must follow a stop lookup.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;

public class JieBusInterCityTDXBackupTableDAO {

    /**
     * Source key that last yielded stops. Being static, it is shared by every instance and keeps
     * its old value when a lookup finds nothing. A lookup for another route before getTableStatus
     * runs changes which endpoint this route's status query uses.
     */
    private static String stopSourceCity = "InterCity";

    /**
     * Delivers results through response twice: first the table with stops only, then the same
     * table with arrival statuses once getTableStatus succeeds. A status failure reaches onFailure
     * after the first onSuccess has already fired.
     */
    public void getTable(final JieBusRoute route, final JieResponse response) {

        getTableByRoute(route, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {

                JieBusTable table = (JieBusTable) result;

                response.onSuccess(table);

                //查詢動態
                getTableStatus(table, response);
            }

            @Override
            public void onFailure(String errorString, JiePassObject passObject) {
                response.onFailure(errorString);
            }
        });
    }

    /**
     * Parsing starts only inside the callback, because getTableStopList reads only what is already
     * in JieBusInterCityStopDAO.stopSourceDataMap. The route passed in is stored, not copied, so
     * filling in empty stop names and info changes the caller's route object.
     */
    public void getTableByRoute(final JieBusRoute route, final JieResponse response) {
        final JieBusTable table = new JieBusTable();
        table.route = route;

        getStopSourceData(new JieCallback() {

            @Override
            public void onComplete(Object object, JiePassObject passObject) {

                //取得去程站牌
                table.goStopList = getTableStopList(route, 0);
                // Terminal names come from the outbound list only when both are empty; for stops
                // A, B, C this gives departure A and destination C. A route with no outbound stops
                // keeps both names empty here.
                if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("")) {
                    if (table.goStopList.size() > 0) {
                        table.route.departureStopName = table.goStopList.get(0).name;//設定起站
                        table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;//設定終站
                    }
                }

                //取得返程站牌
                table.backStopList = getTableStopList(route, 1);
                // Fallback when the outbound list left departureStopName empty: the last inbound
                // stop's name is written into it.
                if (table.route.departureStopName.equals("") && table.backStopList.size() > 0) {
                    table.route.departureStopName = table.backStopList.get(table.backStopList.size() - 1).name;//設定終點
                }

                //其他資訊
                table.route.info = JieBusInterCityTableDAO.getRouteInfo(route);
                table.updateTime = JieDateTools.getTodayString();

                response.onSuccess(table);
            }
        });


    }

    /**
     * Tries the sources in a fixed order and returns the first non-empty list, recording the
     * winning key in stopSourceCity: InterCity, then the current city, then the current city plus
     * "County". The city and county sources are consulted only when an InterCity entry exists in
     * the map. If none yields stops, the result is empty and stopSourceCity is unchanged. A county
     * entry with no stops returns its empty list at once.
     */
    public ArrayList<JieBusStop> getTableStopList(final JieBusRoute route, final int direction) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();

        if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey("InterCity")) {
            stopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get("InterCity"));
            if (stopList.size() > 0) {
                stopSourceCity = "InterCity";
                return stopList;
            }

            if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey(JieBusCityDAO.currentCity)) {
                stopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get(JieBusCityDAO.currentCity));
                if (stopList.size() > 0) {
                    stopSourceCity = JieBusCityDAO.currentCity;
                    return stopList;
                }

                //若為鄉鎮資料
                String cityCounty = JieBusCityDAO.currentCity + "County";
                if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey(cityCounty)) {
                    stopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get(cityCounty));
                    if (stopList.size() > 0) {
                        stopSourceCity = cityCounty;
                    }
                    return stopList;
                }
            }
        }

        return stopList;
    }

    /**
     * Works on the raw text instead of parsing the whole document. It finds the sub-route by its
     * SubRouteID marker, cuts the text up to the next UpdateTime, and keeps only what follows
     * "Stops":. For route id 1234, direction 0 searches "SubRouteID":"12341" and direction 1
     * searches 12342. A parse error is logged and the stops collected so far are returned, so a
     * failure shows up as an empty or short list.
     */
    private static ArrayList<JieBusStop> parseTableStopList(JieBusRoute route, int direction, String stopSourceData) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();

        try {

            // 去程子路線尾碼為1，返程為2
            int subRouteNumber = 0;
            // Any direction other than 0 or 1 leaves the suffix at 0, for example 12340.
            if (direction == 0) {
                subRouteNumber = 1;
            } else if (direction == 1) {
                subRouteNumber = 2;
            }
            String subRouteId = route.id + subRouteNumber;
            String currentData = "\"SubRouteID\":\"" + subRouteId + "\"";
            if (stopSourceData.contains(currentData)) {
                stopSourceData = JieStringTools.substringFromTo(stopSourceData, currentData, "UpdateTime");
                stopSourceData = JieStringTools.substringAfterFrom(stopSourceData, "\"Stops\":");

                // Cuts at the last ] so that trailing fields after the array are dropped. The
                // bracket is then re-added, leaving a bare JSON array.
                int lastBracketIndex = stopSourceData.lastIndexOf("]");//後面可能帶有Validate、UpdateTime、SrcUpdateTime欄位
                stopSourceData = stopSourceData.substring(0, lastBracketIndex) + "]";

                JieJSONObject stopArray = new JieJSONObject(stopSourceData);

                for (JieJSONObject stopObject : stopArray.getJSONArrayList()) {
                    JieBusStop stop = new JieBusStop();
                    stop.city = route.city;
                    stop.id = stopObject.getString("StopID");
                    stop.name = stopObject.getObject("StopName").getString("Zh_tw");
                    stop.lat = stopObject.getObject("StopPosition").getDouble("PositionLat");
                    stop.lng = stopObject.getObject("StopPosition").getDouble("PositionLon");
                    stop.direction = direction;
                    stop.routeId = route.id;

                    // Skips a stop whose id is already listed, so a stop that appears twice in the
                    // sub-route keeps its first position.
                    if (JieArrayListTools.getObjectByKey("id", stop.id, stopList) == null) {
                        stopList.add(stop);
                    }
                }
            }

        } catch (Exception ex) {
            JiePrint.print("無法載入公車路線：" + ex.getLocalizedMessage());
        }

        return stopList;
    }

    /**
     * Requests source text in sequence, each request starting in the previous one's callback.
     * InterCity comes first. The current city follows unless it is InterCity itself. The county
     * follows when JieBusCityDAO.isCityWithCounty() is true. callback fires once, after the last
     * request in the chain completes. There is no failure path, so parsing proceeds with whatever
     * the map then holds.
     */
    private void getStopSourceData(final JieCallback callback) {
        JieBusInterCityStopDAO.getStopSourceData("InterCity", new JieCallback() {

            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    callback.onComplete();
                } else {
                    JieBusInterCityStopDAO.getStopSourceData(JieBusCityDAO.currentCity, new JieCallback() {

                        @Override
                        public void onComplete(Object object, JiePassObject passObject) {

                            if (JieBusCityDAO.isCityWithCounty()) {
                                JieBusInterCityStopDAO.getStopSourceData(JieBusCityDAO.currentCity + "County", new JieCallback() {

                                    @Override
                                    public void onComplete(Object object, JiePassObject passObject) {
                                        callback.onComplete();
                                    }
                                });
                            } else {
                                callback.onComplete();
                            }

                        }
                    });
                }
            }
        });

    }

    /**
     * Passes updateToken false; the true value is used only by the 401 retry below.
     */
    public void getTableStatus(JieBusTable table, final JieResponse response) {
        //是否已經更新驗證碼
        getTableStatus(table, response, false);
    }

    private void getTableStatus(final JieBusTable table, final JieResponse response, boolean updateToken) {
        //取得公車動態資料

        JieTDXTools.getToken(new JieResponse() {

            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                String token = result.toString();

                String url = "";
                // The status query drops the last character of the stored id, so 12345 becomes
                // 1234. SubRouteID matching later appends 1 or 2 to the full id instead.
                String routeId = table.route.id.substring(0, table.route.id.length() - 1);

                // The endpoint follows stopSourceCity: InterCity uses the InterCity endpoint, and
                // any other key, whether a city or its County variant, goes into the City/{key}
                // path. Results are ordered by EstimateTime ascending, which decides which entry
                // updateTableStopStatus meets first.
                if (stopSourceCity.equals("InterCity")) {
                    url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/InterCity?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + routeId + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                } else {
                    url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + stopSourceCity + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + routeId + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                }
                JiePrint.print(url);
                JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                    @Override
                    public void onSuccess(Object result, JiePassObject passObject) {

                        // A malformed response is routed to the same failure path as a network
                        // error rather than thrown to the caller.
                        try {
                            JieBusTable status = parseTableStatus(table, result.toString());

                            response.onSuccess(status);

                        } catch (Exception ex) {
                            getTableStatusFailure(ex.getLocalizedMessage(), response);
                        }
                    }

                    @Override
                    public void onFailure(String errorString, JiePassObject passObject) {

                        // Authorization failure is detected by searching the error text for 401.
                        // The retry repeats the whole token-and-request sequence with updateToken
                        // true, but only while JieTDXTools.alreadyUpdatedToken is false. Otherwise
                        // the 401 is reported as a failure.
                        if (errorString.contains("401")) {
                            if (!JieTDXTools.alreadyUpdatedToken) {
                                //若尚未更新過驗證碼，則更新後重試
                                getTableStatus(table, response, true);
                                return;
                            } else {
                                //若已經更新過驗證碼而401，則通知。
                                getTableStatusFailure(errorString, response);
                            }
                        } else {
                            //其他錯誤
                            getTableStatusFailure(errorString, response);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorString, JiePassObject passObject) {
                //因為無法取得驗證碼，因此退出
                getTableStatusFailure(errorString, response);
            }
        }, updateToken);

    }

    /**
     * 解析公車動態
     */
    private JieBusTable parseTableStatus(JieBusTable table, String result) throws Exception {
        // Mutates both stop lists of the given table in place and returns the same object. Each
        // stop is checked against the full estimate list with direction 0 for outbound and 1 for
        // inbound, and route info and updateTime are refreshed.
        JieJSONObject json = new JieJSONObject(result);
        ArrayList<JieJSONObject> estimateList = json.getJSONArrayList();
        JieBusStop stop;
        for (int i = 0; i < table.goStopList.size(); i++) {//去程站牌更新動態
            stop = table.goStopList.get(i);
            stop = updateTableStopStatus(table.route, stop, 0, estimateList);
            table.goStopList.set(i, stop);
        }

        for (int i = 0; i < table.backStopList.size(); i++) {//返程站牌更新動態
            stop = table.backStopList.get(i);
            stop = updateTableStopStatus(table.route, stop, 1, estimateList);
            table.backStopList.set(i, stop);
        }

        table.route.info = JieBusInterCityTableDAO.getRouteInfo(table.route);
        table.updateTime = JieDateTools.getTodayString();

        return table;
    }

    /**
     * Scans the estimates in order and stops at the first entry whose SubRouteID (route id plus 1
     * or 2), Direction and StopID all match this stop; that entry alone sets the status. During
     * the scan, each entry of the matching sub-route overwrites stop.sequence. Sequence therefore
     * ends as the matching entry's, or as the last same-sub-route entry's if the stop has none. A
     * stop with no matching entry keeps its previous status.
     */
    private JieBusStop updateTableStopStatus(JieBusRoute route, JieBusStop stop, int direction, ArrayList<JieJSONObject> estimateList) throws Exception {

        for (JieJSONObject estimate : estimateList) {
            // 去程子路線尾碼為1，返程為2
            int subRouteNumber = 0;
            if (direction == 0) {
                subRouteNumber = 1;
            } else if (direction == 1) {
                subRouteNumber = 2;
            }
            String subRouteId = route.id + subRouteNumber;
            if (estimate.contains("SubRouteID")) {
                if (subRouteId.equals(estimate.getString("SubRouteID")) && direction == estimate.getInt("Direction")) {

                    stop.sequence = estimate.getInt("StopSequence");

                    if (stop.id.equals(estimate.getString("StopID"))) {
                        if (estimate.contains("PlateNumb")) {
                            stop.plateNumber = estimate.getString("PlateNumb");
                        }
                        // An EstimateTime wins outright and returns at once. NextBusTime and
                        // IsLastBus are therefore consulted only for entries without one.
                        if (estimate.contains("EstimateTime")) {
                            int time = estimate.getInt("EstimateTime");
                            stop.status = getStatus(time);
                            return stop;
                        } else {
                            // Without an estimate the status defaults to 未發車. StopStatus values 1
                            // to 4 replace that default, and any other value keeps it.
                            stop.status = "未發車";
                            if (estimate.contains("StopStatus")) {
                                int stopStatus = estimate.getInt("StopStatus");
                                if(stopStatus==1){
                                    stop.status = "未發車";
                                }
                                else if(stopStatus==2){
                                    stop.status = "交管不停";
                                }
                                else if(stopStatus==3){
                                    stop.status = "末班已過";
                                }
                                else if(stopStatus==4){
                                    stop.status = "未營運";
                                }
                            }
                        }
                        // NextBusTime is parsed as yyyy-MM-dd'T'HH:mm:ss and shown as HH:mm, so a
                        // time of 14:05:00 displays 14:05. It overrides the StopStatus text, and
                        // IsLastBus true then overrides both.
                        if (estimate.contains("NextBusTime")) {
                            //下一個時間還是已過
                            String timeString = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(estimate.getString("NextBusTime"), "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                            stop.status = timeString;
                        }
                        if(estimate.contains("IsLastBus")){
                            if(estimate.getBoolean("IsLastBus")){
                                stop.status="末班已過";
                            }
                        }
                        return stop;
                    }
                }
            }
        }
        return stop;
    }

    /**
     * Converts an EstimateTime in seconds to display text, rounding minutes half up. 89 s is 1.48
     * minutes, rounds to 1 and shows 進站中. 150 s is 2.5, rounds to 3 and shows 將進站, the same text
     * as 2. From 4 minutes the minutes are shown. From 60 minutes hours and zero-padded minutes
     * are shown, so 3725 s rounds to 62 and shows 1時02分. Any negative time shows 末班已過.
     */
    public static String getStatus(int estimateTime) {

        String result;

        if (estimateTime >= 0) {
            //秒轉分鐘
            int minutes = (int) Math.round(estimateTime / 60.0);
            if (minutes <= 1) {
                result = "進站中";
            } else if (minutes <= 2) {
                result = "將進站";
            } else if (minutes <= 3) {
                result = "將進站";
            } else {
                result = minutes+"分";

                if(minutes >= 60){
                    int hrs = minutes / 60;
                    int iMinutes = minutes % 60;
                    result = hrs + "時" + iMinutes + "分";
                    if (iMinutes < 10) {
                        result = hrs + "時" + "0" + iMinutes + "分";
                    }
                }

            }
            return result;
        } else {
            return "末班已過";
        }
    }

    /**
     * Logs the detailed error but passes callers only the generic message, so the HTTP error text
     * never reaches response.
     */
    private void getTableStatusFailure(String errorString, JieResponse response) {
        JiePrint.print("無法取得公車動態" + errorString);
        response.onFailure("無法取得公車動態");
    }

    /**
     * 取得時刻表
     */
    private void getTableSchedule(final JieBusTable table, final JieResponse response) {

        // After the schedule source preloads, the first stop of each direction can take its
        // scheduled time. This happens only when that stop still shows 未發車 and a schedule exists
        // for its name, the route id and the direction. The table is mutated in place and
        // delivered through onSuccess even when nothing changed.
        JieBusInterCityTDXBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {

            @Override
            public void onComplete(Object object, JiePassObject passObject) {

                //取得去程公車時刻表
                if (table.goStopList.size() > 0) {
                    JieBusStop stop = table.goStopList.get(0);
                    if (stop.status.equals("未發車")) {
                        String schedule = JieBusInterCityTDXBackupScheduleDAO.getSchedule(stop.name, table.route.id, 0);
                        if (schedule != null) {
                            stop.status = schedule;
                        }
                    }
                }

                //返程
                if (table.backStopList.size() > 0) {
                    JieBusStop stop = table.backStopList.get(0);
                    if (stop.status.equals("未發車")) {
                        String schedule = JieBusInterCityTDXBackupScheduleDAO.getSchedule(stop.name, table.route.id, 1);
                        if (schedule != null) {
                            stop.status = schedule;
                        }
                    }
                }
                response.onSuccess(table);

            }
        });

    }

}
