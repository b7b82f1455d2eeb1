/*
 * Looks up bus stops near a coordinate by posting it to the Taipei e-bus StopsByCoords page and
 * scraping the HTML it returns. On success, parseNearStopList takes stop names from the page's
 * list items and uses getStopIdLocationByName to match each one to an escaped attribute blob,
 * which supplies the id and coordinates. Transport failures whose message contains "500" go
 * through getNearStopListRetry, which makes up to two delayed retries. A static counter that the
 * success path resets tracks those retries; any other failure is reported at once by
 * getNearStopListFailure.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class JieBusTaipeiStopDAO
{
	/**
	 * Static, so it is shared by every caller; it is reset to 0 after a successful parse or once
	 * retries run out.
	 */
	private static int getNearStopListRetryCount = 0;

	public static void getNearStopList (final JieLocation location, final JieResponse response)
	{
		String url = "https://ebus.gov.taipei/Query/StopsByCoords?Length=5";
		JiePrint.print(url);
		
		// The location is sent as string form fields, together with a fixed range of 500.
		HashMap <String, String> parameters = new HashMap<> ();
		parameters.put("lat", location.lat+"");
		parameters.put("lng", location.lng+"");
		parameters.put("range", "500");

		new JieBusTaipeiPostClient (url).start(parameters, new JieResponse()
		{
			public void onSuccess (Object contentObject, JiePassObject passObject)
			{
				try
				{
					// A parse exception is reported as a failure straight away, without the 500
					// retry path.
					ArrayList <JieBusStop> stopList = parseNearStopList(contentObject.toString());
					response.onSuccess(stopList);
					
					// If response.onSuccess throws, the catch below reports a failure as well and
					// this reset is skipped.
					getNearStopListRetryCount = 0;
				}
				catch (Exception exception)
				{
					getNearStopListFailure(exception.getLocalizedMessage(), response);
				}
			}
			
			public void onFailure (String message, JiePassObject passObject)
			{
				getNearStopListRetry (message, location, response);
			}
		});
	}
	
	private static ArrayList <JieBusStop> parseNearStopList (String sourceCode) throws Exception
	{
		ArrayList <JieBusStop> stopList = new ArrayList<> ();
		
		// The stop records sit HTML-escaped in the first data-untrustedinput attribute; turning
		// &quot; back into quotes lets the quoted field markers below match.
		String stopSourceCode = JieStringTools.substringAfterFromTo(sourceCode, "data-untrustedinput=\"", "\"");
		stopSourceCode = stopSourceCode.replace("&quot;", "\"");
		
		// Splitting on } cuts the blob into chunks that getStopIdLocationByName scans by stop
		// name.
		String [] codes = stopSourceCode.split("\\}");
		
		// Each list item that carries data-marker-index yields one stop, in page order.
		String [] items = sourceCode.split("</li>");
		
		for (String item : items)
		{
			if (item.contains("<li data-marker-index="))
			{
				JieBusStop stop = new JieBusStop();
				
				stop.name = JieStringTools.substringAfterFromTo(item, "auto-list-nearbybus-place\">", "</span>");
				
				stop = getStopIdLocationByName (stop, codes);
				
				// Distance is measured from JieLocationTools.userLocation to the stop's matched
				// coordinates.
				stop.distance = JieLocationTools.getDistanceBetween(stop.lat, stop.lng, JieLocationTools.userLocation.lat, JieLocationTools.userLocation.lng);
				
				stopList.add(stop);
			}
		}
		
		return stopList;
	}

	/**
	 * Uses the first chunk whose StopName equals stop.name exactly, so later chunks with the same
	 * name are ignored. It sets the id, and sets lat and lng only when both strings (each read up
	 * to the next comma) are numeric. With no matching chunk, the stop is returned unchanged.
	 */
	private static JieBusStop getStopIdLocationByName (JieBusStop stop, String [] codes)
	{
		for (String code : codes)
		{
			if (code.contains("\"StopName\":\"" + stop.name + "\""))
			{
				stop.id = JieStringTools.substringAfterFromTo(code, "\"StopId\":\"", "\"");

				String latString = JieStringTools.substringAfterFromTo(code, "\"StopLat\":", ",");
				String lngString = JieStringTools.substringAfterFromTo(code, "\"StopLng\":", ",");
				
				if (JieObjectTools.isNumeric(latString) && JieObjectTools.isNumeric(lngString))
				{
					stop.lat = Double.parseDouble(latString);
					stop.lng = Double.parseDouble(lngString);
					
					return stop;
				}
				else
				{
					return stop;
				}
			}
		}
		
		return stop;
	}

	/**
	 * Example: the first two 500 failures raise the counter to 1 and then 2 and re-run
	 * getNearStopList after the delay; the third resets it to 0 and reports failure.
	 */
	private static void getNearStopListRetry (String message, final JieLocation location, final JieResponse response)
	{
		if (message.contains("500"))
		{
			if (getNearStopListRetryCount < 2)
			{
				getNearStopListRetryCount++;

				JiePrint.print("錯誤500，嘗試重新連線..." + getNearStopListRetryCount);
				
				JieDelayCall.delay(1, new JieCallback()
				{
					public void onComplete (Object contentObject, JiePassObject passObject)
					{
						getNearStopList(location, response);
					}
				});
			}
			else
			{
				getNearStopListRetryCount = 0;
				getNearStopListFailure (message, response);
			}
		}
		else
		{
			getNearStopListFailure (message, response);
		}
	}

	/**
	 * The caller always gets the same fixed message; the detailed message is only printed.
	 */
	private static void getNearStopListFailure (String message, JieResponse response)
	{
		JiePrint.print("無法取得站牌資料：" + message);
		
		response.onFailure("無法取得站牌資料");
	}
}
