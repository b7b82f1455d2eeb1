/*
 * Loads and caches the full Taoyuan route list from the city's GraphQL service, turning each route
 * node into a JieBusRoute with its info links and endpoint stop names. The list lives in a static
 * field. The callback form of getRouteList serves it from that field once set and otherwise
 * fetches and stores it. The no-argument form just returns what is stored, which is null before
 * loading. On a network or parse failure the TDX backup route list is fetched and cached in the
 * same field. queryRouteList goes through the same loader and then filters with the shared
 * JieBusRouteDAO search.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 桃園公車。 路線。
 */
public class JieBusTaoyuanRouteDAO {

	/** 路線資料 */
	private static ArrayList<JieBusRoute> routeList;

	/**
	 * 取得路線列表。<br>
	 * 路線列表有路線基礎資料。<br>
	 * 
	 * @return 路線資料。
	 */
	public static ArrayList<JieBusRoute> getRouteList() {
		// Does not start a load, so callers that have not yet run the callback form of
		// getRouteList get null.
		if (routeList == null) {
			JiePrint.print("尚未初始化完成");
		}
		return routeList;
	}

	/**
	 * 取得路線列表。<br>
	 * 路線列表有路線基礎資料。<br>
	 * 
	 * @param response The hander that executes the result.
	 */
	public static void getRouteList(JieResponse response) {
		// 已取得，直接回傳
		if (routeList != null) {
			response.onSuccess(routeList);
			return;
		}
		JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql");
		String url = "https://ebus.tycg.gov.tw/ebus/graphql";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content-type", "application/json");
		String data = "{\"operationName\":\"QUERY_ROUTES\",\"variables\":{\"lang\":\"zh\"},\"query\":\"query QUERY_ROUTES($lang: String!) {\\n  routes(lang: $lang) {\\n    edges {\\n      node {\\n        id\\n        seq\\n        name\\n        opType\\n        description\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\"}";
		JieHttpClient.postJson(url, map, data, new JieResponse() {
			@Override
			public void onSuccess(Object object, JiePassObject passObject) {
				try {
					// Cached only after a successful parse; a failed attempt leaves the field null
					// unless the backup succeeds, so the next call tries again.
					routeList = parseRouteList(object.toString());
					response.onSuccess(routeList);
				} catch (Exception ex) {
					getRouteListFailure(ex.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject passObject) {
				getRouteListFailure(message, response);
			}
		}, 3000);
	}

	/**
	 * 解析取得路線列表。
	 * 
	 * @param json json.
	 * @throws Exception 解析失敗。
	 */
	private static ArrayList<JieBusRoute> parseRouteList(String json) throws Exception {
		ArrayList<JieBusRoute> routeList = new ArrayList<JieBusRoute>();
		JieJSONObject jsonObject = new JieJSONObject(json);
		ArrayList<JieJSONObject> edges = jsonObject.getObject("data").getObject("routes").getJSONArrayList("edges");
		for (JieJSONObject edge : edges) {
			JieJSONObject node = edge.getObject("node");

			JieBusRoute route = new JieBusRoute();
			route.city = "Taoyuan";
			route.id = node.getString("id");
			route.name = node.getString("name");
			route.desc = node.getString("description");
			// opType 1 routes take their timetable, fare and overview-image links from a separate
			// intercity timetable site keyed on a code derived from the route name; all other
			// routes use the city site keyed on route.id.
			if (node.getInt("opType") == 1) {
				String routeId = route.name;
				// Names longer than four characters lose their last character: name 50011 gives
				// routeId 5001, while name 5001 stays 5001.
				if (route.name.length() > 4) {
					routeId = route.name.substring(0, route.name.length() - 1);
				}
				// The fare code appends 01 to short names and 1 to longer ones: 5001 becomes
				// 500101 and 50011 becomes 500111.
				String code = route.name + "01";
				if (route.name.length() > 4) {
					code = route.name + "1";
				}
				String timeTableUrl = "https://web.taiwanbus.tw/eBUS/subsystem/TimeTable/TimeTableAPIByWeek.aspx?RouteId="
						+ routeId + "&SearchDate=" + JieDateTools.getTodayString("yyyy/MM/dd");
				String fareUrl = "https://web.taiwanbus.tw/eBUS/subsystem/ticket/TMSQuery.aspx?routedata=" + code + "&app=true";
				String overviewImageUrl = "https://web.taiwanbus.tw/MISUploadData/Schematic/file/" + routeId
						+ ".jpg";
				// info is a small JSON object with three keys for the overview map, the timetable
				// and the fare table.
				route.info = "{\"路線簡圖\":\"" + overviewImageUrl + "\",\"時刻表\":\"" + timeTableUrl
						+ "\",\"票價表\":\"" + fareUrl + "\"}";
			} else {
				String timeTableUrl = "https://ebus.tycg.gov.tw/ebus/time-table/" + route.id;
				String overviewImageUrl = "http://ebus.tycg.gov.tw/cms/api/route/" + route.id + "/map/latest";
				String fareUrl = "https://ebus.tycg.gov.tw/ebus/fare/" + route.id;
				route.info = "{\"路線簡圖\":\"" + overviewImageUrl + "\",\"時刻表\":\"" + timeTableUrl
						+ "\",\"票價表\":\"" + fareUrl + "\"}";
			}
			// The endpoint names come from the description text, not from separate fields in the
			// reply.
			route = getRouteDepartureAndDestinationStopName(route);
			routeList.add(route);
		}
		return routeList;
	}

	/**
	 * 取得路線 起點與終點站。
	 * 
	 * @param route 路線資料。
	 * @return 路線資料。
	 */
	private static JieBusRoute getRouteDepartureAndDestinationStopName(JieBusRoute route) {
		// 去除空白，並將各種分隔符號統一為 "-"
		route.desc = route.desc.replace(" ", "");
		route.desc = route.desc.replace("－", "-");
		route.desc = route.desc.replace("—", "-");
		route.desc = route.desc.replace("─", "-");
		route.desc = route.desc.replace("–", "-");
		route.desc = route.desc.replace("→", "-");
		// Example: description "A － B(via C)" becomes "A-B(viaC)", giving departure A and
		// destination B after tag removal; a description with no dash leaves both names as they
		// were.
		if (route.desc.contains("-")) {
			String[] stopNames = route.desc.split("-");
			// Only the first and last segments are used, so intermediate names in a multi-dash
			// description are ignored.
			route.destinationStopName = removeRouteDescTags(stopNames[stopNames.length - 1]);
			route.departureStopName = removeRouteDescTags(stopNames[0]);
		}
		return route;
	}

	/**
	 * 去除路線說明額外標記。<br>
	 * 
	 * @param stopName 站名。
	 * @return 路線資料。
	 */
	private static String removeRouteDescTags(String stopName) {
		// Each kind of opening bracket, half- or full-width, is cut with
		// JieStringTools.substringTo, and any leftover ASCII closing brackets are removed
		// afterwards.
		if (stopName.contains("(")) {
			stopName = JieStringTools.substringTo(stopName, "(");
		}
		if (stopName.contains("（")) {
			stopName = JieStringTools.substringTo(stopName, "（");
		}
		if (stopName.contains("[")) {
			stopName = JieStringTools.substringTo(stopName, "[");
		}
		if (stopName.contains("［")) {
			stopName = JieStringTools.substringTo(stopName, "［");
		}
		stopName = stopName.replace(")", "");
		stopName = stopName.replace("]", "");
		return stopName;
	}

	/**
	 * 取得路線列表失敗。
	 * 
	 * @param message
	 * @param response The hander that executes the result.
	 */
	public static void getRouteListFailure(String message, final JieResponse response) {
		JiePrint.print("無法取得路線資料：" + message);
		JiePrint.print("無法取得路線資料，使用備用站。");
		// The backup result is cached in routeList too, so later calls reuse it instead of
		// retrying the city service.
		JieBusTaoyuanBackupRouteDAO.getRouteList(new JieResponse() {
			@Override
			public void onSuccess(Object object, JiePassObject passObject) {
				routeList = (ArrayList<JieBusRoute>) object;
				response.onSuccess(routeList);
			}

			@Override
			public void onFailure(String message, JiePassObject passObject) {
				response.onFailure(message);
			}
		});
	}

	/**
	 * 查詢路線列表。<br>
	 * 
	 * @param query    查詢資料。
	 * @param response The hander that executes the result.
	 */
	public static void queryRouteList(final String query, final JieResponse response) {
		// Reuses the cache when present; if both the city service and the backup fail, the failure
		// message goes straight to the caller.
		getRouteList(new JieResponse() {
			@Override
			public void onSuccess(Object object, JiePassObject passObject) {
				ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) object;
				response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
			}

			@Override
			public void onFailure(String message, JiePassObject passObject) {
				response.onFailure(message);
			}
		});

	}

}
