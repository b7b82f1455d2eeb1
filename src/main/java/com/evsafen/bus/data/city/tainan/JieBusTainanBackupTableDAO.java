/*
 * Builds a Tainan route's timetable in two stages against the TDX API. It first loads the stop
 * layout through JieBusTDXTableDAO.getTableStop and drops duplicate ids and virtual stops. It
 * moves a lone return list into the outbound slot and delivers the table. It then fetches
 * estimated arrivals for the route and delivers the same table object again with per-stop status,
 * plate number and update time. Callers of getTable therefore receive onSuccess twice on the happy
 * path. They may also receive onFailure after the first onSuccess if the status fetch fails.
 * checkDirection is public and also used by the favourite DAO to resolve records whose direction
 * is unknown.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;
import java.util.Date;

public class JieBusTainanBackupTableDAO {

    /**
     * The response is invoked once with the stop layout and again once statuses arrive; a layout
     * failure produces a single onFailure.
     */
    public void getTable(JieBusRoute route, JieResponse response) {
        String city = "Tainan";
        JieBusTDXTableDAO.getTableStop(city, route, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {

                JieBusTable table = (JieBusTable) object;
                // Both variables are reused for the outbound and return passes.
                ArrayList<JieBusStop> keptStopList = null;
                Object existingStop = null;

                // Keep each stop id once and skip virtual stops
                keptStopList = new ArrayList<>();
                for (JieBusStop stop : table.goStopList) {
                    // The first stop with a given id wins, so ids A,B,A,C become A,B,C. A virtual
                    // stop is never added, so a later non-virtual stop with the same id can still
                    // be kept.
                    existingStop = JieArrayListTools.getObjectByKey("id", stop.id, keptStopList);
                    if (existingStop == null) {
                        if (stop.name.contains("虛擬站") == false) {
                            keptStopList.add(stop);
                        }
                    }
                }
                table.goStopList = keptStopList;

                // Same filtering for the return direction, with a fresh list so the outbound
                // result is not shared.
                keptStopList = new ArrayList<>();
                for (JieBusStop stop : table.backStopList) {
                    existingStop = JieArrayListTools.getObjectByKey("id", stop.id, keptStopList);
                    if (existingStop == null) {
                        if (stop.name.contains("虛擬站") == false) {
                            keptStopList.add(stop);
                        }
                    }
                }
                table.backStopList = keptStopList;

                // When only the return direction has stops, they are moved to goStopList and
                // backStopList becomes empty. This keeps the outbound side populated. It also
                // means those stops are later matched with direction 0, not 1.
                if (table.goStopList.size() == 0 && table.backStopList.size() > 0) {
                    table.goStopList.addAll(table.backStopList);
                    table.backStopList = new ArrayList<>();
                }

                // The layout is shown before arrivals are known. getTableStatus then mutates and
                // resends this same table.
                response.onSuccess(table);
                getTableStatus(city, table, response);
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                // Layout errors use the fixed text "載入公車路線失敗", which differs from the status
                // failure text.
                JieBusTainanBackupTableDAO.getTableFailure(error, response);
            }
        });
    }

    private static void getTableFailure(String error, JieResponse response) {
        JiePrint.print("載入公車路線失敗：" + error);
        response.onFailure("載入公車路線失敗");
    }

    /**
     * Public entry for refreshing statuses on an already built table; starts without a token
     * retry.
     */
    public void getTableStatus(String city, JieBusTable table, JieResponse response) {
        getTableStatus(city, table, response, false);
    }

    private void getTableStatus(String city, JieBusTable table, JieResponse response, boolean isRetry) {
        JieTDXTools.getToken(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                String token = object.toString();
                // Filters by route id only, so records for every sub-route and both directions
                // come back and are sorted out per stop by checkDirection.
                String url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + city + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + table.route.id + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                JiePrint.print(url);
                JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                    @Override
                    public void onSuccess(Object object, JiePassObject passObject) {
                        try {
                            // Parse errors, including a non-numeric sub-route suffix in
                            // checkDirection, end in the status failure message.
                            JieBusTable updatedTable = parseTableStatus(table, object.toString());
                            response.onSuccess(updatedTable);
                        } catch (Exception e) {
                            getTableStatusFailure(e.getLocalizedMessage(), response);
                        }
                    }

                    @Override
                    public void onFailure(String error, JiePassObject passObject) {
                        // A 401 retries the whole token-plus-request step once while
                        // JieTDXTools.alreadyUpdatedToken is false. Otherwise it fails.
                        if (error.contains("401")) {
                            if (JieTDXTools.alreadyUpdatedToken == false) {
                                getTableStatus(city, table, response, true);
                            } else {
                                getTableStatusFailure(error, response);
                            }
                        } else {
                            getTableStatusFailure(error, response);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getTableStatusFailure(error, response);
            }
        }, isRetry);
    }

    /**
     * Updates every stop in place, with outbound stops checked against direction 0 and return
     * stops against direction 1. It then stamps the table with today's update time. The table
     * passed in is returned, not a copy made here.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String jsonString) throws Exception {

        JieJSONObject json = new JieJSONObject(jsonString);
        ArrayList<JieJSONObject> jsonArrayList = json.getJSONArrayList();

        int i = 0;
        for (i = 0; i < table.goStopList.size(); i++) {
            JieBusStop currentStop = table.goStopList.get(i);
            currentStop = updateTableStopStatus(table.route.id, currentStop, 0, jsonArrayList);
            table.goStopList.set(i, currentStop);
        }
        for (i = 0; i < table.backStopList.size(); i++) {
            JieBusStop currentStop = table.backStopList.get(i);
            currentStop = updateTableStopStatus(table.route.id, currentStop, 1, jsonArrayList);
            table.backStopList.set(i, currentStop);
        }

        // Set only after every stop parsed without throwing.
        table.updateTime = JieDateTools.getTodayString();

        return table;
    }

    /**
     * Uses the first record that passes checkDirection and has the same StopID. If none does, the
     * stop is returned with its previous status and plate number.
     */
    private JieBusStop updateTableStopStatus(String routeId, JieBusStop currentStop, int direction, ArrayList<JieJSONObject> jsonArrayList) throws Exception {
        for (JieJSONObject obj : jsonArrayList) {
            if (checkDirection(routeId, currentStop.sequence, obj, direction)) {
                if (currentStop.id.equals(obj.getString("StopID"))) {
                    if (obj.contains("PlateNumb")) {
                        currentStop.plateNumber = obj.getString("PlateNumb");
                        // A plate number of "-1" is cleared to an empty string.
                        if (currentStop.plateNumber.equals("-1")) {
                            currentStop.plateNumber = "";
                        }
                    }
                    if (obj.contains("EstimateTime")) {
                        int estimateTime = obj.getInt("EstimateTime");
                        // With an estimate present, the status comes only from
                        // JieBusTDXTableDAO.getStatus.
                        String status = JieBusTDXTableDAO.getStatus(estimateTime);
                        currentStop.status = status;
                    } else {
                        // Fallback chain as in the favourite DAO. The default is overwritten in
                        // turn by StopStatus 1 to 4, by a NextBusTime shown as HH:mm, and finally
                        // by IsLastBus true.
                        currentStop.status = "未發車";
                        if (obj.contains("StopStatus")) {
                            int stopStatus = obj.getInt("StopStatus");
                            if (stopStatus == 1) {
                                currentStop.status = "未發車";
                            } else if (stopStatus == 2) {
                                currentStop.status = "交管不停";
                            } else if (stopStatus == 3) {
                                currentStop.status = "末班已過";
                            } else if (stopStatus == 4) {
                                currentStop.status = "未營運";
                            }
                        }
                        if (obj.contains("NextBusTime")) {
                            String nextBusTimeText = obj.getString("NextBusTime");
                            Date nextBusTime = JieDateTools.getDateFromString(nextBusTimeText, "yyyy-MM-dd'T'HH:mm:ss");
                            currentStop.status = JieDateTools.getStringFromDate(nextBusTime, "HH:mm");
                        }
                        if (obj.contains("IsLastBus")) {
                            boolean isLastBus = obj.getBoolean("IsLastBus");
                            if (isLastBus) {
                                currentStop.status = "末班已過";
                            }
                        }
                    }
                    // Records are ordered by EstimateTime ascending, so the soonest estimate for
                    // this stop wins.
                    break;
                }
            }
        }
        return currentStop;
    }

    /**
     * Decides whether a record belongs to the wanted direction. A known Direction is compared
     * directly.
     */
    public static boolean checkDirection(String routeId, int sequence, JieJSONObject obj, int direction) {
        int objDirection = obj.getInt("Direction");
        boolean directionMatches = false;
        // Direction 255 means unknown; derive it from the sub-route id or match by stop sequence
        if (objDirection == 255) {
            if (obj.contains("SubRouteID")) {
                String subRouteId = obj.getString("SubRouteID");
                // Only the last character of SubRouteID is used; a non-digit there makes parseInt
                // throw NumberFormatException.
                subRouteId = subRouteId.substring(subRouteId.length() - 1);
                int subRouteIdInt = Integer.parseInt(subRouteId);
                // For a 4-character route id, suffix 1 maps to direction 0 and suffix 2 to
                // direction 1. Any other digit leaves 255, so the record matches only a wanted
                // direction of 255.
                if (routeId.length() == 4) {
                    if (subRouteIdInt == 1) {
                        objDirection = 0;
                    } else if (subRouteIdInt == 2) {
                        objDirection = 1;
                    }
                } else if (routeId.length() == 5) {
                    // For a 5-character route id, odd suffixes map to 1 and even ones to 0; suffix
                    // 3 gives 1, suffix 4 gives 0. Other route id lengths keep 255.
                    objDirection = 0;
                    if (subRouteIdInt % 2 != 0) {
                        objDirection = 1;
                    }
                }
            } else {
                // Without SubRouteID, the record matches when its StopSequence equals the caller's
                // sequence; for example, sequence 7 matches a record at 7 in either direction.
                if (sequence == obj.getInt("StopSequence")) {
                    directionMatches = true;
                }
            }
        }
        // Runs after the 255 handling, so a derived direction is compared here as well. Any true
        // result from the sequence fallback stays true.
        if (direction == objDirection) {
            directionMatches = true;
        }
        return directionMatches;
    }

    /**
     * Fixed message that JieBusTaichungTableDAO compares against exactly; details go only to the
     * log.
     */
    private static void getTableStatusFailure(String error, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        response.onFailure("無法取得公車動態");
    }

}
