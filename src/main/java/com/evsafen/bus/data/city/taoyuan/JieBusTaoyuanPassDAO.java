/*
 * Builds the list of routes passing a Taoyuan stop and, optionally, their live arrival status,
 * using the city's GraphQL service. getPassList queries the station's routes and keeps only routes
 * already known to JieBusRouteDAO. It then filters them by category and reports that list at once.
 * With withStatus set, getPassStatus sends one batch estimate query for every kept pass and
 * reports the list a second time, updated in place and ordered by JieBusPassDAO.orderPassList. A
 * failure loading the route list falls back to the TDX backup DAO, while a failure loading the
 * status only reports an error.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 桃園公車。 路線。
 */
public class JieBusTaoyuanPassDAO {

	/**
	 * 取得路線列表。<br>
	 * 路線列表有路線基礎資料。<br>
	 * 
	 * @param stop       查詢站資料。
	 * @param withStatus 是否查詢站動態資料。
	 * @param response   The hander that executes the result.
	 */
	public static void getPassList(JieBusStop stop, String passCategory, boolean withStatus, JieResponse response) {
		JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql stop.id = " + stop.id);
		String url = "https://ebus.tycg.gov.tw/ebus/graphql";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content-type", "application/json");
		// stop.id is spliced in unquoted, matching the Int! type of stationId in the query.
		String data = "{\"operationName\":\"QUERY_STATION\",\"variables\":{\"lang\":\"zh\",\"stationId\":"
				+ stop.id + "},\"query\":\"query QUERY_STATION($lang: String!, $stationId: Int!) {\\n  station(lang: $lang, id: $stationId) {\\n    id\\n    name\\n    lat\\n    lon\\n    routes {\\n      edges {\\n        goBack\\n        node {\\n          id\\n          name\\n          departure\\n          destination\\n          __typename\\n        }\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\"}";
		JieHttpClient.postJson(url, map, data, new JieResponse() {
			@Override
			public void onSuccess(Object object, JiePassObject passObject) {
				try {
					ArrayList<JieBusPass> passList = parsePassList(object.toString());
					// Filtering happens before the list is reported and before the status query,
					// so statuses are fetched only for the kept passes.
					passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
					response.onSuccess(passList);
					// The status request starts only after the first onSuccess, so with withStatus
					// the caller gets two callbacks, and the second may be onFailure instead.
					if (withStatus) {
						getPassStatus(stop, passList, response);
					}
				} catch (Exception ex) {
					// A parse error is treated like a network failure and sends the request to the
					// backup DAO.
					getPassListFailure(ex.getLocalizedMessage(), stop, passCategory, response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject passObject) {
				getPassListFailure(message, stop, passCategory, response);
			}
		}, 3000);
	}

	/**
	 * 解析取得路線列表。
	 * 
	 * @param json json.
	 * @throws Exception 解析失敗。
	 */
	private static ArrayList<JieBusPass> parsePassList(String json) throws Exception {
		ArrayList<JieBusPass> passList = new ArrayList<JieBusPass>();
		JieJSONObject jsonObject = new JieJSONObject(json);
		ArrayList<JieJSONObject> edges = jsonObject.getObject("data").getObject("station").getObject("routes")
				.getJSONArrayList("edges");
		for (JieJSONObject edge : edges) {
			JieJSONObject node = edge.getObject("node");

			JieBusPass pass = new JieBusPass();
			// A route missing from the loaded route list yields null and the pass is skipped, so
			// the result can be shorter than the station's route count.
			pass.route = JieBusRouteDAO.getRouteById(node.getString("id"));
			if (pass.route != null) {
				// goBack is 1-based in the reply: 1 becomes direction 0 and 2 becomes direction 1,
				// and any other value leaves stopDirection at its default.
				int stopDirection = edge.getInt("goBack");
				if (stopDirection == 1) {
					pass.stopDirection = 0;
				} else if (stopDirection == 2) {
					pass.stopDirection = 1;
				}
				passList.add(pass);
			}
		}
		return passList;
	}

	/**
	 * 取得路線列表失敗。
	 * 
	 * @param message
	 * @param stop     查詢站資料。
	 * @param response The hander that executes the result.
	 */
	private static void getPassListFailure(String message, JieBusStop stop, String passCategory,
			JieResponse response) {
		JiePrint.print("無法取得路線資料：" + message);
		JiePrint.print("無法取得路線資料，使用備用站。");
		JieBusTaoyuanBackupPassDAO.getPassList(stop, passCategory, response);
	}

	/**
	 * 取得路線列表動態。<br>
	 * 路線列表有路線動態資料。
	 * 
	 * @param stop     查詢站資料。
	 * @param response The hander that executes the result.
	 */
	private static void getPassStatus(JieBusStop stop, ArrayList<JieBusPass> passList, JieResponse response) {
		String targets = "";
		for (JieBusPass pass : passList) {
			int direction = pass.stopDirection + 1;
			// Each target is one JSON object followed by a comma; for route 12 at stop 5 with
			// direction 0 it is {"xno":12,"stationId":5,"goBack":1},.
			targets += "{\"xno\":" + pass.route.id + ",\"stationId\":" + stop.id + ",\"goBack\":" + direction + "},";
		}
		// Drops the trailing comma; an empty pass list leaves targets empty, so the query sends an
		// empty targets array.
		if (targets.contains(",")) {
			targets = targets.substring(0, targets.length() - 1);
		}
		JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql targets = " + targets);
		String url = "https://ebus.tycg.gov.tw/ebus/graphql";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content-type", "application/json");
		String data = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"targets\":["
				+ targets
				+ "]},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  stationEstimates(targets: $targets) {\\n    ...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n      goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
		JieHttpClient.postJson(url, map, data, new JieResponse() {
			@Override
			public void onSuccess(Object object, JiePassObject passObject) {
				try {
					// The passes updated here are the same objects already handed to the caller in
					// the first onSuccess.
					ArrayList<JieBusPass> statusList = parsePassListStatus(passList, object.toString());
					response.onSuccess(JieBusPassDAO.orderPassList(statusList));
				} catch (Exception ex) {
					// As with a network failure, a parse error here reports an error without a
					// backup, because the plain list was already delivered.
					getPassListStatusFailure(ex.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject passObject) {
				getPassListStatusFailure(message, response);
			}
		}, 3000);
	}

	/**
	 * 解析取得路線列表。
	 * 
	 * @param passList pass.
	 * @param json     json.
	 * @throws Exception 解析失敗。
	 */
	private static ArrayList<JieBusPass> parsePassListStatus(ArrayList<JieBusPass> passList, String json)
			throws Exception {
		JieJSONObject jsonObject = new JieJSONObject(json);
		ArrayList<JieJSONObject> edges = jsonObject.getObject("data").getObject("stationEstimates")
				.getJSONArrayList("edges");
		// Replies are matched to passes purely by position, so the service must return estimates
		// in target order; if the counts differ, no status is applied and the list comes back
		// unchanged.
		if (passList.size() == edges.size()) {
			for (int i = 0; i < passList.size(); i++) {
				JieBusPass pass = passList.get(i);
				JieJSONObject jsonPass = edges.get(i);
				pass = updatePassStopStatus(pass, jsonPass);
				passList.set(i, pass);
			}
		}
		return passList;
	}

	/**
	 * 解析取得路線列表動態。
	 * 
	 * @param pass 更新動態的路線資料。
	 * @param json json.
	 * @throws Exception 解析失敗。
	 */
	private static JieBusPass updatePassStopStatus(JieBusPass pass, JieJSONObject json) throws Exception {
		JieJSONObject node = json.getObject("node");
		// Uses the same precedence as the favorite status: the default text, then comeTime,
		// suspended and non-operating day, with the first eta's etaTime overriding everything.
		pass.stopStatus = "未發車";
		String comeTime = node.getString("comeTime");
		if (!comeTime.equals("")) {
			pass.stopStatus = comeTime;
		}
		if (node.getBoolean("isSuspended")) {
			pass.stopStatus = "末班已過";
		}
		if (!node.getBoolean("isOperationDay")) {
			pass.stopStatus = "未營運";
		}
		ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
		if (etas.size() > 0) {
			JieJSONObject eta = etas.get(0);
			if (eta.contains("etaTime")) {
				pass.stopStatus = JieBusTaoyuanTableDAO.getStatus(eta.getInt("etaTime"));
			}
		}
		return pass;
	}

	/**
	 * 取得路線列表動態失敗。
	 * 
	 * @param message
	 * @param response The hander that executes the result.
	 */
	private static void getPassListStatusFailure(String message, JieResponse response) {
		JiePrint.print("無法取得路線動態：" + message);
		// The caller receives only a fixed message; the detailed reason goes to the log line
		// above.
		response.onFailure("無法取得路線動態");
	}

}
