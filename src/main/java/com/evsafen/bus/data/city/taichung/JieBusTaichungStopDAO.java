/*
 * Finds bus stops near a location by delegating to the TDX stop lookup with the city fixed to
 * Taichung.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

public class JieBusTaichungStopDAO {

    public static void getNearStopList(JieLocation location, JieResponse response) {
        JieBusTDXStopDAO.getNearStopList("Taichung", location, response);
    }

}
