/*
 * Builds the list of routes passing a stop and optionally fills in each one's live status. Route
 * lookup is a callback chain over stop source data, starting at InterCity and adding the current
 * city and its county when they apply, parsing each source's raw text for the stop name. Status is
 * fetched per route through JieBusInterCityTableDAO inside a JieLoader, and the response is called
 * many times with the updated, reordered list. A status failure on the first route sends the
 * request to the backup pass DAO, where getPassList also goes once the shared failure counter
 * reaches three.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusInterCityPassDAO
{
	
	private static JieActivity currentActivity;
	
	/**
	 * Past the backup threshold the whole request goes to the backup DAO; otherwise the chain's
	 * passes are deduplicated by route id and direction, narrowed by category, delivered once
	 * without status, and, when withStatus is set, delivered again after each status update.
	 */
	public static void getPassList(final JieBusStop passStop, final String passCategory, final boolean withStatus, final JieResponse response)
	{
		
		if(!JieBusInterCityDAO.isBackupMode())
		{
			getInterCityPassList(passStop, new JieResponse()
			{
				@Override
				public void onSuccess(Object object, JiePassObject passObject)
				{
					ArrayList<JieBusPass> unfilteredPassList = (ArrayList<JieBusPass>)object;
					ArrayList<JieBusPass> filteredPassList = new ArrayList<JieBusPass>();
					for(JieBusPass pass : unfilteredPassList)
					{
						if(!checkPassExist(pass,filteredPassList))
						{
							filteredPassList.add(pass);
						}
					}
					final ArrayList<JieBusPass> finalPassList = JieBusPassDAO.getPassListByCategory(passCategory,filteredPassList);
					response.onSuccess(finalPassList);
					if(withStatus)
					{
						getPassStatus(passStop, passCategory, finalPassList, new JieResponse()
						{
							// Counts status callbacks so that only the one matching the list size
							// asks orderPassList for its final ordering (true); earlier deliveries
							// use the interim flag false.
							private int passCount = 0;
							@Override
							public void onSuccess(Object object, JiePassObject passObject)
							{
								ArrayList<JieBusPass> passList;
								if(++passCount == finalPassList.size())
								{
									passList = JieBusPassDAO.orderPassList((ArrayList<JieBusPass>)object,true);
								}
								else
								{
									passList = JieBusPassDAO.orderPassList((ArrayList<JieBusPass>)object,false);
								}
								response.onSuccess(passList);
							}
							
							@Override
							public void onFailure(String errorMessage, JiePassObject passObject)
							{
								response.onFailure(errorMessage);
							}
						});
					}
				}
				
				@Override
				public void onFailure(String errorMessage, JiePassObject passObject)
				{
					response.onFailure(errorMessage);
				}
			});
		}
		else
		{
			JieBusInterCityTDXBackupPassDAO.getPassList(passStop, passCategory, response);
		}
		
	}
	
	/**
	 * The InterCity source is read first; when the current city is something else its own source
	 * follows, and for cities in cityWithCountyArray the matching County source comes last, each
	 * stage appending the earlier results after its own.
	 */
	private static void getInterCityPassList(final JieBusStop passStop, final JieResponse response)
	{
		JieCallback callback = new JieCallback()
		{
			@Override
			public void onComplete(Object object, JiePassObject passObject)
			{
				ArrayList<JieBusPass> passList = parsePassList(passStop, object.toString());
				JiePrint.print("InterCity"+"找到" + passList.size() + "個路線");
				String currentCity = JieBusCityDAO.currentCity;
				if(currentCity.equals("InterCity"))
				{
					response.onSuccess(passList);
				}
				else
				{
					getCityPassList(passStop, passList, response);
				}
			}
		};
		JieBusInterCityStopDAO.getStopSourceData("InterCity", callback);
	}
	
	private static void getCityPassList(final JieBusStop passStop, final ArrayList<JieBusPass> preResultPassList, final JieResponse response)
	{
		JieCallback callback = new JieCallback()
		{
			@Override
			public void onComplete(Object object, JiePassObject passObject)
			{
				ArrayList<JieBusPass> passList = parsePassList(passStop, object.toString());
				JiePrint.print(JieBusCityDAO.currentCity+"找到" + passList.size() + "個路線");
				passList.addAll(preResultPassList);
				ArrayList<?> cityWithCountyList = JieArrayListTools.arrayToList(JieBusCityDAO.cityWithCountyArray);
				if(cityWithCountyList.contains(JieBusCityDAO.currentCity))
				{
					getCountyCityPassList(passStop, passList, response);
				}
				else
				{
					response.onSuccess(passList);
				}
			}
		};
		JieBusInterCityStopDAO.getStopSourceData(JieBusCityDAO.currentCity, callback);
	}
	
	private static void getCountyCityPassList(final JieBusStop passStop, final ArrayList<JieBusPass> preResultPassList, final JieResponse response)
	{
		final String countyCityTag = JieBusCityDAO.currentCity + "County";
		JieCallback callback = new JieCallback()
		{
			@Override
			public void onComplete(Object object, JiePassObject passObject)
			{
				ArrayList<JieBusPass> passList = parsePassList(passStop, object.toString());
				JiePrint.print(countyCityTag + "找到" + passList.size() + "個路線");
				passList.addAll(preResultPassList);
				response.onSuccess(passList);
			}
		};
		JieBusInterCityStopDAO.getStopSourceData(countyCityTag, callback);
	}
	
	/**
	 * Splits the raw text on SubRouteID so each piece holds one entry, and keeps a piece only if
	 * it contains the stop name in quotes. The extracted id loses its last character before
	 * lookup, e.g. "12340" is looked up as "1234", and ids absent from the route table are
	 * skipped.
	 */
	private static ArrayList<JieBusPass> parsePassList(JieBusStop passStop, String sourceData)
	{
		ArrayList<JieBusPass> passList = new ArrayList<JieBusPass>();
		String[] sourceDataArray = sourceData.split("SubRouteID");
		for(String data : sourceDataArray)
		{
			if(data.contains("\"" + passStop.name + "\""))
			{
				JieBusPass pass = new JieBusPass();
				String subRouteId = JieStringTools.substringAfterFromTo(data, "\":\"", "\"");
				pass.route = JieBusRouteDAO.getRouteById(subRouteId.substring(0, subRouteId.length()-1));
				if(pass.route != null)
				{
					pass.stopDirection = Integer.parseInt(JieStringTools.substringAfterFromTo(data, "Direction\":", ","));
					passList.add(pass);
				}
			}
		}
		return passList;
	}
	
	/**
	 * Two passes are equal when both route id and direction match; the linear scan makes
	 * deduplication in getPassList quadratic in the list size.
	 */
	private static boolean checkPassExist(JieBusPass pass, ArrayList<JieBusPass> passList)
	{
		boolean passExist = false;
		for(JieBusPass localPass : passList)
		{
			if(pass.route.id.equals(localPass.route.id) && pass.stopDirection == localPass.stopDirection)
			{
				passExist = true;
				break;
			}
		}
		return passExist;
	}
	
	/**
	 * Fetches each pass's stop table in turn with a 750 ms pause, stopping once the current
	 * activity is finishing, and writes each pass's status back into passList at its own index
	 * before re-delivering the whole list.
	 */
	public static void getPassStatus(final JieBusStop passStop, final String passCategory, final ArrayList<JieBusPass> passList, final JieResponse response)
	{
		
		currentActivity = JieActivity.currentActivity;
		
		new JieLoader(passList.size())
		{
			@Override
			public void load()
			{
				for(int passCount=0;passCount<passList.size()&&!currentActivity.isFinishing();passCount++)
				{
					EvsaFenTools.sleepMillis(750);
					final int index = passCount;
					final JieBusPass pass = passList.get(passCount);
					JieBusInterCityTableDAO tableDAO = new JieBusInterCityTableDAO();
					tableDAO.getTableStopList(pass.route, pass.stopDirection, new JieResponse()
					{
						@Override
						public void onSuccess(Object object, JiePassObject passObject)
						{
							try
							{
								ArrayList<JieBusStop> stopList = (ArrayList<JieBusStop>)object;
								passList.set(index, updatePassStopStatus(passStop, pass, stopList));
								response.onSuccess(passList);
							}
							catch(Exception e)
							{
								// Only a failure on the first pass falls back; for later passes
								// the list is re-sent as it stands, so the caller's callback count
								// in getPassList still advances.
								if(index == 0)
								{
									getPassListStatusFailure(e.toString(), passStop, passCategory, response);
								}
								else
								{
									response.onSuccess(passList);
								}
							}
						}
						
						@Override
						public void onFailure(String errorMessage, JiePassObject passObject)
						{
							if(index == 0)
							{
								getPassListStatusFailure(errorMessage, passStop, passCategory, response);
							}
							else
							{
								// An empty stop list leaves no match, so a placeholder status
								// becomes the timeout text for this pass.
								passList.set(index, updatePassStopStatus(passStop, pass, new ArrayList<JieBusStop>()));
								response.onSuccess(passList);
							}
						}
					});
				}
			}
			
			@Override
			public void complete() {}
		};
		
	}
	
	/**
	 * Matches by stop name, the same key parsePassList used to find the pass; a status still at
	 * the placeholder after the scan becomes the timeout text.
	 */
	private static JieBusPass updatePassStopStatus(JieBusStop passStop, JieBusPass pass, ArrayList<JieBusStop> stopList)
	{
		for(JieBusStop busStop : stopList)
		{
			if(passStop.name.equals(busStop.name))
			{
				pass.stopStatus = busStop.status;
				break;
			}
		}
		if(pass.stopStatus.equals("載入中"))
		{
			pass.stopStatus = "連線逾時";
		}
		return pass;
	}
	
	private static void getPassListStatusFailure(String errorMessage, JieBusStop passStop, String passCategory, JieResponse response)
	{
		JiePrint.print("無法取得路線資料：" + errorMessage);
		// A blocked connection or a Taiwan country code ends in the reset-network message; any
		// other location bumps the shared failure counter and reruns the request on the backup
		// pass DAO, which isBackupMode selects directly after three bumps.
		if(errorMessage.contains("連線封鎖"))
		{
			response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
		}
		else
		{
			if(JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN))
			{
				response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
			}
			else
			{
				JieBusInterCityDAO.backupModeCount++;
				JiePrint.print("使用備用站 (backupModeCount = "+JieBusInterCityDAO.backupModeCount+")");
				JieBusInterCityTDXBackupPassDAO.getPassList(passStop, passCategory, response);
			}
		}
	}
	
}
