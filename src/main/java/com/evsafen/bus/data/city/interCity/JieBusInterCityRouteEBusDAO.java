/*
 * Fetches bus route lists from the taiwanbus.tw eBUS query service and keeps them per city, keyed
 * by JieBusCityDAO.currentCity. getRouteList answers from a memory map, then from a JieLocalData
 * store or bundled assets, and still queries the service, whose success rewrites both the store
 * and the memory map for later calls. For cities merged with a county, a second query for the
 * county name is appended. Every parsed route gets its stop names from JieBusInterCityRouteDAO,
 * and inter-city routes are swapped for the matching entries of that class's asset list.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLocalData;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusInterCityRouteEBusDAO {

	/**
	 * Memory cache of route lists by city key; it first holds the local list and is overwritten
	 * once an online fetch succeeds.
	 */
	private static final HashMap<String, ArrayList<JieBusRoute>> routeMap = new HashMap<String, ArrayList<JieBusRoute>>();

	/**
	 * Logs and returns null when the current city has nothing cached yet.
	 */
	public static ArrayList<JieBusRoute> getRouteList() {
		if (routeMap.containsKey(JieBusCityDAO.currentCity)) {
			return routeMap.get(JieBusCityDAO.currentCity);
		} else {
			JiePrint.print("尚未初始化完成");
			return null;
		}
	}

	// 保存 local 路線資訊
	public static HashMap<String, JieLocalData> routeLocalDataMap = new HashMap<String, JieLocalData>();

	/**
	 * Answers the caller at most once: with the local list as soon as one exists, otherwise with
	 * the online result or the online failure. A local list does not stop the online query, whose
	 * result then only refreshes the caches.
	 */
	public static void getRouteList(final JieResponse response) {
		if (routeMap.containsKey(JieBusCityDAO.currentCity)) {
			response.onSuccess(routeMap.get(JieBusCityDAO.currentCity));
			return;
		}

		// The city is captured before any request, so the callbacks store their result under the
		// city that was current when the request started, even if currentCity changes meanwhile.
		final String routeCity = JieBusCityDAO.currentCity;
		final String localRouteListTag = routeCity + "_Local_Route_List_Data";

		// 讀取 Local 快取
		final ArrayList<JieBusRoute> localRouteList = getLocalRouteList(localRouteListTag);
		if (localRouteList != null) {
			// 快速回傳 localRouteList
			routeMap.put(JieBusCityDAO.currentCity, localRouteList);
			response.onSuccess(localRouteList);
		}

		final String city = getQueryCityName();
		// 取得路線資訊
		queryRouteListByCity(city, new JieResponse() {

			@Override
			public void onSuccess(Object result, JiePassObject passObject) {
				final ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) result;
				if (JieBusCityDAO.isCityWithCounty()) {
					// 縣市合併的行政區需要額外取得它的縣
					queryRouteListByCity(getCountyCityName(city), new JieResponse() {

						@Override
						public void onSuccess(Object result, JiePassObject passObject) {
							ArrayList<JieBusRoute> tmpList = (ArrayList<JieBusRoute>) result;
							// County routes are appended to the city's list and only this combined
							// list is cached; if the county query fails, nothing from the city
							// result is cached.
							routeList.addAll(tmpList);
							// 更新 Local 快取
							updateLocalRouteList(localRouteListTag, routeList);
							// 保存路線記憶體快取
							routeMap.put(routeCity, routeList);
							// 回傳路線資訊
							if (localRouteList == null) {
								response.onSuccess(routeList);
							}
						}

						@Override
						public void onFailure(String msg, JiePassObject passObject) {
							getRouteListFailure(msg, localRouteList, response);
						}

					});
				} else {
					// 更新 Local 快取
					updateLocalRouteList(localRouteListTag, routeList);
					// 保存路線記憶體快取
					routeMap.put(routeCity, routeList);
					// 回傳路線資訊
					if (localRouteList == null) {
						response.onSuccess(routeList);
					}
				}
			}

			@Override
			public void onFailure(String msg, JiePassObject passObject) {
				getRouteListFailure(msg, localRouteList, response);
			}

		});
	}

	/**
	 * 取得查詢用城市名稱，例如：桃園市 雲林縣
	 */
	private static String getQueryCityName() {
		// A label containing 縣市 loses every 縣, so 高雄縣市 becomes 高雄市; other labels pass through
		// unchanged.
		String city = JieBusCityDAO.getCityLabel(JieBusCityDAO.currentCity);
		if (city.contains("縣市")) { // 高雄市/高雄縣
			city = city.replace("縣", "");
		}
		return city;
	}

	/**
	 * 取得縣名稱，例如：桃園縣 雲林縣
	 */
	private static String getCountyCityName(String city) {
		// Every 市 becomes 縣, so 高雄市 becomes 高雄縣.
		city = city.replace("市", "縣");
		return city;
	}

	private static void getRouteListFailure(String msg, ArrayList<JieBusRoute> localRouteList, JieResponse response) {
		JiePrint.print(msg);
		// Once a local list has been sent, the failure is only logged.
		if (localRouteList == null) {
			response.onFailure(msg);
		}
	}

	/**
	 * 讀取 Local 快取
	 */
	private static ArrayList<JieBusRoute> getLocalRouteList(String tag) {
		JieLocalData localData = new JieLocalData(tag);
		ArrayList<JieBusRoute> localRouteList = null;
		// An empty store counts as first use: the bundled file city/eBusRoutecity.json is parsed,
		// plus cityCounty/eBusRoutecityCounty.json for merged cities. A read or parse error leaves
		// null, or the city list alone if only the county file fails. The bundled routes are not
		// written to the store here, only after an online fetch.
		if (localData.size() == 0) {
			JiePrint.print("第一次查詢，新增快取檔案：" + tag);
			try {
				String city = JieBusCityDAO.currentCity;
				String input = JieIOTools.readAssets(city + "/eBusRoute" + city + ".json");
				localRouteList = parseRouteList(input);
				if (JieBusCityDAO.isCityWithCounty()) {
					city += "County";
					input = JieIOTools.readAssets(city + "/eBusRoute" + city + ".json");
					localRouteList.addAll(parseRouteList(input));
				}
			} catch (Exception e) {
				JiePrint.print("讀取本地檔案失敗");
			}
		} else {
			JiePrint.print("找到上次查詢快取檔案：" + tag);
			localRouteList = localData.getDataList(JieBusRoute.class);
		}
		// The store is registered even when empty, so updateLocalRouteList can fill it later.
		routeLocalDataMap.put(tag, localData);
		return localRouteList;
	}

	/**
	 * 更新 Local 快取
	 */
	public static void updateLocalRouteList(String tag, ArrayList<JieBusRoute> routeList) {
		// Only tags already read by getLocalRouteList have an entry, so an earlier update does
		// nothing; otherwise the stored items are cleared and replaced by routeList.
		JieLocalData localData = routeLocalDataMap.get(tag);
		if (localData != null) {
			localData.clear();

			for (JieBusRoute route : routeList) {
				localData.add(route);
			}

			JiePrint.print("已更新查詢快取檔案：" + tag);
		}
	}

	/**
	 * Filters whatever getRouteList delivers first, which may be the local list rather than fresh
	 * data.
	 */
	public static void queryRouteList(final String query, final JieResponse response) {
		getRouteList(new JieResponse() {

			@Override
			public void onSuccess(Object result, JiePassObject passObject) {
				// 取得路線資訊
				ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) result;
				// 回傳查詢關鍵字結果
				response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
			}

			@Override
			public void onFailure(String msg, JiePassObject passObject) {
				response.onFailure(msg);
			}

		});
	}

	public static void queryRouteListByCity(String city, final JieResponse response) {
		queryRouteListByCity(city, city, response);
	}

	/**
	 * 查詢路線列表
	 *
	 * @param departureCity
	 *            起站城市
	 * @param destinationCity
	 *            訖站城市
	 */
	public static void queryRouteListByCity(String departureCity, String destinationCity, final JieResponse response) {
		// The key joins the two city codes with %2C, the URL-encoded comma; the one-argument
		// overload passes the same city twice.
		String url = "https://www.taiwanbus.tw/eBUSPage/Query/ws/getData.ashx?type=41&key=" + JieBusInterCityDAO.getCityCodeByCityName(departureCity) + "_%2C0_%2C"
				+ JieBusInterCityDAO.getCityCodeByCityName(destinationCity) + "_%2C0";
		JiePrint.print(url);
		JieHttpClient.get(url, new JieResponse() {

			@Override
			public void onSuccess(Object result, JiePassObject passObject) {
				try {
					// A parse exception ends in the same failure callback as a network error, so
					// the caller only sees the fixed message.
					ArrayList<JieBusRoute> retList = parseRouteList(result.toString());
					response.onSuccess(retList);
				} catch (Exception e) {
					queryRouteListByCityFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String msg, JiePassObject passObject) {
				queryRouteListByCityFailure(msg, response);
			}

		}, JieBusInterCityDAO.timeOut);
	}

	public static void queryRouteListFromServer(String key, final JieResponse response) {
		// The response has the same format as the city query and is parsed by parseRouteList; a
		// parse error is reported as a failure.
		String url = "https://www.taiwanbus.tw/eBUSPage/Query/ws/getData.ashx?type=1&key=" + key;
		JiePrint.print(url);
		JieHttpClient.get(url, new JieResponse() {

			@Override
			public void onSuccess(Object result, JiePassObject passObject) {
				try {
					ArrayList<JieBusRoute> retList = parseRouteList(result.toString());
					response.onSuccess(retList);
				} catch (Exception e) {
					queryRouteListFromServerFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String msg, JiePassObject passObject) {
				queryRouteListFromServerFailure(msg, response);
			}

		}, JieBusInterCityDAO.timeOut);
	}

	/**
	 * 解析路線列表資料
	 */
	private static ArrayList<JieBusRoute> parseRouteList(String input) throws Exception {
		ArrayList<JieBusRoute> retList = new ArrayList<JieBusRoute>();
		JieJSONObject json = new JieJSONObject(input);
		for (JieJSONObject jsonRoute : json.getJSONArrayList()) {
			JieBusRoute route = parseRoute(jsonRoute);
			// For the inter-city key, entries whose attrname is 市區公車 are dropped while every other
			// city keeps all entries; parseRoute still runs for dropped entries.
			if (JieBusCityDAO.currentCity.equals("InterCity")) { // 跨區公路客運
				if (!jsonRoute.getString("attrname").equals("市區公車")) {
					retList.add(route);
				}
			} else {
				retList.add(route);
			}
		}
		return retList;
	}

	/**
	 * 路線物件
	 */
	private static JieBusRoute parseRoute(JieJSONObject json) throws Exception {
		JieBusRoute route = new JieBusRoute();
		route.city = JieBusCityDAO.currentCity;
		// 路線編號
		route.id = json.getString("rno");
		// 路線名稱
		route.name = json.getString("srno");
		// 路線描述
		route.desc = json.getString("name");

		route = JieBusInterCityRouteDAO.getRouteDepartureAndDestinationStopName(route);

		// For inter-city routes, an entry with the same id in JieBusInterCityRouteDAO's asset list
		// is returned instead, so that shared instance and its adjusted stop names are used; the
		// parsed route is kept when no match is found.
		if (route.city.equals("InterCity")) { // 公路客運
			Object o = JieArrayListTools.getObjectByKey("id", route.id, JieBusInterCityRouteDAO.getRouteList());
			if (o != null) {
				return (JieBusRoute) o;
			}
		}

		return route;
	}

	/**
	 * 無法取得路線資料
	 */
	private static void queryRouteListByCityFailure(String msg, JieResponse response) {
		// Both failure helpers log the detail and hand the caller a fixed message.
		JiePrint.print("無法取得路線資料：" + msg);
		response.onFailure("無法取得路線資料");
	}

	/**
	 * 無法取得路線資料
	 */
	private static void queryRouteListFromServerFailure(String msg, JieResponse response) {
		JiePrint.print("無法取得路線資料：" + msg);
		response.onFailure("無法取得路線資料");
	}

}
