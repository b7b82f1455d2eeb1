/*
 * Loads a route's stop table from the Taipei e-bus site and then its live arrival status, and
 * reports both through one JieResponse. getTable serves a table from the static cache or fetches
 * and parses StopsOfRoute, reports it, then calls getTableStatus. getTableStatus posts to
 * StopStatusOfRoute, fills in each stop's status and plate, and reports the same table again, so
 * onSuccess can fire twice per request. Table-fetch errors fall back to
 * JieBusTaipeiBackupTableDAO, while status errors reach the caller. Both fetches retry on messages
 * containing "500", each with its own static counter.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaipeiTableDAO
{
	/**
	 * Keyed by route id and shared by all instances; this class never removes entries.
	 * parseTableStatus updates the cached stop lists in place.
	 */
	private static final HashMap <String, JieBusTable> tablesMap = new HashMap<> ();
	
	public void getTable (final JieBusRoute route, final JieResponse response)
	{
		if (!JieBusTaipeiDAO.isBackupMode())
		{
			JieBusTable table = tablesMap.get(route.id);
			
			if (table != null)
			{
				// Copies the cached endpoint names and info onto the caller's route, as parseTable
				// does on a fresh fetch.
				route.departureStopName = table.route.departureStopName;
				route.destinationStopName = table.route.destinationStopName;
				route.info = table.route.info;
				response.onSuccess(table);
				// Live status is fetched again on every call, even when the table comes from the
				// cache.
				getTableStatus(table, response);
			}
			else
			{
				String url = "https://ebus.gov.taipei/Route/StopsOfRoute?routeid="+ route.id;
				JiePrint.print(url);
	
				JieHttpClient.get (url, new JieResponse()
				{
					public void onSuccess (Object contentObject, JiePassObject passObject)
					{
						try
						{
							JieBusTable table = parseTable (route, contentObject.toString());
	
							tablesMap.put(route.id, table);
							
							response.onSuccess(table);
							
							getTableRetryCount = 0;
	
							getTableStatus(table, response);
						}
						catch (Exception exception)
						{
							// A parse error goes straight to the backup source, without the 500
							// retry path.
							getTableFailure(exception.getLocalizedMessage(), route, response);
						}
					}
					
					public void onFailure (String message, JiePassObject passObject)
					{
						getTableRetry (message, route, response);
					}
				}, JieBusTaipeiDAO.timeOut);
			}
		}
		else
		{
			new JieBusTaipeiBackupTableDAO().getTable (route, response);
		}
	}

	private JieBusTable parseTable (JieBusRoute route, String sourceCode) throws Exception
	{
		JieBusTable table = new JieBusTable();
		
		// The route JSON is the argument of JSON.stringify in an inline script; the two trailing
		// characters before "var objArr" are cut off so that only the JSON remains.
		String code = JieStringTools.substringAfterFromTo(sourceCode, "var routeJsonString = JSON.stringify(", "var objArr");
		code = code.substring(0, code.length() - 2);
		
		JieJSONObject jsonObject = new JieJSONObject(code);

		route.departureStopName = jsonObject.getString("BeginStop");
		route.destinationStopName = jsonObject.getString("LastStop");
		
		// Relative ../MapOverview links are made absolute and stored in route.info as a one-key
		// JSON string.
		String mapUrl = jsonObject.getString("RouteMapUrl").replace("../MapOverview", "https://ebus.gov.taipei/MapOverview");
		route.info = "{\"路線簡圖/時刻表\":\"" + mapUrl + "\"}";

		table.route = route;
		
		// Go-direction stops get direction 0 and back-direction stops get 1.
		if (jsonObject.contains("GoDirStops"))
		{
			ArrayList <JieJSONObject> goDirectionStopList = jsonObject.getJSONArrayList("GoDirStops");
			table.goStopList = parseTableStopList(route, goDirectionStopList, 0);
		}

		if (jsonObject.contains("BackDirStops"))
		{
			ArrayList <JieJSONObject> backDirectionStopList = jsonObject.getJSONArrayList("BackDirStops");
			table.backStopList =  parseTableStopList (route, backDirectionStopList, 1);
		}
		
		return table;
	}

	/**
	 * Builds one stop per JSON item in the order given, so list position follows the route order.
	 */
	private ArrayList <JieBusStop> parseTableStopList (JieBusRoute route, ArrayList <JieJSONObject> items, int direction) throws Exception
	{
		ArrayList <JieBusStop> tableStopList = new ArrayList<> ();
		
		for (JieJSONObject item : items)
		{
			JieBusStop stop = new JieBusStop();

			stop.city = "Taipei";
			stop.id = item.getString("UniStopId");
			stop.name = item.getString("Name");
			stop.lat = item.getDouble("Latitude");
			stop.lng = item.getDouble("Longitude");
			stop.direction = direction;
			stop.routeId = route.id;

			tableStopList.add(stop);
		}
		
		return tableStopList;
	}
	
	/**
	 * Static retry counter for table fetches, shared by all instances.
	 */
	private static int getTableRetryCount = 0;

	private void getTableRetry (String message, final JieBusRoute route, final JieResponse response)
	{
		if (message.contains("500"))
		{
			if (getTableRetryCount < 2)
			{
				getTableRetryCount++;

				JiePrint.print("錯誤500，嘗試重新連線..." + getTableRetryCount);
				
				JieDelayCall.delay(1, new JieCallback()
				{
					public void onComplete (Object contentObject, JiePassObject passObject)
					{
						// Re-entering getTable checks backup mode again; nothing was cached for
						// this route, so the page is fetched again.
						getTable(route, response);
					}
				});
			}
			else
			{
				getTableRetryCount = 0;
				getTableFailure (message, route, response);
			}
		}
		else
		{
			getTableFailure (message, route, response);
		}
	}

	/**
	 * Never reports failure to the caller; it always hands over to the backup DAO and adds one to
	 * the shared JieBusTaipeiDAO.backupModeCount.
	 */
	private static void getTableFailure (String message, JieBusRoute route, final JieResponse response)
	{
		JiePrint.print("無法取得公車動態：" + message);
		
		JieBusTaipeiDAO.backupModeCount++;

		JiePrint.print("使用備用站 (backupModeCount = " + JieBusTaipeiDAO.backupModeCount + ")");
		
		new JieBusTaipeiBackupTableDAO().getTable(route, response);
	}

	private void getTableStatus (final JieBusTable table, final JieResponse response)
	{
		String url = "https://ebus.gov.taipei/Route/StopStatusOfRoute?routeid=" + table.route.id;
		JiePrint.print(url);

		// The map is left empty because the route id travels in the URL query.
		HashMap <String, String> parameters = new HashMap<> ();

		new JieBusTaipeiPostClient (url).start(parameters, new JieResponse()
		{
			@Override
			public void onSuccess (Object contentObject, JiePassObject passObject)
			{
				try
				{
					JieBusTable statusTable = parseTableStatus (table, contentObject.toString());

					response.onSuccess(statusTable);
					
					getTableStatusRetryCount = 0;
				}
				catch (Exception exception)
				{
					getTableStatusFailure (exception.getLocalizedMessage(), response);
				}
			}
			
			@Override
			public void onFailure (String message, JiePassObject passObject)
			{
				getTableStatusRetry (message, table, response);
			}
		});
	}
	
	private JieBusTable parseTableStatus (JieBusTable table, String sourceCode) throws Exception
	{
		// Strips every backslash and unquotes arrays that were serialized as strings, so "[...]"
		// becomes [...] and nested arrays parse as arrays.
		sourceCode = sourceCode.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
		
		JieJSONObject jsonObject = new JieJSONObject(sourceCode);
		ArrayList <JieJSONObject> statusList = jsonObject.getJSONArrayList();
		
		// Go stops are handled before back stops against the same shrinking statusList, so each
		// status entry is applied to at most one stop.
		for (int i = 0; i < table.goStopList.size(); i++)
		{
			JieBusStop stop = table.goStopList.get(i);
			
			stop = updateTableStopStatus (stop, statusList);

			table.goStopList.set(i, stop);
		}
		
		for (int i = 0; i < table.backStopList.size(); i++)
		{
			JieBusStop stop = table.backStopList.get(i);

			stop = updateTableStopStatus (stop, statusList);

			table.backStopList.set(i, stop);
		}
		
		table.updateTime = JieDateTools.getTodayString();
		
		return table;
	}
	
	private JieBusStop updateTableStopStatus (JieBusStop stop, ArrayList <JieJSONObject> statusList) throws Exception
	{
		// This label stays when no status entry matches the stop id.
		stop.status = "未發車";
		
		for (int j = 0; j < statusList.size(); j++)
		{
			JieJSONObject statusItem = statusList.get(j);
			
			if (stop.id.equals(statusItem.getString("UniStationId")))
			{
				if (statusItem.contains("Vehicles"))
				{
					ArrayList <JieJSONObject> vehicles = statusItem.getJSONArrayList("Vehicles");
					
					if (vehicles.size() > 0)
					{
						// Only the first listed vehicle's licence is kept.
						stop.plateNumber = vehicles.get(0).getString("BusLicence");
					}
				}

				int etaSeconds = statusItem.getInt("ETA");
				stop.status = getStatus(etaSeconds);
				
				// The used entry is removed so later stops scan fewer entries; the method returns
				// right after, so the index shift is harmless to this loop.
				statusList.remove(j);
				
				return stop;
			}
		}
		
		return stop;
	}
	
	/**
	 * Negative ETAs get the same label as 65534. Values above 60000 are codes: 65532 to 65535 each
	 * have their own label and any other code gets the default label. Otherwise seconds are
	 * rounded to minutes. For example, 89 s gives 1 minute and the first label, 90 s rounds up to
	 * 2 and gives the second label, and 150 s rounds to 3, which gives "3分".
	 */
	public static String getStatus (int etaSeconds)
	{
		if (etaSeconds >= 0)
		{
			if (etaSeconds > 60000)
			{
				if (etaSeconds == 65532)
				{
					return "未營運";
				}
				else if (etaSeconds == 65533)
				{
					return "交管不停";
				}
				else if (etaSeconds == 65534)
				{
					return "末班已過";
				}
				else if (etaSeconds == 65535)
				{
					return "尚未發車";
				}
				else
				{
					return "未發車";
				}
			}
			else
			{
				int etaMinutes = (int) Math.round((etaSeconds / 60.0));
				if (etaMinutes <= 1)
				{
					return "進站中";
				}
				else if (etaMinutes <= 2)
				{
					return "將進站";
				}
				else
				{
					return etaMinutes + "分";
				}
			}
		}
		else
		{
			return "末班已過";
		}
	}

	private static int getTableStatusRetryCount = 0;

	/**
	 * Same 500 retry scheme as getTableRetry, but it re-runs only the status request against the
	 * same table.
	 */
	private void getTableStatusRetry (String message, final JieBusTable table, final JieResponse response)
	{
		if (message.contains("500"))
		{
			if (getTableStatusRetryCount < 2)
			{
				getTableStatusRetryCount++;

				JiePrint.print("錯誤500，嘗試重新連線..." + getTableStatusRetryCount);
				
				JieDelayCall.delay(1, new JieCallback()
				{
					public void onComplete (Object contentObject, JiePassObject passObject)
					{
						getTableStatus(table, response);
					}
				});
			}
			else
			{
				getTableStatusRetryCount = 0;
				getTableStatusFailure (message, response);
			}
		}
		else
		{
			getTableStatusFailure (message, response);
		}
	}
	
	/**
	 * Unlike table failures, status failures do not switch to the backup source.
	 */
	private static void getTableStatusFailure (String message, JieResponse response)
	{
		JiePrint.print("無法取得公車動態：" + message);
		
		response.onFailure("無法取得公車動態");
	}
}
