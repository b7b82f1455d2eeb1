/*
 * Looks up routes passing a stop in Tainan by forwarding stop and category unchanged to the TDX
 * pass lookup with the city set to "Tainan".
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

public class JieBusTainanBackupPassDAO {

    public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
        String city = "Tainan";
        JieBusTDXPassDAO.getPassList(city, stop, passCategory, response);
    }

}
