/*
 * Loads the full Taipei route list from the route list page and keeps it in a static cache for
 * later calls and keyword searches. getRouteList fetches and parses only while the cache is empty;
 * otherwise it answers straight from the cache. queryRouteList goes through getRouteList and then
 * searches the result by name.
 */
package com.evsafen.bus.data.city.taipei;

import android.text.Html;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusTaipeiBackupRouteDAO {

	// Cached route list, loaded once
	private static ArrayList<JieBusRoute> routeList = new ArrayList<JieBusRoute>();

	public static void getRouteList(final JieResponse response) {
		// A parse that yields no routes leaves the cache empty, so the next call fetches again.
		// Calls made before the first reply arrives each start their own request.
		if (routeList.isEmpty()) {
			JiePrint.print("https://pda5284.gov.taipei/MQS/routelist.jsp");
			JieHttpClient.get("https://pda5284.gov.taipei/MQS/routelist.jsp", new JieResponse() {
				@Override
				public void onSuccess(Object responseObject, JiePassObject currentPass) {
					try {
						routeList = parseRouteList(responseObject.toString());
						response.onSuccess(routeList);
					} catch (Exception e) {
						getRouteListFailure(e.getLocalizedMessage(), response);
					}
				}

				@Override
				public void onFailure(String message, JiePassObject currentPass) {
					getRouteListFailure(message, response);
				}
			});
		} else {
			response.onSuccess(routeList);
		}
	}

	// Parse route list
	private static ArrayList<JieBusRoute> parseRouteList(String responseString) throws Exception {
		ArrayList<JieBusRoute> tempRouteList = new ArrayList<JieBusRoute>();
		// Splitting on the option tag leaves one chunk per option, each beginning with the value
		// attribute.
		String[] routes = responseString.split("<option value=\"");

		for (String html : routes) {
			if (html.contains("\">") && html.contains("</option>")) {
				String[] routeArray = JieStringTools.substringTo(html, "</option>").split("\">");
				// The text before the closing tag must split on the quote-bracket into exactly two
				// parts, id and label, and the id must not be empty.
				if (routeArray.length != 2 || routeArray[0].isEmpty()) {
					continue;
				}

				// 建立新路線
				JieBusRoute route = new JieBusRoute();

				route.city = "Taipei";
				route.id = String.valueOf(Html.fromHtml(routeArray[0]));
				route.name = String.valueOf(Html.fromHtml(routeArray[1]));

				// A label such as "R1 X→Y" becomes name "R1", desc "X→Y" and departure stop "X".
				// Only the first two space-separated words are used.
				if (route.name.contains(" ") && route.name.contains("→")) {
					String[] nameArray = route.name.split(" ");
					route.name = nameArray[0];
					route.desc = nameArray[1];
					String[] descArray = route.desc.split("→");
					route.departureStopName = descArray[0];
				}

				String infoUrl = "https://pda5284.gov.taipei/MQS/routeinfo.jsp?rid=" + route.id;
				route.info = "{\"路線時刻表\":\"" + infoUrl + "\"}";

				// 檢查是否重複
				if (JieArrayListTools.searchObjectArrayListByKey("id", route.id, tempRouteList).isEmpty()) {
					tempRouteList.add(route);
				}
			}
		}

		return tempRouteList;
	}

	// Handle on get route list failure
	private static void getRouteListFailure(String error, JieResponse response) {
		JiePrint.print("無法取得路線資料：" + error);
		response.onFailure("無法取得路線資料");
	}

	/**
	 * Query the route in the list by keyword
	 */
	public static void queryRouteList(final String query, final JieResponse response) {
		getRouteList(new JieResponse() {
			@Override
			public void onSuccess(Object responseObject, JiePassObject currentPass) {
				// Points the cache at the list that was just reported.
				routeList = (ArrayList<JieBusRoute>) responseObject;
				response.onSuccess(JieArrayListTools.searchObjectArrayListByKey("name", query, routeList));
			}

			@Override
			public void onFailure(String message, JiePassObject currentPass) {
				response.onFailure(message);
			}
		});
	}

}
