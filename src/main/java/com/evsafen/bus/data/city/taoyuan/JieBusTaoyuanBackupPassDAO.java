package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

/**
 * 桃園公車備用站。
 */
public class JieBusTaoyuanBackupPassDAO {

	/**
	 * 取得路線列表。<br>
	 * 路線列表有路線基礎資料。<br>
	 * 
	 * @param stop     查詢站資料。
	 * @param response The hander that executes the result.
	 */
	public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
		// Unlike the primary source, this path has no withStatus flag, so it never fetches
		// per-route status.
		JieBusTDXPassDAO.getPassList("Taoyuan", stop, passCategory, response);
	}

}
