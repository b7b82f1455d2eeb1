/*
 * Finds stops near a location by delegating to the TDX stop DAO with the city fixed to "Tainan".
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

public class JieBusTainanStopDAO {
    public static void getNearStopList(JieLocation location, JieResponse response) {
        JieBusTDXStopDAO.getNearStopList("Tainan", location, response);
    }
}
