/*
 * Loads the Tainan route list by forwarding the callback to the TDX route lookup.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.ui.handler.JieResponse;

public class JieBusTainanBackupRouteDAO {

    public static void getRouteList(JieResponse response) {
        String city = "Tainan";
        JieBusTDXRouteDAO.getRouteList(city, response);
    }

}
