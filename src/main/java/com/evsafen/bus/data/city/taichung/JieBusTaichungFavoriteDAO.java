/*
 * Fetches arrival status for a list of favourite stops in Taichung, first through the TDX
 * favourite lookup with the city fixed to "Taichung", and through JieBusTaichungBackupFavoriteDAO
 * when backup mode is already on or the TDX call fails. Each TDX failure bumps the shared counter
 * in JieBusTaichungDAO, so after three failures later calls skip TDX and go straight to the
 * backup.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusTaichungFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        if (JieBusTaichungDAO.isBackupMode() == false) {
            JieBusTDXFavoriteDAO.getFavoriteStatus("Taichung", favoriteList, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObject) {
                    response.onSuccess(object);
                }

                @Override
                public void onFailure(String error, JiePassObject passObject) {
                    // Any TDX error, whatever its text, falls back instead of reaching the caller.
                    getFavoriteStatusFailure(favoriteList, response);
                }
            }, false);
        } else {
            JieBusTaichungBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
        }
    }

    private static void getFavoriteStatusFailure(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態，使用備用站。");
        // Counts toward the threshold of three checked by JieBusTaichungDAO.isBackupMode.
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
    }

}
