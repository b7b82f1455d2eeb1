package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

public class JieBusKaohsiungBackupPassDAO {

    public static void getPassList(JieBusStop targetStop, String accRoute, JieResponse response) {
        JieBusTDXPassDAO.getPassList("Kaohsiung", targetStop, accRoute, response);
    }

}
