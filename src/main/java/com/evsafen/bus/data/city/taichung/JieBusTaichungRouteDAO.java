/*
 * Gives Taichung access to route data by forwarding to the TDX route lookups with the city fixed
 * to "Taichung". It has a returning form, a callback form, and a search. The search loads the full
 * list through the callback form, then narrows it with JieBusRouteDAO.queryRouteList before
 * passing it on.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.ArrayList;

public class JieBusTaichungRouteDAO {

    public static ArrayList<JieBusRoute> getRouteList() {
        return JieBusTDXRouteDAO.getRouteList("Taichung");
    }

    public static void getRouteList(JieResponse response) {
        JieBusTDXRouteDAO.getRouteList("Taichung", response);
    }

    public static void queryRouteList(String query, JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                // Unchecked cast: relies on the TDX callback delivering an ArrayList of
                // JieBusRoute.
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) object;
                routeList = JieBusRouteDAO.queryRouteList(query, routeList);
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                // Load errors pass through unchanged; no filtering is attempted.
                response.onFailure(error);
            }
        });
    }

}
