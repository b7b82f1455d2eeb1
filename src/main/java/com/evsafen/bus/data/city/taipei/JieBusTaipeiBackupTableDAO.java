/*
 * Builds a route's stop table from the Taipei route page, then adds live status and plate numbers
 * from the route's dynamic JSON. getTable parses the page into go and back stop lists, reports
 * that table, and then calls getTableStatus. getTableStatus fetches the dynamic data, updates
 * every stop in place and reports the same table again with an update time. On full success the
 * caller's response therefore receives onSuccess twice. getStatus is public and static, and the
 * pass and favorite code reuses it to turn the dynamic seconds field into display text.
 */
package com.evsafen.bus.data.city.taipei;

import android.text.Html;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusTaipeiBackupTableDAO {

	/**
	 * Get bus route table
	 */
	public void getTable(final JieBusRoute route, final JieResponse response) {
		// 連接
		String url = "https://pda5284.gov.taipei/MQS/route.jsp?rid=" + route.id;
		JiePrint.print(url);

		JieHttpClient.get(url, new JieResponse() {
			@Override
			public void onSuccess(Object responseObject, JiePassObject currentPass) {
				try {
					JieBusTable table = parseTable(responseObject.toString(), route, responseObject.toString());
					response.onSuccess(table);
					// Status is fetched only after the plain table has been reported, so a later
					// status failure reaches the caller after its first onSuccess.
					getTableStatus(table, response);
				} catch (Exception e) {
					getTableFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject currentPass) {
				getTableFailure(message, response);
			}
		});
	}

	// Parse route table
	private JieBusTable parseTable(String html, JieBusRoute route, String responseString) throws Exception {
		JieBusTable table = new JieBusTable();

		// The table shares the caller's route object, so the stop names set below also change that
		// route.
		table.route = route;
		if (html.contains("ttebacktitle\">") && html.contains("</td>")) {
			String name = String.valueOf(Html.fromHtml(JieStringTools.substringAfterFromTo(html, "ttebacktitle\">", "</td>")));
			// Takes the text inside the title's parentheses after its prefix and removes any
			// remaining 往 character. Without a title cell, the route name is used instead.
			table.route.departureStopName = JieStringTools.substringAfterFromTo(name, "去程 (往", ")").replace("往", "");
		} else {
			table.route.departureStopName = route.name;
		}
		if (html.contains("ttegotitle\">") && html.contains("</td>")) {
			String name = String.valueOf(Html.fromHtml(JieStringTools.substringAfterFromTo(html, "ttegotitle\">", "</td>")));
			table.route.destinationStopName = JieStringTools.substringAfterFromTo(name, "返程 (往", ")").replace("往", "");
		} else {
			table.route.destinationStopName = route.name;
		}

		// Each chunk split at a row end is one stop. A chunk with a go class goes to goStopList
		// with direction 0, and one with a back class goes to backStopList with direction 1. A
		// chunk carrying both classes is added to both lists.
		String[] stops = html.split("</td></tr>");
		for (String stopHtml : stops) {
			if (stopHtml.contains("stop.jsp?sid=")) {
				if (stopHtml.contains("ttego1") || stopHtml.contains("ttego2")) {
					JieBusStop stop = new JieBusStop();
					stop.direction = 0;
					stop.city = route.city;
					stop.routeId = route.id;
					stop.id = JieStringTools.substringAfterFromTo(stopHtml, "stop.jsp?sid=", "\">");
					// The name is the link text that follows this stop's own link, so it relies on
					// the id just extracted.
					stop.name = JieStringTools.substringAfterFromTo(stopHtml, "stop.jsp?sid=" + stop.id + "\">", "</a>");
					stop.name = String.valueOf(Html.fromHtml(stop.name));
					table.goStopList.add(stop);
				}
				if (stopHtml.contains("tteback1") || stopHtml.contains("tteback2")) {
					JieBusStop stop = new JieBusStop();
					stop.direction = 1;
					stop.city = route.city;
					stop.routeId = route.id;
					stop.id = JieStringTools.substringAfterFromTo(stopHtml, "stop.jsp?sid=", "\">");
					stop.name = JieStringTools.substringAfterFromTo(stopHtml, "stop.jsp?sid=" + stop.id + "\">", "</a>");
					stop.name = String.valueOf(Html.fromHtml(stop.name));
					table.backStopList.add(stop);
				}
			}
		}

		return table;
	}

	// Handle on get table failure
	private static void getTableFailure(String error, JieResponse response) {
		JiePrint.print("無法取得公車動態：" + error);
		response.onFailure("無法取得公車動態");
	}

	/**
	 * Get route dynamic
	 */
	private void getTableStatus(final JieBusTable table, final JieResponse response) {
		// nocache adds the current time so each status request URL differs.
		String url = "https://pda5284.gov.taipei/MQS/RouteDyna?routeid=" + table.route.id + "&nocache=" + JieDateTools.getTime();
		JiePrint.print(url);

		JieHttpClient.get(url, new JieResponse() {
			@Override
			public void onSuccess(Object responseObject, JiePassObject currentPass) {
				try {
					JieBusTable statusTable = parseTableStatus(table, responseObject.toString());
					response.onSuccess(statusTable);
				} catch (Exception e) {
					getTableStatusFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject currentPass) {
				getTableStatusFailure(message, response);
			}
		});
	}

	// Parse route dynamic
	private JieBusTable parseTableStatus(JieBusTable table, String json) throws Exception {
		JieJSONObject rootJSONObject = new JieJSONObject(json);

		ArrayList<JieJSONObject> stopJSONObjectArrayList = rootJSONObject.getJSONArrayList("Stop");

		ArrayList<JieJSONObject> busJSONObjectArrayList = rootJSONObject.getJSONArrayList("Bus");

		for (int i = 0; i < table.goStopList.size(); i++) {
			JieBusStop stop = table.goStopList.get(i);
			stop = updateTableStopStatus(stop, stopJSONObjectArrayList, busJSONObjectArrayList);
			table.goStopList.set(i, stop);
		}

		for (int i = 0; i < table.backStopList.size(); i++) {
			JieBusStop stop = table.backStopList.get(i);
			stop = updateTableStopStatus(stop, stopJSONObjectArrayList, busJSONObjectArrayList);
			table.backStopList.set(i, stop);
		}

		// The update time is set only once both lists have been processed.
		table.updateTime = JieDateTools.getTodayString();

		return table;
	}

	// Update stop table status content
	private JieBusStop updateTableStopStatus(JieBusStop stop, ArrayList<JieJSONObject> stopJSONObjectArrayList, ArrayList<JieJSONObject> busJSONObjectArrayList) throws Exception {
		// Every stop starts with the default status. Only a matching Stop entry whose n1 has more
		// than seven comma-separated fields replaces it, and a matching n1 without a comma is
		// skipped.
		stop.status = "未發車";

		for (int i = 0; i < stopJSONObjectArrayList.size(); i++) {
			JieJSONObject stopJSONObject = stopJSONObjectArrayList.get(i);
			if (stop.id.equals(stopJSONObject.getString("id"))) {
				String n1 = stopJSONObject.getString("n1");
				if (!n1.contains(",")) {
					continue;
				}
				String[] n1Array = n1.split(",");
				if (n1Array.length > 7) {
					int etaSeconds = Integer.parseInt(n1Array[7]);
					stop.status = getStatus(etaSeconds);
					break;
				}
			}
		}

		// The plate number is looked up for every stop, even when no status was found.
		stop.plateNumber = getPlateNumber(stop.id, busJSONObjectArrayList);

		return stop;
	}

	// Get plate number
	public static String getPlateNumber(String id, ArrayList<JieJSONObject> busJSONObjectArrayList) {
		for (int i = 0; i < busJSONObjectArrayList.size(); i++) {
			JieJSONObject busJSONObject = busJSONObjectArrayList.get(i);
			String a2 = busJSONObject.getString("a2");
			// This is a substring test, so the first bus whose a2 contains the id is chosen. With
			// no match, the plate is an empty string.
			if (a2.contains(id)) {
				return busJSONObject.getString("num");
			}
		}
		return "";
	}

	// Get bus status
	public static String getStatus(int etaSeconds) {
		// Negative values are codes, each mapped to a fixed text; any unlisted negative value
		// falls back to the default text.
		if (etaSeconds < 0) {
			if (etaSeconds == -4) {
				return "未營運";
			} else if (etaSeconds == -2) {
				return "交管不停";
			} else if (etaSeconds == -3) {
				return "末班已過";
			} else if (etaSeconds == -1) {
				return "尚未發車";
			} else {
				return "未發車";
			}
		}

		// Seconds are rounded to whole minutes. 30 s gives 1 and the arriving text, 90 s gives 2
		// (1.5 rounds up) and the about-to-arrive text, and 150 s gives 3 and "3分".
		int minute = (int) Math.round(etaSeconds / 60.0);
		if (minute <= 1) {
			return "進站中";
		}
		if (minute <= 2) {
			return "將進站";
		}
		return minute + "分";
	}

	// Handle on get table status failure
	private static void getTableStatusFailure(String error, JieResponse response) {
		JiePrint.print("無法取得公車動態：" + error);
		response.onFailure("無法取得公車動態");
	}

}
