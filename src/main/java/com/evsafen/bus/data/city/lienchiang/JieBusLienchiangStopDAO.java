/*
 * Forwards nearby-stop lookups for a location to the shared TDX stop DAO under the
 * LienchiangCounty city key.
 */
package com.evsafen.bus.data.city.lienchiang;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

/**
 * 附近站牌資料
 */
public class JieBusLienchiangStopDAO {

    public static void getNearStopList(JieLocation location, JieResponse response) {
        JieBusTDXStopDAO.getNearStopList(_CITY, location, response);
    }

    final private static String _CITY = "LienchiangCounty";

}
