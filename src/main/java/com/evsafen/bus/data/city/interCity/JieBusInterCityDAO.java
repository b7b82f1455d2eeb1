/*
 * Keeps two index-aligned tables of city and county names and their codes, plus static state
 * shared with the other inter-city DAOs: a failure counter that, once it reaches three, makes
 * isBackupMode send callers straight to the backup source, and a timeout value.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusInterCityDAO
{
	
	private static final String[] cityNameArray = { "基隆市", "臺北市", "新北市", "宜蘭縣", "桃園市", "新竹市", "新竹縣", "苗栗縣", "臺中市",
			"彰化縣", "南投縣", "雲林縣", "嘉義市", "嘉義縣", "臺南市", "高雄市", "屏東縣", "花蓮縣", "臺東縣", "澎湖縣", "金門縣", "連江縣" };
	private static final String[] cityCodeArray = { "10017", "63000", "65000", "10002", "10003", "10018", "10004", "10005", "66000",
			"10007", "10008", "10009", "10020", "10010", "67000", "64000", "10013", "10015", "10014", "10016", "09020", "09007" };
	
	public static int backupModeCount = 0;
	public static int timeOut = 5000;
	
	public static boolean isBackupMode()
	{
		if(backupModeCount >= 3)
		{
			JiePrint.print("重試次數過多，直接使用備用站。");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static ArrayList<String> getCityList()
	{
		return JieArrayListTools.arrayToStringList(cityNameArray);
	}
	
	public static String getCityCodeByCityName(String cityName)
	{
		// Defaults to index 0, so a name not found in the table yields the first code, 10017.
		int cityNameIndex = 0;
		for(int i=0;i<cityNameArray.length;i++)
		{
			if(cityName.equals(cityNameArray[i]))
			{
				cityNameIndex = i;
				break;
			}
		}
		return cityCodeArray[cityNameIndex];
	}
	
}
