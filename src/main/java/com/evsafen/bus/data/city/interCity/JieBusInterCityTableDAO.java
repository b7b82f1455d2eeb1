/*
 * Builds an inter-city route's timetable from a JSON endpoint: ordered stop lists for both
 * directions, each with live status. It switches to JieBusInterCityTDXBackupTableDAO in backup
 * mode or after failures. getTable calls getTableByRoute, which fetches direction 0 and then
 * direction 1 through getTableStopList and parseTableStopList, then adds route link info and
 * today's date. After a success, checkTableStopLocation may copy coordinates by stop name from a
 * backup table, cached per route id in a static map, and deliver the table again. getTableFailure
 * uses the static retryCount, shared by all instances, to allow one retry before falling back or
 * giving up.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusInterCityTableDAO {

    /**
     * Shared by every instance and request; getTableFailure allows at most one retry while it is
     * 0, and a success or a final give-up resets it to 0.
     */
    private static int retryCount = 0;
    /**
     * Maps route id to a backup table used only as a source of stop coordinates; entries are added
     * here and never removed.
     */
    private static final HashMap<String, JieBusTable> locationTableMap = new HashMap<>();

    /**
     * In backup mode (decided by JieBusInterCityDAO.isBackupMode) the backup DAO is called
     * directly with no retry; otherwise the primary endpoint is tried first.
     */
    public void getTable(JieBusRoute route, JieResponse response) {
        if (!JieBusInterCityDAO.isBackupMode()) {
            getTableByRoute(route, new JieResponse() {
                @Override
                public void onSuccess(Object result, JiePassObject passObject) {
                    // Resets the shared counter so the next failure, even for another route, gets
                    // its retry again.
                    retryCount = 0;
                    JieBusTable table = (JieBusTable) result;
                    // The table goes to the caller before coordinates are checked, so
                    // checkTableStopLocation may call onSuccess a second time with the same table
                    // object once coordinates are filled.
                    response.onSuccess(table);
                    checkTableStopLocation(table, response);
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    if (retryCount == 0) {
                        // While no retry has happened yet, the backup source's getTableByRoute is
                        // also asked; its own failure is routed through getTableFailure too.
                        new JieBusInterCityTDXBackupTableDAO().getTableByRoute(route, new JieResponse() {
                            @Override
                            public void onSuccess(Object result, JiePassObject passObject) {
                                response.onSuccess(result);
                            }

                            @Override
                            public void onFailure(String message, JiePassObject passObject) {
                                getTableFailure(message, route, response);
                            }
                        });
                    }
                    // Runs for every failure, whatever retryCount is, alongside any backup request
                    // started just above.
                    getTableFailure(message, route, response);
                }
            });
        } else {
            new JieBusInterCityTDXBackupTableDAO().getTable(route, response);
        }
    }

    /**
     * Three outcomes. A message containing 連线封鎖 asks the user to reset the network. If retryCount
     * is below 1, it is incremented and getTable runs again on a new instance, which works because
     * the counter is static. Otherwise the counter resets, and the caller gets a failure if the
     * country code is Taiwan or the backup DAO if not. Example: first failure with retryCount 0
     * gives 1 and a retry; a second failure sees 1, resets to 0 and falls back.
     */
    private static void getTableFailure(String message, JieBusRoute route, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        // getTableStopList produces this message when the response body contains "Blocked Page".
        if (message.contains("連線封鎖")) {
            response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
        } else if (retryCount < 1) {
            retryCount++;
            JiePrint.print("retryCount = " + retryCount);
            new JieBusInterCityTableDAO().getTable(route, response);
        } else {
            retryCount = 0;
            if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
                response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
            } else {
                // Outside Taiwan the shared backupModeCount on JieBusInterCityDAO is raised before
                // the backup DAO handles this request.
                JieBusInterCityDAO.backupModeCount++;
                JiePrint.print("使用備用站 (backupModeCount = " + JieBusInterCityDAO.backupModeCount + ")");
                new JieBusInterCityTDXBackupTableDAO().getTable(route, response);
            }
        }
    }

    /**
     * The back-direction request starts only after the go direction succeeds, and a failure of
     * either is passed on unchanged. table.route is the caller's route object, so the name fills
     * below change it for the caller too.
     */
    private void getTableByRoute(JieBusRoute route, JieResponse response) {
        getTableStopList(route, 0, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                JieBusTable table = new JieBusTable();
                table.route = route;
                table.goStopList = (ArrayList<JieBusStop>) result;
                // Only when both endpoint names are empty, they come from the go list. Go stops A,
                // B, C give departure A and destination C.
                if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("") && table.goStopList.size() > 0) {
                    table.route.departureStopName = table.goStopList.get(0).name;
                    table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
                }

                getTableStopList(route, 1, new JieResponse() {
                    @Override
                    public void onSuccess(Object result, JiePassObject passObject) {
                        table.backStopList = (ArrayList<JieBusStop>) result;
                        // Reached with an empty departure only if the go list was empty; the last
                        // back stop becomes the departure and the destination stays empty.
                        if (table.route.departureStopName.equals("") && table.backStopList.size() > 0) {
                            table.route.departureStopName = table.backStopList.get(table.backStopList.size() - 1).name;
                        }
                        table.route.info = getRouteInfo(route);
                        table.updateTime = JieDateTools.getTodayString();
                        response.onSuccess(table);
                    }

                    @Override
                    public void onFailure(String message, JiePassObject passObject) {
                        response.onFailure(message);
                    }
                });
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }

    /**
     * The route id without its last character serves as the timetable and schematic id, and the
     * full id plus "1" serves as the ticket key. Example: id "AB1" gives routeId "AB" and
     * routedata "AB11". An empty id makes substring throw. The result is a JSON object string with
     * three link values, built without escaping.
     */
    public static String getRouteInfo(JieBusRoute route) {
        String routeId = route.id.substring(0, route.id.length() - 1);
        String routedata = route.id + "1";
        String table = "https://web.taiwanbus.tw/eBUS/subsystem/TimeTable/TimeTableAPIByWeek.aspx?RouteId=" + routeId + "&SearchDate=" + JieDateTools.getTodayString("yyyy/MM/dd");
        String ticket = "https://web.taiwanbus.tw/eBUS/subsystem/ticket/TMSQuery.aspx?routedata=" + routedata + "&app=true";
        String schematic = "https://web.taiwanbus.tw/MISUploadData/Schematic/file/" + routeId + ".jpg";
        return "{" +
                "\"路線簡圖\":\"" + schematic + "\"," +
                "\"時刻表\":\"" + table + "\"," +
                "\"票價表\":\"" + ticket + "\"" +
                "}";
    }

    /**
     * Direction 0 maps to suffix "1", 1 to "2", and any other value to "0", appended to route.id
     * as the query key; id "X" with direction 1 gives key "X2". A body containing "Blocked Page"
     * fails with 連線封鎖, a parse exception fails with its text, and the timeout comes from
     * JieBusInterCityDAO.timeOut.
     */
    public void getTableStopList(final JieBusRoute route, final int direction, final JieResponse response) {
        String direct = "0";
        if (direction == 0) {
            direct = "1";
        } else if (direction == 1) {
            direct = "2";
        }
        String url = "https://www.taiwanbus.tw/eBUSPage/Query/ws/getRData.ashx?type=4&key=" + route.id + direct;
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                if (!result.toString().contains("Blocked Page")) {
                    try {
                        ArrayList<JieBusStop> stopList = parseTableStopList(route, direction, result.toString());
                        response.onSuccess(stopList);
                    } catch (Exception e) {
                        getTableStopListFailure(e.toString(), response);
                    }
                } else {
                    getTableStopListFailure("連線封鎖", response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableStopListFailure(message, response);
            }
        }, JieBusInterCityDAO.timeOut);
    }

    /**
     * Each element of the "data" array becomes a stop tagged with the route's city, id and the
     * given direction. Missing keys or malformed numbers throw and are caught by getTableStopList.
     */
    private static ArrayList<JieBusStop> parseTableStopList(JieBusRoute route, int direction, String jsonString) throws Exception {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        JieJSONObject json = new JieJSONObject(jsonString);
        for (JieJSONObject obj : json.getJSONArrayList("data")) {
            JieBusStop stop = new JieBusStop();
            stop.city = route.city;
            stop.id = obj.getString("sid");
            stop.name = obj.getString("na");
            stop.lat = checkLocationFormat(obj.getString("lat"));
            stop.lng = checkLocationFormat(obj.getString("lon"));
            stop.status = obj.getString("ptime");
            stop.plateNumber = obj.getString("car");
            stop.direction = direction;
            stop.routeId = route.id;
            // A stop is added only when getObjectByKey finds no earlier stop with the same id, so
            // the first occurrence of a repeated id is kept.
            if (JieArrayListTools.getObjectByKey("id", stop.id, stopList) == null) {
                stopList.add(stop);
            }
        }
        return stopList;
    }

    /**
     * A value without a dot becomes 0, which checkTableStopLocation treats as a missing
     * coordinate. With more than one dot, only the first two parts are kept: "121.5.3" becomes
     * 121.5, while "121" becomes 0.
     */
    private static double checkLocationFormat(String value) {
        if (value.contains(".")) {
            String[] parts = value.split("\\.");
            if (parts.length > 2) {
                return Double.parseDouble(parts[0] + "." + parts[1]);
            } else {
                return Double.parseDouble(value);
            }
        }
        return 0;
    }

    private static void getTableStopListFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure(message);
    }

    /**
     * Only the first stop of the go list, or of the back list when go is empty, is checked. Any
     * nonzero coordinate there, or two empty lists, ends the method with no further callback.
     * Otherwise coordinates come from a cached backup table or a freshly fetched one; a fetch
     * failure is only printed, since the caller already has the table.
     */
    private void checkTableStopLocation(final JieBusTable table, final JieResponse response) {
        if (table.goStopList.size() > 0) {
            JieBusStop stop = table.goStopList.get(0);
            if (stop.lat != 0 || stop.lng != 0) {
                return;
            }
        } else if (table.backStopList.size() > 0) {
            JieBusStop stop = table.backStopList.get(0);
            if (stop.lat != 0 || stop.lng != 0) {
                return;
            }
        } else {
            return;
        }
        JieBusTable locationTable = locationTableMap.get(table.route.id);
        if (locationTable != null) {
            getTableStopLocation(table, locationTable, response);
        } else {
            new JieBusInterCityTDXBackupTableDAO().getTableByRoute(table.route, new JieResponse() {
                @Override
                public void onSuccess(Object result, JiePassObject passObject) {
                    JieBusTable locationTable = (JieBusTable) result;
                    // Cached so later tables of this route skip the backup request.
                    locationTableMap.put(table.route.id, locationTable);
                    getTableStopLocation(table, locationTable, response);
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    JiePrint.print(message);
                }
            });
        }
    }

    /**
     * Fills coordinates in place, go stops from the backup go list and back stops from the backup
     * back list. A stop with no name match keeps 0,0, and the caller then gets a second onSuccess.
     */
    private void getTableStopLocation(JieBusTable table, JieBusTable locationTable, JieResponse response) {
        for (int i = 0; i < table.goStopList.size(); i++) {
            JieBusStop stop = table.goStopList.get(i);
            stop = getStopLocation(stop, locationTable.goStopList);
            table.goStopList.set(i, stop);
        }
        for (int j = 0; j < table.backStopList.size(); j++) {
            JieBusStop stop = table.backStopList.get(j);
            stop = getStopLocation(stop, locationTable.backStopList);
            table.backStopList.set(j, stop);
        }
        response.onSuccess(table);
    }

    /**
     * The first backup stop with an equal name supplies lat and lng; the same stop object is
     * changed and returned.
     */
    private JieBusStop getStopLocation(JieBusStop stop, ArrayList<JieBusStop> locationTable) {
        for (JieBusStop locationStop : locationTable) {
            if (stop.name.equals(locationStop.name)) {
                stop.lat = locationStop.lat;
                stop.lng = locationStop.lng;
                break;
            }
        }
        return stop;
    }

}
