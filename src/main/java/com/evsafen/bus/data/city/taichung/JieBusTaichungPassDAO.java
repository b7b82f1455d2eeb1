/*
 * Loads the routes passing a Taichung stop for a given category, first from the TDX pass lookup
 * with the city fixed to "Taichung", and from JieBusTaichungBackupPassDAO when backup mode is on
 * or TDX fails. A failure increments the shared JieBusTaichungDAO counter, so three failures
 * switch every later call to the backup path.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

public class JieBusTaichungPassDAO {

    public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
        if (JieBusTaichungDAO.isBackupMode() == false) {
            JieBusTDXPassDAO.getPassList("Taichung", stop, passCategory, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObject) {
                    response.onSuccess(object);
                }

                @Override
                public void onFailure(String error, JiePassObject passObject) {
                    // Every TDX error is retried on the backup rather than passed on.
                    getPassListFailure(stop, passCategory, response);
                }
            }, false);
        } else {
            JieBusTaichungBackupPassDAO.getPassList(stop, passCategory, response);
        }
    }

    private static void getPassListFailure(JieBusStop stop, String passCategory, JieResponse response) {
        JiePrint.print("無法取得路線資料，使用備用站。");
        // Shares the counter with the favourite and table DAOs, so failures in any of them count
        // together.
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupPassDAO.getPassList(stop, passCategory, response);
    }

}
