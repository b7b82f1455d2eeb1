/*
 * Builds a Kinmen route's stop table from shared source data, then fills in live arrival status
 * for every stop. getTable serves a table from the static cache when one exists; otherwise it
 * fetches source data through JieBusKinmenRouteDAO.getSourceData, parses the matching route's go
 * and back stop lists, and caches the result. On both paths the caller's onSuccess fires once with
 * the plain table, then again after getTableStatus has refreshed it. Status parsing changes the
 * stops of that same cached table object. Failures are logged with detail, and the caller gets
 * only a fixed message.
 */
package com.evsafen.bus.data.city.kinmen;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKinmenTableDAO {

    /**
     * Static, so every instance shares it, keyed by route id. Nothing here removes entries. The
     * stored tables are the objects parseTableStatus later mutates, so a cached table keeps the
     * last status it received.
     */
    private static final HashMap<String, JieBusTable> tablesMap = new HashMap<>();

    public void getTable(final JieBusRoute route, final JieResponse response) {
        JieBusTable table = tablesMap.get(route.id);
        // On a cache hit the caller sees onSuccess twice: once right away, and once more when the
        // status request succeeds.
        if (table != null) {
            response.onSuccess(table);
            getTableStatus(table, response);
            return;
        }
        JieBusKinmenRouteDAO.getSourceData(new JieCallback() {
            @Override
            public void onComplete(Object data, JiePassObject passObject) {
                try {
                    // If parsing throws, because the JSON is malformed or the route is absent,
                    // nothing is cached, so the next call fetches again.
                    JieBusTable parsedTable = parseTable(route, data.toString());
                    tablesMap.put(route.id, parsedTable);
                    response.onSuccess(parsedTable);
                    getTableStatus(parsedTable, response);
                } catch (Exception e) {
                    getTableFailure(e.getLocalizedMessage(), response);
                }
            }
        });
    }

    private static JieBusTable parseTable(JieBusRoute route, String webData) throws Exception {
        JieBusTable table = new JieBusTable();
        // Scans the "new" array for the entry whose routeId equals this route's id. The first
        // match is used and the loop breaks.
        for (JieJSONObject jsonObject : new JieJSONObject(webData).getJSONArrayList("new")) {
            if (!route.id.equals(jsonObject.getString("routeId"))) {
                continue;
            }
            table.route = route;
            // Direction 0 marks the go list and 1 the back list. updateTableStopStatus compares
            // against these same numbers.
            table.goStopList = parseStopList(route, 0, jsonObject.getJSONArrayList("goStops"));
            table.backStopList = parseStopList(route, 1, jsonObject.getJSONArrayList("backStop"));
            break;
        }
        // table.route is assigned only inside a match, so when no entry matches it is still null
        // here.
        if (table.route == null) throw new Exception("找不到路線：" + route.id);
        return table;
    }

    private static ArrayList<JieBusStop> parseStopList(JieBusRoute route, int direction, ArrayList<JieJSONObject> stopJSONObjectList) throws Exception {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        for (JieJSONObject stopJSONObject : stopJSONObjectList) {
            JieBusStop stop = new JieBusStop();
            stop.city = route.city;
            stop.id = stopJSONObject.getString("stopId");
            stop.name = stopJSONObject.getString("name");
            // y supplies latitude and x supplies longitude.
            stop.lat = stopJSONObject.getDouble("y");
            stop.lng = stopJSONObject.getDouble("x");
            stop.direction = direction;
            stop.routeId = route.id;
            stopList.add(stop);
        }
        return stopList;
    }

    /**
     * Logs the detailed message, but the response receives only the fixed text.
     */
    public static void getTableFailure(String message, JieResponse response) {
        JiePrint.print("載入公車路線失敗：" + message);
        response.onFailure("載入公車路線失敗");
    }

    /**
     * Requires table.route to be set, as parseTable guarantees. The response gets either the
     * refreshed table or a failure.
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        String url = "http://163.29.110.218/xmlbus3/getestimatetime.json?routeids=" + table.route.id;
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                try {
                    JieBusTable statusTable = parseTableStatus(table, data.toString());
                    response.onSuccess(statusTable);
                } catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                JieBusKinmenTableDAO.getTableStatusFailure(message, response);
            }
        });
    }

    private JieBusTable parseTableStatus(JieBusTable table, String webData) throws Exception {
        // The estimate JSON holds an array under a key equal to the route id.
        ArrayList<JieJSONObject> jsonArrayList = new JieJSONObject(webData).getJSONArrayList(table.route.id);
        // set(i, stop) writes back the same object that updateTableStopStatus mutated in place.
        for (int i = 0; i < table.goStopList.size(); i++) {
            JieBusStop stop = updateTableStopStatus(table.goStopList.get(i), 0, jsonArrayList);
            table.goStopList.set(i, stop);
        }
        for (int i = 0; i < table.backStopList.size(); i++) {
            JieBusStop stop = updateTableStopStatus(table.backStopList.get(i), 1, jsonArrayList);
            table.backStopList.set(i, stop);
        }
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    /**
     * The status defaults to "未發車", so a stop with no matching entry keeps it. Each stop scans the
     * whole entry list.
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, int passDirection, ArrayList<JieJSONObject> jsonArrayList) throws Exception {
        stop.status = "未發車";
        for (JieJSONObject jsonObject : jsonArrayList) {
            // GoBack 1 maps to direction 0 (the go list). Any other value maps to 1. For example,
            // GoBack 2 becomes 1 and matches stops from backStopList.
            int direction = jsonObject.getInt("GoBack");
            if (direction == 1) {
                direction = 0;
            } else {
                direction = 1;
            }
            if (passDirection != direction) {
                continue;
            }
            if (!stop.id.equals(jsonObject.getString("SID"))) {
                continue;
            }
            // A numeric Value goes through getStatus. Otherwise the comeTime text is shown, and
            // empty text falls back to "未發車".
            if (JieObjectTools.isNumeric(jsonObject.getString("Value"))) {
                int value = jsonObject.getInt("Value");
                stop.status = getStatus(value);
            } else {
                stop.status = jsonObject.getString("comeTime");
                if (stop.status.equals("")) {
                    stop.status = "未發車";
                }
            }
            // The plate number is taken from the matched entry in either branch. The first entry
            // matching both direction and stop ends the search.
            stop.plateNumber = jsonObject.getString("comeCarid");
            break;
        }
        return stop;
    }

    /**
     * Maps a minute estimate to display text. 0 or 1 gives "進站中", 2 or 3 gives "將進站", and 4 and
     * above gives the number plus "分", so 7 gives "7分". -3 gives "末班駛離", and every other negative
     * gives "未發車".
     */
    public static String getStatus(int value) {
        if (value >= 0) {
            if (value <= 1) {
                return "進站中";
            }
            if (value <= 2) {
                return "將進站";
            }
            if (value <= 3) {
                return "將進站";
            }
            return value + "分";
        }
        if (value == -3) {
            return "末班駛離";
        }
        return "未發車";
    }

    /**
     * Logs the detail and passes only the fixed message to the caller.
     */
    private static void getTableStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }

}
