/*
 * Finds stops near a location by passing the request to the TDX stop DAO with the city key
 * "Keelung".
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

public class JieBusKeelungStopDAO {

    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        JieBusTDXStopDAO.getNearStopList("Keelung", location, response);
    }

}
