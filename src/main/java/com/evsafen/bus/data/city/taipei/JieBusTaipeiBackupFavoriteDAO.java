/*
 * Refreshes the stop status of each saved favorite by loading its route table one route at a time
 * and copying the matching stop's status onto the favorite. getFavoriteStatus runs the loop inside
 * a JieLoader, pauses 750 ms before each route and stops once the activity captured at the start
 * is finishing. Each table callback replaces that favorite in the caller's list and reports the
 * whole list again. Because getTable reports success more than once per route, the caller sees
 * repeated onSuccess calls as results arrive.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusTaipeiBackupFavoriteDAO {

	/**
	 * Captured from JieActivity.currentActivity on each call so the loop can check whether that
	 * screen is closing.
	 */
	private static JieActivity currentActivity;

	public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
		currentActivity = JieActivity.currentActivity;

		new JieLoader(favoriteList.size()) {
			public void load() {
				for (int i = 0; i < favoriteList.size(); i++) {
					if (currentActivity.isFinishing()) {
						return;
					}
					EvsaFenTools.sleepMillis(750);

					final int index = i;
					final JieBusFavorite favorite = favoriteList.get(index);
					JieBusRoute route = favorite.getRoute();
					// Copies the favorite's saved direction onto the route object that getTable
					// receives.
					route.direction = favorite.stopDirection;

					// Get route dynamic
					new JieBusTaipeiBackupTableDAO().getTable(route, new JieResponse() {
						@Override
						public void onSuccess(Object responseObject, JiePassObject currentPass) {
							JieBusTable table = (JieBusTable) responseObject;

							// Direction 0 reads the go stop list; any other value reads the back
							// list.
							if (favorite.stopDirection == 0) {
								favoriteList.set(index, updateFavoriteStopStatus(favorite, table.goStopList));
							} else {
								favoriteList.set(index, updateFavoriteStopStatus(favorite, table.backStopList));
							}
							response.onSuccess(favoriteList);
						}

						@Override
						public void onFailure(String message, JiePassObject currentPass) {
							// Only a failure for the first favorite is passed on to the caller;
							// later failures leave their entries as they were.
							if (index == 0) {
								getFavoriteStatusFailure(message, favoriteList, response);
							}
						}
					});
				}
			}

			public void complete() {
			}
		};
	}

	// Update favorite status content
	private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieBusStop> stopList) {
		for (JieBusStop stop : stopList) {
			if (favorite.stopId.equals(stop.id)) {
				favorite.stopStatus = stop.status;
				break;
			}
		}
		// A saved stop id longer than six characters gets this fixed message even when a matching
		// stop was found above. For example, a seven-character id always ends with this text.
		if (favorite.stopId.length() > 6) {
			favorite.stopStatus = "路線已更新請移除重加";
		}
		return favorite;
	}

	// Handle on get favorite status failure
	private static void getFavoriteStatusFailure(String error, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
		JiePrint.print("無法取得公車動態：" + error);
		response.onFailure(error);
	}

}
