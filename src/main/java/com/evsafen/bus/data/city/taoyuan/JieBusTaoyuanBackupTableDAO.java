/*
 * Fetches a Taoyuan route's timetable by handing it to the TDX table DAO with the city fixed to
 * Taoyuan.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;

/**
 * 桃園公車備用站。
 */
public class JieBusTaoyuanBackupTableDAO {

	public void getTable(JieBusRoute route, JieResponse response) {
		JieBusTDXTableDAO tableDAO = new JieBusTDXTableDAO();
		tableDAO.getTable("Taoyuan", route, response);
	}

}
