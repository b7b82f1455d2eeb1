/*
 * Supplies inter-city bus routes, either from a bundled JSON asset or through the online route
 * service. The asset is parsed once into the static routeList. Each sub-route becomes a route
 * whose stop names are cut from its Headsign text, swapped for return trips and then adjusted for
 * sub-routes whose id appears only once. queryRouteList picks the path from the query: a number is
 * matched against the loaded list, a known city name is sent online with the local list as
 * fallback, and anything else goes to a server keyword search. Results reach callers through
 * JieResponse callbacks rather than return values.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class JieBusInterCityRouteDAO {

	/**
	 * Stays null until the asset load in getRouteList(JieResponse) succeeds; after that every
	 * caller reuses it and it is never reloaded.
	 */
	private static ArrayList<JieBusRoute> routeList;

	/**
	 * Synchronous accessor that logs and returns null when called before the asynchronous load has
	 * finished, so callers must handle null.
	 */
	public static ArrayList<JieBusRoute> getRouteList() {
		if (routeList == null) {
			JiePrint.print("尚未初始化完成");
		}
		return routeList;
	}

	/**
	 * Answers at once from the cache; otherwise reads and parses the asset in a JieLoader and
	 * reports in complete(), where a non-null routeList means success and otherwise the captured
	 * exception message goes to the failure handler.
	 */
	public static void getRouteList(final JieResponse response) {
		if (routeList != null) {
			response.onSuccess(routeList);
			return;
		}
		// 載入路線資料
		new JieLoader() {
			private String error = null;
			@Override
			public void load() {
				try {
					// 路線資料
					String input = JieIOTools.readAssets("InterCity/BusRouteInterCity.json");
					// Assigned only if parsing finishes without throwing, so a failed parse leaves
					// the cache null and a later call tries the load again.
					routeList = parseRouteList(input);
				} catch (Exception e) {
					error = e.getLocalizedMessage();
				}
			}

			@Override
			public void complete() {
				if (routeList != null) response.onSuccess(routeList);
				else getRouteListFailure(error, response);
			}

		};
	}

	/**
	 * 建立路線資料
	 */
	private static ArrayList<JieBusRoute> parseRouteList(String input) throws Exception {
		ArrayList<JieBusRoute> retList = new ArrayList<JieBusRoute>();
		JieJSONObject json = new JieJSONObject(input);
		// The top-level array holds routes, each with a SubRoutes array, and the result is one
		// flat list of sub-routes, so a route with outbound and return sub-routes adds two
		// entries.
		for (JieJSONObject jsonRoute : json.getJSONArrayList()) {
			for (JieJSONObject jsonSubRoute : jsonRoute.getJSONArrayList("SubRoutes")) {
				retList.add(parseRoute(jsonSubRoute));
			}
		}
		return fixOneWayRoute(retList);
	}

	/**
	 * 顯示縣市區間路線共用編號處理
	 */
	private static ArrayList<JieBusRoute> fixOneWayRoute(ArrayList<JieBusRoute> routeList) {

		// 記錄路線編號重複的次數
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// Only whether an id was seen once or more matters, so any repeat is stored as 2 rather
		// than a true count; ids 1234, 1234, 5678 give {1234=2, 5678=1}.
		for (JieBusRoute route : routeList) {
			if (map.containsKey(route.id)) {
				map.put(route.id, 2);
			} else {
				map.put(route.id, 1);
			}
		}

		Set<String> keys = map.keySet();
		for (String id : keys) {
			// 只出現一次的單程路線需要調整起訖站
			if (map.get(id) == 1) {
				JieBusRoute route = (JieBusRoute) JieArrayListTools.getObjectByKey("id", id, routeList);

				if (route.direction == 0) { // 去程
					route.departureStopName = route.destinationStopName;
				} else if (route.direction == 1) { // 返程
					route.destinationStopName = route.departureStopName;
				}
			}
		}

		return routeList;
	}

	/**
	 * 路線物件
	 */
	private static JieBusRoute parseRoute(JieJSONObject jsonRoute) throws Exception {
		// The id is SubRouteID with its last character dropped, so 12341 becomes 1234, which lets
		// sibling sub-routes share one id in fixOneWayRoute; an empty SubRouteID makes substring
		// throw, which the loader reports as a load failure.
		JieBusRoute route = new JieBusRoute();
		route.city = "InterCity";
		// 路線編號
		route.id = jsonRoute.getString("SubRouteID");
		// 路線編號去掉最後一個字元
		route.id = route.id.substring(0, route.id.length() - 1);
		// 路線標籤
		route.name = jsonRoute.getObject("SubRouteName").getString("Zh_tw");
		// 路線描述
		route.desc = jsonRoute.getString("Headsign");
		// 路線起訖站
		route = getRouteDepartureAndDestinationStopName(route);
		// 去返程代碼
		route.direction = jsonRoute.getInt("Direction");
		// Stop names were taken from Headsign in written order, so a return trip swaps them: a
		// Headsign of A-B gives departure B and destination A.
		if (route.direction == 1) { // 返程
			String temp = route.departureStopName;
			route.departureStopName = route.destinationStopName;
			route.destinationStopName = temp;
		}
		return route;
	}

	/**
	 * Turns the dash-like characters and the arrow in desc into a plain hyphen, then takes the
	 * first and last hyphen-separated parts as departure and destination; middle parts are
	 * ignored, so A-B-C gives A and C. Without any hyphen the stop names keep their previous
	 * values. JieBusInterCityRouteEBusDAO.parseRoute also calls this.
	 */
	public static JieBusRoute getRouteDepartureAndDestinationStopName(JieBusRoute route) {
		/*
		这里几个符号都是一样的，但是编码却不同：
		Fullwidth hyphen-minus (－) U+FF0D 连字符－unicode 65293
		Em dash (—) U+2014 破折号—unicode 8212
		Box drawings light horizontal (─) U+2500 画线─unicode 9472
		En dash (–) U+2013 破折号–unicode 8211 “-” 是正常的连接符；
		*/
		route.desc = route.desc.replace("－", "-");
		route.desc = route.desc.replace("—", "-");
		route.desc = route.desc.replace("─", "-");
		route.desc = route.desc.replace("–", "-");
		route.desc = route.desc.replace("→", "-");

		if (route.desc.contains("-")) {
			// String.split drops trailing empty parts, so a desc of A- yields only A and both stop
			// names become A, while a leading hyphen gives an empty departure.
			String[] stops = route.desc.split("-");
			route.destinationStopName = removeRouteDescTags(stops[stops.length - 1]);
			route.departureStopName = removeRouteDescTags(stops[0]);
		}

		return route;
	}

	/**
	 * 清除路線描述中的標籤，例如：彰化汽車[客]興華路-花壇(華南加油站)
	 */
	private static String removeRouteDescTags(String input) {
		// Each opening bracket, half- or full-width, is handed to substringTo in turn, and
		// afterwards any ) and ] left in the text are deleted.
		if (input.contains("(")) {
			input = JieStringTools.substringTo(input, "(");
		}
		if (input.contains("（")) {
			input = JieStringTools.substringTo(input, "（");
		}
		if (input.contains("[")) {
			input = JieStringTools.substringTo(input, "[");
		}
		if (input.contains("［")) {
			input = JieStringTools.substringTo(input, "［");
		}
		input = input.replace(")", "");
		input = input.replace("]", "");
		return input;
	}

	/**
	 * The detailed message only goes to the log; the caller gets a fixed text.
	 */
	private static void getRouteListFailure(String msg, JieResponse response) {
		JiePrint.print("無法載入路線資料：" + msg);
		response.onFailure("無法載入路線資料");
	}

	/**
	 * Numeric queries are matched locally, names found in JieBusInterCityDAO.getCityList() go to
	 * the city query, and every other string becomes a server keyword search.
	 */
	public static void queryRouteList(final String query, final JieResponse response) {
		// 用路線編號查詢
		if (JieObjectTools.isNumeric(query)) {
			// 取得路線資料
			getRouteList(new JieResponse() {

				@Override
				public void onSuccess(Object result, JiePassObject passObject) {
					final ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) result;

					// 顯示網路連接動畫
					((JieUIActivity) JieActivity.currentActivity).showLoading();

					// 呼叫 JieDelayCall 可以避免重複卡介面的問題
					JieDelayCall.delay(0.01, new JieCallback() {

						@Override
						public void onComplete(Object result, JiePassObject passObject) {
							// load() is called directly on this loader, filtering the list
							// captured from getRouteList with JieBusRouteDAO.queryRouteList.
							new JieLoader() {
								private ArrayList<JieBusRoute> queryRouteList = new ArrayList<JieBusRoute>();

								@Override
								public void load() {
									// 取得路線資料
									queryRouteList = JieBusRouteDAO.queryRouteList(query, routeList);
								}

								@Override
								public void complete() {
									// 關閉網路連接動畫
									((JieUIActivity) JieActivity.currentActivity).closeLoading();
									// 回傳路線資料
									response.onSuccess(queryRouteList);
								}
							}.load();
						}

					});
				}

				@Override
				public void onFailure(String msg, JiePassObject passObject) {
					response.onFailure(msg);
				}

			});
			return;
			// 用縣市名稱查詢
		} else if (JieBusInterCityDAO.getCityList().contains(query)) {
			// In online mode the route service is asked for routes of the city; a failure
			// increments JieBusInterCityDAO.backupModeCount and repeats the query on the bundled
			// list.
			if (!JieBusInterCityDAO.isBackupMode()) { // 線上模式
				// 用縣市名稱取得路線
				JieBusInterCityRouteEBusDAO.queryRouteListByCity(query, new JieResponse() {

					@Override
					public void onSuccess(Object result, JiePassObject passObject) {
						// 回傳路線資料
						response.onSuccess(result);
					}

					@Override
					public void onFailure(String msg, JiePassObject passObject) {
						JieBusInterCityDAO.backupModeCount++;
						JiePrint.print("使用本地資料查詢 JieBusInterCityDAO.backupModeCount = " + JieBusInterCityDAO.backupModeCount);
						queryRouteListByCityFromLocalData(query, query, response);
					}

				});
			} else { // 讀取本地資料庫
				queryRouteListByCityFromLocalData(query, query, response);
			}
		} else {
			// 關鍵字查詢
			JieBusInterCityRouteEBusDAO.queryRouteListFromServer(query, response);

		}
	}

	/**
	 * 讀取本地資料庫查詢路線
	 * 
	 * @param departureCity
	 *            起站城市
	 * @param destinationCity
	 *            訖站城市
	 */
	public static void queryRouteListByCityFromLocalData(final String departureCity, final String destinationCity, final JieResponse response) {
		// The 市 and 縣 characters are removed from both names, so matching uses the names without
		// them.
		String[] removeStrings = new String[] { "市", "縣" };
		final String departure = JieStringTools.removeStrings(departureCity, removeStrings);
		final String destination = JieStringTools.removeStrings(destinationCity, removeStrings);
		// 取得路線資料
		getRouteList(new JieResponse() {

			@Override
			public void onSuccess(Object result, JiePassObject passObject) {
				ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) result;
				ArrayList<JieBusRoute> retList = new ArrayList<JieBusRoute>();
				for (JieBusRoute route : routeList) {
					int depIndex = route.desc.indexOf(departure);
					int desIndex = route.desc.indexOf(destination);
					// A route matches when its desc contains both names and the departure name
					// occurs no later than the destination name. A desc of 臺中-彰化 with departure 臺中
					// and destination 彰化 gives indexes 0 and 3 and matches, while reversed it
					// gives 3 and 0 and is skipped. With equal names, as queryRouteList passes
					// them, any desc containing the name matches.
					if (depIndex != -1 && desIndex != -1 && depIndex <= desIndex) {
						retList.add(route);
					}
				}
				response.onSuccess(retList);
			}

			@Override
			public void onFailure(String msg, JiePassObject passObject) {
				JiePrint.print("查無路線資料：" + msg);
				// The loader's message is logged and the caller gets a fixed text.
				response.onFailure("查無路線資料");
			}

		});

	}

}
