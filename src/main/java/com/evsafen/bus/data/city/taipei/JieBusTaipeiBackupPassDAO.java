/*
 * Lists the bus routes that serve a Taipei stop by scraping the stop page, and can also fill in
 * each route's arrival status from a second JSON request. getPassList parses the page into
 * JieBusPass entries, filters them by category and reports them once. When withStatus is set, it
 * then calls getPassListStatus, which finds the stop id in the same page, fetches the dynamic data
 * and reports the ordered list a second time. Parse errors and network failures both end in a
 * fixed failure message to the caller.
 */
package com.evsafen.bus.data.city.taipei;

import android.text.Html;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusTaipeiBackupPassDAO {

	/**
	 * Get a list of routes for a stop
	 */
	public static void getPassList(final JieBusStop stop, final String passCategory, final boolean withStatus, final JieResponse response) {
		final String url = "https://pda5284.gov.taipei/MQS/stop.jsp?sid=" + stop.id;
		JiePrint.print(url);

		JieHttpClient.get(url, new JieResponse() {
			@Override
			public void onSuccess(Object responseObject, JiePassObject currentPass) {
				try {
					// An exception thrown while parsing, filtering or starting the status request
					// is reported as the route-data failure, even if the list was already
					// delivered.
					ArrayList<JieBusPass> passList = parsePassList(responseObject.toString());
					passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
					response.onSuccess(passList);
					// The caller first receives the unordered filtered list, and with withStatus
					// it later receives the same pass objects again, updated and ordered.
					if (withStatus) {
						getPassListStatus(responseObject.toString(), stop, passList, response);
					}
				} catch (Exception e) {
					getPassListFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject currentPass) {
				getPassListFailure(message, response);
			}
		});
	}

	// Parse route list
	private static ArrayList<JieBusPass> parsePassList(String responseString) throws Exception {
		ArrayList<JieBusPass> passList = new ArrayList<JieBusPass>();

		String html = responseString;

		// A page with table rows lists several routes. Without that row marker the page is read as
		// a single-route layout, with different markers for id, name, stop id and direction.
		if (html.contains("</td></tr>")) {

			// Each row chunk that links to a route becomes one pass; other chunks are ignored.
			String[] passes = html.split("</td></tr>");

			for (String passHtml : passes) {
				if (passHtml.contains("route.jsp?rid=")) {
					JieBusPass pass = new JieBusPass();
					pass.route = new JieBusRoute();
					pass.route.city = "Taipei";
					pass.route.id = JieStringTools.substringAfterFromTo(passHtml, "route.jsp?rid=", "\">");
					// The name is the link text after this route's own link, so it depends on the
					// id extracted just above. Html.fromHtml then decodes entities in it.
					pass.route.name = JieStringTools.substringAfterFromTo(passHtml, "route.jsp?rid=" + pass.route.id + "\">", "</a>");
					pass.route.name = String.valueOf(Html.fromHtml(pass.route.name));
					String infoUrl = "https://pda5284.gov.taipei/MQS/routeinfo.jsp?rid=" + pass.route.id;
					// info is a one-entry JSON string that maps a timetable label to the route
					// info page.
					pass.route.info = "{\"路線時刻表\":\"" + infoUrl + "\"}";
					pass.stopId = JieStringTools.substringAfterFromTo(passHtml, "stop.jsp?from=sl&sid=", "\">");

					// A row with neither direction marker keeps the default direction of
					// JieBusPass and gets no direction name here.
					if (passHtml.contains("去程</td>")) {
						pass.route.destinationStopName = "去程";
						pass.stopDirection = 0;
					} else if (passHtml.contains("返程</td>")) {
						pass.route.departureStopName = "返程";
						pass.stopDirection = 1;
					}

					passList.add(pass);
				}
			}

		} else {
			JieBusPass pass = new JieBusPass();
			pass.route = new JieBusRoute();
			pass.route.city = "Taipei";
			pass.route.id = JieStringTools.substringAfterFromTo(html, "route.jsp?rid=", "\"");
			pass.route.name = JieStringTools.substringAfterFromTo(html, "class=\"title3\">", "</a>");
			pass.route.name = String.valueOf(Html.fromHtml(pass.route.name));
			String infoUrl = "https://pda5284.gov.taipei/MQS/routeinfo.jsp?rid=" + pass.route.id;
			pass.route.info = "{\"路線時刻表\":\"" + infoUrl + "\"}";
			pass.stopId = JieStringTools.substringAfterFromTo(html, "StopDyna?stopid=", "'");

			if (html.contains("[去程]<br>")) {
				pass.route.destinationStopName = "去程";
				pass.stopDirection = 0;
			} else if (html.contains("[返程]<br>")) {
				pass.route.departureStopName = "返程";
				pass.stopDirection = 1;
			}

			passList.add(pass);
		}
		return passList;
	}

	// Handle on get route list failure
	private static void getPassListFailure(String error, JieResponse response) {
		JiePrint.print("無法取得路線資料：" + error);
		// The detailed error is only logged; the caller gets a fixed message.
		response.onFailure("無法取得路線資料");
	}

	/**
	 * Get route dynamic
	 */
	private static void getPassListStatus(String html, final JieBusStop stop, final ArrayList<JieBusPass> passList, final JieResponse response) {
		String url = "";
		if (html.contains("StopDyna")) {
			// The dynamic endpoint depends on which link form the stop page uses. nocache appends
			// the current time so each request URL differs.
			url = "https://pda5284.gov.taipei/MQS/StopDyna?stopid=" + JieStringTools.substringAfterFromTo(html, "stopid=", "'") + "&nocache=" + JieDateTools.getTime();
		} else if (html.contains("StopLocationDyna")) {
			url = "https://pda5284.gov.taipei/MQS/StopLocationDyna?stoplocationid=" + JieStringTools.substringAfterFromTo(html, "stoplocationid=", "'") + "&nocache=" + JieDateTools.getTime();
		}
		JiePrint.print(url);

		JieHttpClient.get(url, new JieResponse() {
			@Override
			public void onSuccess(Object responseObject, JiePassObject currentPass) {
				try {
					// Ordering is applied only after the statuses have been merged into the
					// passes.
					response.onSuccess(JieBusPassDAO.orderPassList(parsePassListStatus(passList, responseObject.toString())));
				} catch (Exception e) {
					getPassListStatusFailure(e.getLocalizedMessage(), response);
				}
			}

			@Override
			public void onFailure(String message, JiePassObject currentPass) {
				getPassListStatusFailure(message, response);
			}
		});
	}

	// Parse route dynamic
	private static ArrayList<JieBusPass> parsePassListStatus(ArrayList<JieBusPass> passList, String json) throws Exception {
		JieJSONObject rootJSONObject = new JieJSONObject(json);

		// A single pass with a reply that contains no brackets is read as one stop object at the
		// root instead of a Stop array.
		if (passList.size() == 1 && !json.contains("[") && !json.contains("]")) {
			JieBusPass pass = passList.get(0);
			pass = updatePassStopStatus(pass, rootJSONObject);
			passList.set(0, pass);
			return passList;
		}

		ArrayList<JieJSONObject> stopJSONObjectArrayList = rootJSONObject.getJSONArrayList("Stop");
		for (int i = 0; i < passList.size(); i++) {
			JieBusPass pass = passList.get(i);
			pass = updatePassStopStatus(pass, stopJSONObjectArrayList);
			passList.set(i, pass);
		}

		return passList;
	}

	// Update stop bus pass status content
	private static JieBusPass updatePassStopStatus(JieBusPass pass, JieJSONObject stopJSONObject) throws Exception {
		// Non-matching ids leave the status unchanged. A matching n1 with more than seven
		// comma-separated fields supplies its eighth field as an integer for getStatus; fewer
		// fields give the default text.
		if (pass.stopId.equals(stopJSONObject.getString("id"))) {
			String[] n1Array = stopJSONObject.getString("n1").split(",");
			pass.stopStatus = n1Array.length > 7 ? JieBusTaipeiBackupTableDAO.getStatus(Integer.parseInt(n1Array[7])) : "未發車";
		}
		return pass;
	}

	// Update stop bus pass status content
	private static JieBusPass updatePassStopStatus(JieBusPass pass, ArrayList<JieJSONObject> stopJSONObjectArrayList) throws Exception {
		// The status is reset to the default at the top of every iteration, and the loop breaks
		// only on a usable match. So the result is the default unless some stop has the same id
		// and an n1 with more than seven comma-separated fields. A matching n1 without commas is
		// skipped.
		for (JieJSONObject stopJSONObject : stopJSONObjectArrayList) {
			pass.stopStatus = "未發車";
			if (pass.stopId.equals(stopJSONObject.getString("id"))) {
				String n1 = stopJSONObject.getString("n1");
				if (!n1.contains(",")) {
					continue;
				}
				String[] n1Array = n1.split(",");
				if (n1Array.length > 7) {
					int etaSeconds = Integer.parseInt(n1Array[7]);
					pass.stopStatus = JieBusTaipeiBackupTableDAO.getStatus(etaSeconds);
					break;
				}
			}
		}
		return pass;
	}

	// Handle on get route status failure
	private static void getPassListStatusFailure(String error, JieResponse response) {
		JiePrint.print("無法取得路線動態：" + error);
		response.onFailure("無法取得路線動態");
	}

}
