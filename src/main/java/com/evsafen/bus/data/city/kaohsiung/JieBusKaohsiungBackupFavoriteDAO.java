/*
 * Gets favorite stop statuses from JieBusTDXFavoriteDAO with the city key "Kaohsiung";
 * JieBusKaohsiungFavoriteDAO uses it outside Taiwan.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;

import java.util.ArrayList;

public class JieBusKaohsiungBackupFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JieBusTDXFavoriteDAO.getFavoriteStatus("Kaohsiung", favoriteList, response);
    }

}
