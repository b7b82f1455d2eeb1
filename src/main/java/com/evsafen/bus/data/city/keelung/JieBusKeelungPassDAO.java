/*
 * Lists the Keelung routes that pass a stop, looked up by the stop's name. Each pathInfo entry
 * under every data element becomes a pass. Its route is resolved through the shared route lookup
 * by path id, and entries with no known route are discarded. The remaining passes are filtered by
 * category and ordered before delivery, with a 3000 ms request timeout.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungPassDAO {

    public static void getPassList(final JieBusStop stop, final String passCategory, final JieResponse response) {
        // The query is keyed on stop.name, appended as is, not on the stop id.
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_routeFromStopId.jsp?stopName=" + stop.name + "&Lang=cht&apiParam=2&prj=kl";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {

            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(object.toString());
                    // Filtering by category happens before ordering, so only matching passes are
                    // sorted and delivered.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(JieBusPassDAO.orderPassList(passList));
                } catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), stop, passCategory, response);
                }
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getPassListFailure(error, stop, passCategory, response);
            }

        }, 3000);
    }

    private static ArrayList<JieBusPass> parsePassList(String jsonString) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        // The Time field is copied unchanged as the pass status. The route lookup runs before the
        // null check, so an unknown PathId only drops that entry.
        for (JieJSONObject data : jsonObject.getJSONArrayList("data")) {
            for (JieJSONObject pathInfo : data.getJSONArrayList("pathInfo")) {
                JieBusPass pass = new JieBusPass();
                pass.stopId = pathInfo.getString("StopId");
                pass.route = JieBusRouteDAO.getRouteById(pathInfo.getString("PathId"));
                pass.stopStatus = pathInfo.getString("Time");
                if (pass.route != null) {
                    passList.add(pass);
                }
            }
        }
        return passList;
    }

    private static void getPassListFailure(String error, JieBusStop stop, String passCategory, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + error);
        response.onFailure("無法取得路線資料");
    }

}
