package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.ui.handler.JieResponse;

/**
 * 桃園公車備用站。
 */
public class JieBusTaoyuanBackupRouteDAO {

	/**
	 * 取得路線列表。<br>
	 * 
	 * @param response The hander that executes the result.
	 */
	public static void getRouteList(JieResponse response) {
		// Loads the route list from TDX under the city key "Taoyuan".
		JieBusTDXRouteDAO.getRouteList("Taoyuan", response);
	}

}
