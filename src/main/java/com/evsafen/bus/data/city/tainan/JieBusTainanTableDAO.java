/*
 * Builds a route's stop timetable with live status from the Tainan go-and-back endpoint and
 * converts numeric status codes into display text. getTable requests the route by ID, and
 * parseTable puts each stop into the outbound or return list and sets its status and vehicle.
 * getStatus is static and is also used by the favorite and pass DAOs. A request or parse failure
 * passes the route and callback to a new backup table DAO instance.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.HashMap;

public class JieBusTainanTableDAO {
    public void getTable(final JieBusRoute route, final JieResponse response) {
        String url = "https://2384.tainan.gov.tw/NewTNBusAPI_V2/API/GoAndBackWithTimeV2.ashx?id=" + route.id + "&Lang=cht";
        JiePrint.print(url);
        HashMap<String, String> header = new HashMap<>();
        header.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
        JieHttpClient.get(url, header, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                try {
                    JieBusTable table = parseTable(route, data.toString());
                    response.onSuccess(table);
                } catch (Exception e) {
                    // 公車資料錯誤，使用備用站。
                    getTableFailure(e.getLocalizedMessage(), route, response);
                }
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject passObject) {
                getTableFailure(errorMessage, route, response);
            }
        }, 3000);
    }

    private JieBusTable parseTable(JieBusRoute route, String responseBody) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;
        JieJSONObject jsonObject = new JieJSONObject(responseBody);
        for (JieJSONObject stopObject : jsonObject.getJSONArrayList()) {
            // A GoBack of 0 puts the stop in the outbound list, and any other value puts it in the
            // return list.
            int goBack = stopObject.getInt("GoBack");
            JieBusStop stop = new JieBusStop();
            stop.city = route.city;
            stop.id = stopObject.getString("LocationId");
            stop.name = stopObject.getString("StopName");
            stop.lat = stopObject.getDouble("Lat");
            stop.lng = stopObject.getDouble("Lon");
            stop.direction = goBack;
            stop.routeId = route.id;
            // The stop is added before its status and plate are filled in, but the list holds the
            // same object, so those later fields still show in the table.
            if (goBack == 0) {
                table.goStopList.add(stop);
            } else {
                table.backStopList.add(stop);
            }
            String timeId = stopObject.getString("TimeId");
            if (JieObjectTools.isNumeric(timeId)) {
                // 狀態是數字，透過資料表轉換。
                stop.status = getStatus(Integer.parseInt(timeId));
            } else {
                // 狀態不是數字，直接使用。
                stop.status = timeId;
            }
            stop.plateNumber = stopObject.getString("CarId");
        }
        // updateTime comes from JieDateTools.getTodayString at parse time, not from any field of
        // the reply.
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    /**
     * Maps a TimeId code to display text: 0 and the range 1 to 3 each have their own text, and -1
     * to -7 each have a fixed message. Any other value is shown as minutes, so 12 gives "12分" and
     * -9 gives "-9分".
     */
    public static String getStatus(int timeId) {
        String status = "";
        if (timeId == 0) {
            status = "進站中";
        } else if (timeId == 1 || timeId == 2 || timeId == 3) {
            status = "將到站";
        } else if (timeId == -7) {
            status = "僅供預約";
        } else if (timeId == -6) {
            status = "請查看\n時刻表";
        } else if (timeId == -5) {
            status = "來車誤點";
        } else if (timeId == -4) {
            status = "未營運";
        } else if (timeId == -3) {
            status = "末班駛離";
        } else if (timeId == -2) {
            status = "交管不停";
        } else if (timeId == -1) {
            status = "未發車";
        } else {
            status = timeId + "分";
        }
        return status;
    }

    /**
     * Logs the reason, then creates a new backup table DAO that answers the original callback for
     * the same route.
     */
    private static void getTableFailure(String message, JieBusRoute route, final JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        JiePrint.print("無法取得公車動態，使用備用站。");
        new JieBusTainanBackupTableDAO().getTable(route, response);
    }
}
