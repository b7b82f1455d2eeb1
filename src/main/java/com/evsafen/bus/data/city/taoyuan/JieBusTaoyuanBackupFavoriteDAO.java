package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;

import java.util.ArrayList;

/**
 * 桃園公車備用站。
 */
public class JieBusTaoyuanBackupFavoriteDAO {

	/**
	 * 取得最愛站動態。
	 * 
	 * @param favoriteList used to ArrayList<JieBusFavorite>
	 * @param response     The hander that executes the result.
	 */
	public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
		// Delegates to the TDX favorite source under the city key "Taoyuan"; results and failures
		// go straight to the same response.
		JieBusTDXFavoriteDAO.getFavoriteStatus("Taoyuan", favoriteList, response);
	}

}
