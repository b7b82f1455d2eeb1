/*
 * Finds the next scheduled departure of a route at a stop from timetable JSON files bundled in the
 * app's assets. preloadScheduleSourceData loads the InterCity file, then the current city's, then
 * its county's, in the same order the pass DAO queries live data, and caches each file's text in a
 * static map. getSchedule has to run after that preload because it only reads the cache. Lookups
 * scan the raw text with substring searches instead of parsing the JSON.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.HashMap;
import java.util.Locale;

public class JieBusInterCityTDXBackupScheduleDAO {
  
  /**
   * Keyed by city code, with the whole file text as value; entries are added after their asset is
   * read and are kept for the life of the process.
   */
  private static final HashMap<String, String> scheduleSourceDataMap = new HashMap<>();
  
  public static void preloadScheduleSourceData(JieCallback callback) {
    getScheduleSourceData("InterCity", new JieCallback() {
      @Override
      public void onComplete(Object object, JiePassObject passObject) {
        if (JieBusCityDAO.currentCity.equals("InterCity")) {
          callback.onComplete();
          return;
        }
        getScheduleSourceData(JieBusCityDAO.currentCity, new JieCallback() {
          @Override
          public void onComplete(Object object, JiePassObject passObject) {
            if (!JieBusCityDAO.isCityWithCounty()) {
              callback.onComplete();
              return;
            }
            getScheduleSourceData(JieBusCityDAO.currentCity + "County", new JieCallback() {
              @Override
              public void onComplete(Object object, JiePassObject passObject) {
                callback.onComplete();
              }
            });
          }
        });
      }
    });
  }
  
  private static void getScheduleSourceData(final String city, final JieCallback callback) {
    String result = scheduleSourceDataMap.get(city);
    if (result == null) {
      new JieLoader() {
        private String scheduleSourceData = null;
        @Override
        public void load() {
          // The asset path is the city code as folder plus BusSchedule and the code, for example
          // InterCity/BusScheduleInterCity.json.
          scheduleSourceData = JieIOTools.readAssets(city + "/BusSchedule" + city + ".json");
          scheduleSourceDataMap.put(city, scheduleSourceData);
        }
        @Override
        public void complete() {
          callback.onComplete(scheduleSourceData);
        }
      };
    } else {
      callback.onComplete(result);
    }
  }
  
  public static String getSchedule(String stopName, String routeId, int direction) {
    String result;
    String scheduleSourceData = scheduleSourceDataMap.get("InterCity");
    // If the preload has not run, returns null, and the caller then leaves the pass status
    // unchanged.
    if (scheduleSourceData == null) {
      JiePrint.print("尚未載入ScheduleSourceData");
      return null;
    }
    result = parseSchedule(stopName, routeId, direction, scheduleSourceData);
    // Falls back to the current city's file and then its county's file, in the same order they
    // were loaded, stopping at the first match.
    if (result == null && !JieBusCityDAO.currentCity.equals("InterCity")) {
      // 尋求其他資源
      scheduleSourceData = scheduleSourceDataMap.get(JieBusCityDAO.currentCity);
      if (scheduleSourceData != null) {
        result = parseSchedule(stopName, routeId, direction, scheduleSourceData);
        if (result == null && JieBusCityDAO.isCityWithCounty()) {
          scheduleSourceData = scheduleSourceDataMap.get(JieBusCityDAO.currentCity + "County");
          if (scheduleSourceData != null) {
            result = parseSchedule(stopName, routeId, direction, scheduleSourceData);
          }
        }
      }
    }
    if (result != null) {
      // A found time such as 10:20 is returned as 10:20發車.
      result = result + "發車";
    }
    return result;
  }
  
  private static String parseSchedule(String stopName, String routeId, int direction, String scheduleSourceData) {
    String directionString = "0";
    // Direction 0 becomes suffix 1, direction 1 becomes suffix 2, and any other value keeps 0; for
    // example route id 123 with direction 1 searches for SubRouteID 1232.
    switch (direction) {
      case 0:
        directionString = "1";
        break;
      case 1:
        directionString = "2";
        break;
    }
    String subRouteId = routeId + directionString;
    String subScheduleString = "\"SubRouteID\":\"" + subRouteId + "\"";
    if (!scheduleSourceData.contains(subScheduleString) || !scheduleSourceData.contains("VersionID")) {
      return null;
    }
    // The text from the SubRouteID marker to the next VersionID is treated as that sub-route's
    // block.
    String subSchedule = JieStringTools.substringAfterFromTo(scheduleSourceData, subScheduleString, "VersionID");
    if (!subSchedule.contains("\"Timetables\":") || !subSchedule.contains("}],")) {
      return null;
    }
    // Splitting the Timetables array on TripID yields roughly one piece per trip.
    String[] stopSchedules = JieStringTools.substringAfterFromTo(subSchedule, "\"Timetables\":[", "]}],").split("TripID");
    int closestTimeInt = 99999;
    String result = null;
    for (String stopSchedule : stopSchedules) {
      // A trip counts only if it mentions the stop name, is flagged 1 for today's weekday name in
      // US English (for example "Monday"), and has a DepartureTime.
      if (!stopSchedule.contains(stopName) ||
      !stopSchedule.contains("\"" + JieDateTools.getTodayString("EEEE", Locale.US) + "\":1") ||
      !stopSchedule.contains("\"DepartureTime\":\"")) {
        continue;
      }
      String departureTime = JieStringTools.substringAfterFromTo(stopSchedule, "\"DepartureTime\":\"", "\"");
      String todayString = JieDateTools.getTodayString("yyyy/MM/dd");
      int secondsToNow = JieDateTools.timeIntervalSinceNowSecond(JieDateTools.getDateFromString(todayString + " " + departureTime,  "yyyy/MM/dd HH:mm"));
      // The smallest non-negative interval wins: with intervals of -1800, 1200 and 3600 seconds,
      // the first is skipped as past, the second is kept, and the third is larger, so the
      // 1200-second departure is returned.
      if (secondsToNow < 0 || secondsToNow > closestTimeInt)  {
        continue;
      }
      result = departureTime;
      closestTimeInt = secondsToNow;
    }
    return result;
  }

}
