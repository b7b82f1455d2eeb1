/*
 * Forwards a stop's pass-list request, category and callback to JieBusTDXPassDAO with the city key
 * "Kaohsiung".
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

public class JieBusKaohsiungBackupPassDAO {

    public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
        JieBusTDXPassDAO.getPassList("Kaohsiung", stop, passCategory, response);
    }

}
