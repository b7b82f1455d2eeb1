/*
 * Delegates each table request to a new TDX table DAO, passing the LienchiangCounty city key and
 * false.
 */
package com.evsafen.bus.data.city.lienchiang;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;

/**
 * 路線時刻表資料
 */
public class JieBusLienchiangTableDAO {

    public void getTable(JieBusRoute route, JieResponse response) {
        new JieBusTDXTableDAO().getTable(_CITY, route, response, false);
    }

    final private static String _CITY = "LienchiangCounty";
}
