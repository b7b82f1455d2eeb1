/*
 * Refreshes the live arrival status of each saved favorite stop from the Taoyuan bus GraphQL
 * service and writes it into each favorite's stopStatus. A background loader walks the list and
 * posts one route-estimate query per favorite, half a second apart. It stops early if the current
 * activity is finishing. Each successful reply is parsed by updateFavoriteStatus, and then the
 * whole list is reported again, so the caller sees the list fill in over several callbacks. If the
 * first favorite's request or parse fails, the whole list is handed to the TDX-based backup DAO
 * instead.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 桃園公車。 最愛站。
 */
public class JieBusTaoyuanFavoriteDAO {

	/** 目前操作的 Activity */
	private static JieActivity currentActivity;

	/**
	 * 取得最愛站動態。
	 * 
	 * @param favoriteList used to ArrayList<JieBusFavorite>
	 * @param response     The hander that executes the result.
	 */
	public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
		// Stored in a static field, so a later call to getFavoriteStatus replaces the activity
		// that a still-running loop checks.
		currentActivity = JieActivity.currentActivity;
		new JieLoader(favoriteList.size()) {
			@Override
			public void load() {
				for (int i = 0; i < favoriteList.size(); i++) {
					// Leaving here skips the remaining favorites without reporting anything
					// further to the caller.
					if (currentActivity.isFinishing()) {
						return;
					}
					// Spaces the requests 500 ms apart, so ten favorites take about five seconds
					// just to dispatch.
					EvsaFenTools.sleepMillis(500);

					JieBusFavorite favorite = favoriteList.get(i);
					JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql favorite.routeId = " + favorite.routeId);
					String url = "https://ebus.tycg.gov.tw/ebus/graphql";
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("content-type", "application/json");
					// Only routeId is spliced into the query; the stop and direction are matched
					// afterwards against the returned estimate nodes.
					String data = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":"
							+ favorite.routeId
							+ "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    departure\\n    destination\\n    buses {\\n      ...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    stations {\\n      ...routeStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesInEstimateTimeFragment on RouteBusConnection {\\n  edges {\\n    node {\\n      id\\n      type\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment routeStationsFragment on RouteStationConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
					// Copied to a final local so the callback can tell whether this reply belongs
					// to the first favorite.
					final int index = i;
					JieHttpClient.postJson(url, map, data, new JieResponse() {
						@Override
						public void onSuccess(Object object, JiePassObject passObject) {
							try {
								updateFavoriteStatus(favorite, object.toString());
								// Reports the full list, not just this favorite, after every
								// successful reply.
								response.onSuccess(favoriteList);
							} catch (Exception ex) {
								// Only a failure on the first favorite switches to the backup;
								// failures on later entries are dropped, and those favorites keep
								// their previous status.
								if (index == 0) {
									getFavoriteStatusFailure(ex.getLocalizedMessage(), favoriteList, response);
								}
							}
						}

						@Override
						public void onFailure(String message, JiePassObject passObject) {
							if (index == 0) {
								getFavoriteStatusFailure(message, favoriteList, response);
							}
						}
					}, 3000);
				}
			}

			@Override
			public void complete() {
			}
		};
	}

	/**
	 * 解析取得最愛站路線資料。
	 * 
	 * @param favorite 更新動態的最愛站資料。
	 * @param json     json.
	 * @throws Exception 解析失敗。
	 */
	private static void updateFavoriteStatus(JieBusFavorite favorite, String json) throws Exception {
		JieJSONObject jsonObject = new JieJSONObject(json);
		ArrayList<JieJSONObject> edges = jsonObject.getObject("data").getObject("route").getObject("estimateTimes")
				.getJSONArrayList("edges");
		for (JieJSONObject edge : edges) {
			JieJSONObject node = edge.getObject("node");
			// goBack is 1-based while stopDirection is 0-based, so direction 0 matches goBack 1;
			// the node id must also equal the saved stop id.
			if (favorite.stopDirection + 1 == node.getInt("goBack") && favorite.stopId.equals(node.getString("id"))) {
				// Later checks override earlier ones: the default not-departed text, then
				// comeTime, then suspended, then non-operating day, and finally the first eta's
				// etaTime wins over all.
				favorite.stopStatus = "未發車";
				String comeTime = node.getString("comeTime");
				if (!comeTime.equals("")) {
					favorite.stopStatus = comeTime;
				}
				if (node.getBoolean("isSuspended")) {
					favorite.stopStatus = "末班已過";
				}
				if (!node.getBoolean("isOperationDay")) {
					favorite.stopStatus = "未營運";
				}
				// Only the first eta is used, and its etaTime is turned into display text by
				// JieBusTaoyuanTableDAO.getStatus.
				ArrayList<JieJSONObject> arrivals = node.getJSONArrayList("etas");
				if (arrivals.size() > 0) {
					JieJSONObject jsonArrival = arrivals.get(0);
					if (jsonArrival.contains("etaTime")) {
						favorite.stopStatus = JieBusTaoyuanTableDAO.getStatus(jsonArrival.getInt("etaTime"));
					}
				}
				// Stops at the first matching node, so any later node with the same stop and
				// direction is ignored.
				break;
			}
		}
		// When no node matched, the status is left as it was; if that is still the loading
		// placeholder, the user is told the route changed and to remove and re-add the favorite.
		if (favorite.stopStatus.equals("載入中")) {
			favorite.stopStatus = "路線已更新請移除重加";
		}
	}

	/**
	 * 取得最愛站動態失敗。
	 * 
	 * @param message
	 * @param response The hander that executes the result.
	 */
	private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> favoriteList,
			JieResponse response) {
		JiePrint.print("無法取得公車動態：" + message);
		JiePrint.print("無法取得公車路線，使用備用站。");
		// Hands the same list and response to the TDX-backed Taoyuan DAO, which then delivers the
		// result.
		JieBusTaoyuanBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
	}

}
