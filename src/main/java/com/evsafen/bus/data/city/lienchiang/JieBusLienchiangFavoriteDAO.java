/*
 * Passes favorite-stop status lookups for LienchiangCounty straight to the shared TDX favorite
 * DAO, with false as its final argument.
 */
package com.evsafen.bus.data.city.lienchiang;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;

import java.util.ArrayList;

public class JieBusLienchiangFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JieBusTDXFavoriteDAO.getFavoriteStatus(_CITY, favoriteList, response, false);
    }

    final private static String _CITY = "LienchiangCounty";
}
