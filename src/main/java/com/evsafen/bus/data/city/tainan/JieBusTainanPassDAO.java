/*
 * Looks up the routes passing a named stop through the Tainan cross-routes endpoint and turns the
 * reply into JieBusPass entries. getPassList sends the request. parsePassList flattens the stop
 * groups and their bus lists into one list, ordered by JieBusPassDAO.orderPassList, and that list
 * is then filtered by pass category before it reaches the caller. A transport failure, or any
 * exception while parsing or filtering, sends the same stop, category and callback to the backup
 * pass DAO.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTainanPassDAO {
    // 以站牌名稱反查經過的路線。

    public static void getPassList(final JieBusStop stop, final String passCategory, final JieResponse response) {
        String url = "https://2384.tainan.gov.tw/NewTNBusAPI_V2/API/CrossRoutesV2.ashx?Type=1&stopnamecht=" + stop.name;
        JiePrint.print(url);
        HashMap<String, String> header = new HashMap<>();
        header.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
        JieHttpClient.get(url, header, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(data.toString());
                    // Filtering runs after ordering, so the category subset keeps the order set in
                    // parsePassList.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(passList);
                } catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), stop, passCategory, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getPassListFailure(message, stop, passCategory, response);
            }
        }, 3000);
    }

    // 解析經過站牌的路線列表
    private static ArrayList<JieBusPass> parsePassList(String responseBody) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        JieJSONObject jsonObject = new JieJSONObject(responseBody);
        ArrayList<JieJSONObject> jsonArrayList = jsonObject.getJSONArrayList();
        // 資料會有兩層條列，第一層是車站列表。
        for (int i = 0; i < jsonArrayList.size(); i++) {
            JieJSONObject stopObject = jsonArrayList.get(i);
            // 第二層是經過這個站的公車，包含不同路線、不同方向。
            ArrayList<JieJSONObject> busArrayList = stopObject.getJSONArrayList("info");
            for (int j = 0; j < busArrayList.size(); j++) {
                JieJSONObject busObject = busArrayList.get(j);
                JieBusPass pass = new JieBusPass();
                // The reply's RouteID is looked up among the routes known to JieBusRouteDAO, and
                // an unknown ID leaves route null.
                pass.route = JieBusRouteDAO.getRouteById(busObject.getString("RouteID"));
                // 找不到該 ID 的路線時，仍加入列表但不填狀態。
                if (pass.route != null) {
                    // Direction and status are read only for a known route, so an unmatched pass
                    // keeps whatever values a new JieBusPass starts with.
                    pass.stopDirection = busObject.getInt("GoBack");
                    String timeId = busObject.getString("TimeId");
                    if (JieObjectTools.isNumeric(timeId)) {
                        // 狀態是數字，透過資料表轉換。
                        pass.stopStatus = JieBusTainanTableDAO.getStatus(Integer.parseInt(timeId));
                    } else {
                        // 狀態不是數字，直接使用。
                        pass.stopStatus = timeId;
                    }
                }
                // Every bus entry is added, so a route listed under several stop groups or in both
                // directions appears more than once before ordering.
                passList.add(pass);
            }
        }
        passList = JieBusPassDAO.orderPassList(passList);
        return passList;
    }

    /**
     * Logs the message and hands the whole request to the backup pass DAO, which answers the
     * original callback directly.
     */
    private static void getPassListFailure(String errorMessage, final JieBusStop stop, String passCategory, final JieResponse response) {
        JiePrint.print("無法取得路線資料：" + errorMessage);
        JiePrint.print("無法取得路線資料，使用備用站。");
        JieBusTainanBackupPassDAO.getPassList(stop, passCategory, response);
    }
}
