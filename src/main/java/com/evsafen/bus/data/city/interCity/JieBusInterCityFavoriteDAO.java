/*
 * Refreshes the live stop status of saved favorites: for each one it looks up the route, fetches
 * that route's stop table in the saved direction, and copies the status of the stop with the saved
 * id. A JieLoader walks the list with a 750 ms pause per item, stops once the current activity is
 * finishing, and calls the response with the whole list after every item. A failure on the first
 * favorite may move the job to the backup favorite DAO.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusInterCityFavoriteDAO
{
	
	private static JieActivity currentActivity;
	
	public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response)
	{
		
		currentActivity = JieActivity.currentActivity;

		new JieLoader(favoriteList.size())
		{
			@Override
			public void load()
			{
				for(int favoriteCount=0;favoriteCount<favoriteList.size()&&!currentActivity.isFinishing();favoriteCount++)
				{
					EvsaFenTools.sleepMillis(750);
					final int index = favoriteCount;
					final JieBusFavorite favorite = favoriteList.get(favoriteCount);
					JieBusRoute route = JieBusRouteDAO.getRouteById(favorite.routeId);
					if(route != null)
					{
						JieBusInterCityTableDAO tableDAO = new JieBusInterCityTableDAO();
						tableDAO.getTableStopList(route, favorite.stopDirection, new JieResponse()
						{
							@Override
							public void onSuccess(Object object, JiePassObject passObject)
							{
								try
								{
									ArrayList<JieBusStop> stopList = (ArrayList<JieBusStop>)object;
									favoriteList.set(index, updateFavoriteStopStatus(favorite, stopList));
									response.onSuccess(favoriteList);
								}
								catch(Exception e)
								{
									// Only the first favorite's failure takes the fallback path,
									// which reruns the whole list; failures on later items are
									// dropped and leave their entries as they were.
									if(index == 0)
									{
										getFavoriteStatusFailure(e.toString(), favoriteList, response);
									}
								}
							}
							
							@Override
							public void onFailure(String errorMessage, JiePassObject passObject)
							{
								if(index == 0)
								{
									getFavoriteStatusFailure(errorMessage, favoriteList, response);
								}
							}
						});
					}
					else
					{
						// A route missing from the route table gets an empty stop list, so its
						// status is left as it was or replaced if still the placeholder.
						ArrayList<JieBusStop> stopList = new ArrayList<JieBusStop>();
						favoriteList.set(index, updateFavoriteStopStatus(favorite, stopList));
						response.onSuccess(favoriteList);
					}
				}
			}
			
			@Override
			public void complete() {}
		};
		
	}
	
	private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieBusStop> stopList)
	{
		for(JieBusStop stop : stopList)
		{
			if(favorite.stopId.equals(stop.id))
			{
				favorite.stopStatus = stop.status;
				break;
			}
		}
		// A status still at the placeholder means no stop in the table has the saved id, so it is
		// replaced with a message asking to remove and re-add the favorite.
		if(favorite.stopStatus.equals("載入中"))
		{
			favorite.stopStatus = "資料已更新請移除重加";
		}
		return favorite;
	}
	
	private static void getFavoriteStatusFailure(String errorMessage, ArrayList<JieBusFavorite> favoriteList, JieResponse response)
	{
		JiePrint.print("無法取得公車動態：" + errorMessage);
		if(errorMessage.contains("連線封鎖"))
		{
			response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
		}
		else
		{
			// Unless the error names a blocked connection or the country code is Taiwan's, the job
			// moves to the backup DAO and adds one to the counter that reaches three before
			// isBackupMode turns true.
			if(JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN))
			{
				response.onFailure("伺服器連線中斷\n請切換手機飛航模式重置網路");
			}
			else
			{
				JieBusInterCityDAO.backupModeCount++;
				JiePrint.print("使用備用站 (backupModeCount = "+JieBusInterCityDAO.backupModeCount+")");
				JieBusInterCityTDXBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
			}
		}
	}
	
}
