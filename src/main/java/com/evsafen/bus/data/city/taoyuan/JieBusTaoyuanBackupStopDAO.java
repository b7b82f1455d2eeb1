package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXStopDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

/**
 * 桃園公車備用站。
 */
public class JieBusTaoyuanBackupStopDAO {

	/**
	 * 取得附近站牌列表。<br>
	 * 
	 * @param location 定位資料。
	 * @param response The hander that executes the result.
	 */
	public static void getNearStopList(JieLocation location, JieResponse response) {
		// Near-stop lookup for Taoyuan goes only through TDX, using the city key "Taoyuan".
		JieBusTDXStopDAO.getNearStopList("Taoyuan", location, response);
	}

}
