/*
 * Loads a route table by creating a new JieBusTDXTableDAO per call with the city key "Kaohsiung".
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;

public class JieBusKaohsiungBackupTableDAO {

    public void getTable(JieBusRoute route, JieResponse response) {
        new JieBusTDXTableDAO().getTable("Kaohsiung", route, response);
    }

}
