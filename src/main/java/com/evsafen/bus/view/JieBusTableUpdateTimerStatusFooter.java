/*
 * Status footer for one bus route: it shows the last update time and reloads the route's
 * JieBusTable through JieBusTableDAO, passing the table or the error on to a caller's JieResponse.
 */
package com.evsafen.bus.view;

import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

public abstract class JieBusTableUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {
	private JieBusRoute route;
	
	public JieBusTableUpdateTimerStatusFooter(JieUIActivity activity, JieBusRoute route) {
		super(activity, JieBusTableDAO.getTableUpdateTime(), 60 * 3);
		this.route = route;
	}
	
	public void counting() {
		// Parses lastUpdateTime with the pattern yyyy/MM/dd HH:mm:ss and shows only its HH:mm:ss
		// part.
		descTextView.setText("最後更新時間：" + JieDateTools.getStringFromDate(JieDateTools.getDateFromString(lastUpdateTime, "yyyy/MM/dd HH:mm:ss"), "HH:mm:ss"));
	}
	
	public void update(final JieResponse response) {
		valueTextView.setText("正在載入公車動態中...");
		
		new JieBusTableDAO().getTable(route, new JieResponse() {
			@Override
			public void onSuccess(Object content, JiePassObject passObject) {
				// The timestamps are refreshed before the table is handed on, and updateTime is
				// read again from the DAO.
				updateLastUpdateTime();
				updateTime = JieBusTableDAO.getTableUpdateTime();
				
				JieBusTable table = (JieBusTable) content;
				
				response.onSuccess(table);
			}
			@Override
			public void onFailure(String error, JiePassObject passObject) {
				// On failure, updateFail runs first, and then the caller's onFailure receives the
				// same error.
				updateFail(error, response);

				response.onFailure(error);
			}
		});
	}

}
