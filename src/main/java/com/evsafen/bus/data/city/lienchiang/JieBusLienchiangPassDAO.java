/*
 * Forwards pass-route list requests for a stop to the shared TDX pass DAO, using the
 * LienchiangCounty city key and false.
 */
package com.evsafen.bus.data.city.lienchiang;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

/**
 * 路線通過資料
 */
public class JieBusLienchiangPassDAO {

    public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
        JieBusTDXPassDAO.getPassList(_CITY, stop, passCategory, response, false);
    }

    final private static String _CITY = "LienchiangCounty";
}
