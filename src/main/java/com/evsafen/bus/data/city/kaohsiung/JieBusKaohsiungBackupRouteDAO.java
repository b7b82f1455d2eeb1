/*
 * Fetches the route list through JieBusTDXRouteDAO with the city key "Kaohsiung".
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.ui.handler.JieResponse;

public class JieBusKaohsiungBackupRouteDAO {

    public static void getRouteList(JieResponse response) {
        JieBusTDXRouteDAO.getRouteList("Kaohsiung", response);
    }

}
