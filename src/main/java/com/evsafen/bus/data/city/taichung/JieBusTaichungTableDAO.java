/*
 * Loads a Taichung route's timetable with live status, from TDX unless backup mode is on, in which
 * case JieBusTaichungBackupTableDAO is used. Unlike the favourite and pass DAOs, it falls back
 * only on the exact error "無法取得公車動態". Any other TDX error goes to the caller. Each fallback
 * increments the shared JieBusTaichungDAO counter.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

public class JieBusTaichungTableDAO {

    /**
     * Instance method, so callers must create a JieBusTaichungTableDAO first.
     */
    public void getTable(JieBusRoute route, JieResponse response) {
        if (JieBusTaichungDAO.isBackupMode() == false) {
            JieBusTDXTableDAO tableDAO = new JieBusTDXTableDAO();
            tableDAO.getTable("Taichung", route, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObject) {
                    response.onSuccess(object);
                }

                @Override
                public void onFailure(String error, JiePassObject passObject) {
                    // Exact string match: a route-loading error with different text is reported to
                    // the caller and does not count toward backup mode.
                    if (error.equals("無法取得公車動態")) {
                        getTableStatusFailure(route, response);
                    } else {
                        response.onFailure(error);
                    }
                }
            }, false);
        } else {
            JieBusTaichungBackupTableDAO tableDAO = new JieBusTaichungBackupTableDAO();
            tableDAO.getTable(route, response);
        }
    }

    private static void getTableStatusFailure(JieBusRoute route, JieResponse response) {
        JiePrint.print("無法取得公車動態，使用備用站。");
        // Counts toward the threshold of three shared with the other Taichung DAOs.
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupTableDAO tableDAO = new JieBusTaichungBackupTableDAO();
        tableDAO.getTable(route, response);
    }

}
