/*
 * Finds stops near a given location through JieBusTDXStopDAO with the city key "Kaohsiung".
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

public class JieBusKaohsiungBackupStopDAO {

    public static void getNearStopList(JieLocation myLocation, JieResponse response) {
        JieBusTDXStopDAO.getNearStopList("Kaohsiung", myLocation, response);
    }

}
