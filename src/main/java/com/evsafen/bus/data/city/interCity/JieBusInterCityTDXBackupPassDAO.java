/*
 * Builds the list of buses approaching a stop from live estimated-arrival data, then fills in
 * timetable departures for trips that have not started. The public getPassList queries the
 * InterCity feed first, then the current city, then that city's county when JieBusCityDAO says it
 * has one, and collects every result in one shared list. A failure at any step ends the chain with
 * a single onFailure. Each query fetches a token, builds the request and parses the JSON into
 * passes whose route is known locally. The merged list is filtered by category, run through the
 * schedule lookup, ordered and handed to the caller.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;
import java.util.Date;

public class JieBusInterCityTDXBackupPassDAO {
  
  /**
   * 取得停靠這一站的路線車次資料
   * @param stop 站點資訊
   * @param passCategory 列車種類
   * @param callback 回傳值
   */
  public static void getPassList(final JieBusStop stop, final String passCategory, final JieResponse callback) {
    // Shared by the nested callbacks so each later source adds to the passes already fetched; the
    // next request starts only inside the previous one's success callback, so the additions happen
    // one after another.
    final ArrayList<JieBusPass> allPassList = new ArrayList<>();
    getPassList("InterCity", stop, new JieResponse() {
      @Override
      public void onSuccess(Object object, JiePassObject passObject) {
        ArrayList<JieBusPass> passList = (ArrayList<JieBusPass>) object;
        allPassList.addAll(passList);
        // When the current city is InterCity itself, a second query would repeat the first, so the
        // result is finished here.
        if (JieBusCityDAO.currentCity.equals("InterCity")) {
          getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), callback);
          return;
        }
        getPassList(JieBusCityDAO.currentCity, stop, new JieResponse() {
          @Override
          public void onSuccess(Object object, JiePassObject passObject) {
            ArrayList<JieBusPass> passList = (ArrayList<JieBusPass>) object;
            allPassList.addAll(passList);
            if (!JieBusCityDAO.isCityWithCounty()) {
              getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), callback);
              return;
            }
            getPassList(JieBusCityDAO.currentCity + "County", stop, new JieResponse() {
              @Override
              public void onSuccess(Object object, JiePassObject passObject) {
                ArrayList<JieBusPass> passList = (ArrayList<JieBusPass>) object;
                allPassList.addAll(passList);
                getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), callback);
              }

              @Override
              public void onFailure(String error, JiePassObject passObject) {
                callback.onFailure(error);
              }
            });
          }

          @Override
          public void onFailure(String error, JiePassObject passObject) {
            callback.onFailure(error);
          }
        });
      }

      @Override
      public void onFailure(String error, JiePassObject passObject) {
        callback.onFailure(error);
      }
    });
  }
  
  /**
   * 所有車次皆已取得
   * @param stop 站點
   * @param passList 所有車次
   * @param callback 車次存取
   */
  private static void getPassListResult(final JieBusStop stop, ArrayList<JieBusPass> passList, final JieResponse callback) {
    // Ordering is applied to the list returned by the schedule step, after timetable times have
    // replaced some statuses.
    getPassListSchedule(stop, passList, new JieCallback() {
      @Override
      public void onComplete(Object object, JiePassObject passObject) {
        ArrayList<JieBusPass> passList = (ArrayList<JieBusPass>) object;
        passList = JieBusPassDAO.orderPassList(passList);
        callback.onSuccess(passList);
      }
    });
  }
  
  /**
   * 取得停靠這一站的路線車次資料
   * @param city 城市代碼
   * @param stop 站點資訊
   * @param callback 回傳值
   */
  public static void getPassList(final String city, final JieBusStop stop, JieResponse callback) {
    // The public overload never forces a token refresh; only the 401 retry path does.
    getPassList(city, stop, callback, false);
  }
  
  /**
   * 取得停靠這一站的路線車次資料
   * @param city 城市代碼
   * @param stop 站點資訊
   * @param callback 回傳值
   */
  private static void getPassList(final String city, final JieBusStop stop, final JieResponse callback, final boolean shouldForceUpdate) {
    JieTDXTools.getToken(new JieResponse() {
      @Override
      public void onSuccess(Object object, JiePassObject passObject) {
        String token = object.toString();
        String url;
        // InterCity uses its own endpoint path, while any other city code is put into the City
        // path; both filter on the stop's Traditional Chinese name, URL-encoded, and sort by
        // EstimateTime.
        if (city.equals("InterCity")) {
          url =
          "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/InterCity?" +
          "$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
          "&$filter=StopName%2FZh_tw%20eq%20%27" + JieStringTools.encodeURL(stop.name) + "%27" +
          "&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
        } else {
          url =
          "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + city + "?" +
          "$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
          "&$filter=StopName%2FZh_tw%20eq%20%27" + JieStringTools.encodeURL(stop.name) + "%27" +
          "&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
        }
        JiePrint.print(url);
        JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
          @Override
          public void onSuccess(Object object, JiePassObject passObject) {
            try {
              ArrayList<JieBusPass> passList = parsePassList(stop, object.toString());
              callback.onSuccess(passList);
            } catch (Exception e) {
              // A parse error is reported the same way as a network failure, so the caller only
              // sees the generic message.
              getPassListStatusFailure(e.getLocalizedMessage(), callback);
            }
          }

          @Override
          public void onFailure(String error, JiePassObject passObject) {
            // A 401 means the token was rejected: the whole request is repeated with
            // shouldForceUpdate set to true, and once JieTDXTools reports the token as already
            // updated a further 401 is reported instead of retried.
            if (error.contains("401")) {
              if (!JieTDXTools.alreadyUpdatedToken) {
                getPassList(city, stop, callback, true);
                return;
              }
              getPassListStatusFailure(error, callback);
              return;
            }
            getPassListStatusFailure(error, callback);
          }
        });
      }

      @Override
      public void onFailure(String error, JiePassObject passObject) {
        getPassListStatusFailure(error, callback);
      }
    }, shouldForceUpdate);
  }

  /**
   * 解析車次資料
   * @param stop 目前車站
   * @param responseString 伺服器回應字串
   * @return 車次資料陣列
   * @throws Exception 程式錯誤
   */
  private static ArrayList<JieBusPass> parsePassList(final JieBusStop stop, String responseString) throws Exception {
    ArrayList<JieBusPass> passList = new ArrayList<>();
    JieJSONObject passListJson = new JieJSONObject(responseString);
    ArrayList<JieJSONObject> jsonObjectList = passListJson.getJSONArrayList();
    for (JieJSONObject jsonObject : jsonObjectList) {
      JieBusPass pass = new JieBusPass();
      String subRouteId = jsonObject.getString("SubRouteID");
      // Drops the final character, matching parseSchedule, which builds a SubRouteID as route id
      // plus one direction digit; an empty SubRouteID would make this substring throw, which the
      // caller turns into a failure.
      subRouteId = subRouteId.substring(0, subRouteId.length() - 1);
      pass.route = JieBusRouteDAO.getRouteById(subRouteId);
      // Arrivals on routes that JieBusRouteDAO does not know are skipped rather than listed
      // without a route.
      if (pass.route == null) {
        continue;
      }
      pass.stopDirection = jsonObject.getInt("Direction");
      pass.stopSequence = jsonObject.getInt("StopSequence");
      if (jsonObject.contains("EstimateTime")) {
        // 有預估到站秒數
        int estimateTime = jsonObject.getInt("EstimateTime");
        // With an estimate present, the status comes only from getStatus and StopStatus,
        // NextBusTime and IsLastBus are ignored.
        pass.stopStatus = JieBusInterCityTDXBackupTableDAO.getStatus(estimateTime);
      } else {
        // 無預估到站秒數
        pass.stopStatus = "未發車";
        // Each later check overwrites the earlier ones, so the precedence is IsLastBus, then
        // NextBusTime, then StopStatus, then the 未發車 default; a StopStatus outside 1 to 4 leaves
        // the default.
        if (jsonObject.contains("StopStatus")) {
          switch (jsonObject.getInt("StopStatus")) {
            case 1:
              pass.stopStatus = "未發車";
              break;
            case 2:
              pass.stopStatus = "交管不停";
              break;
            case 3:
              pass.stopStatus = "末班已過";
              break;
            case 4:
              pass.stopStatus = "未營運";
              break;
          }
        }
        if (jsonObject.contains("NextBusTime")) {
          String nextBusTime = jsonObject.getString("NextBusTime");
          // Only hours and minutes are kept, so a NextBusTime ending in 14:05:30 is shown as
          // 14:05.
          Date date = JieDateTools.getDateFromString(nextBusTime, "yyyy-MM-dd'T'HH:mm:ss");
          pass.stopStatus = JieDateTools.getStringFromDate(date, "HH:mm");
        }
        if (jsonObject.contains("IsLastBus") && jsonObject.getBoolean("IsLastBus")) {
          pass.stopStatus = "末班已過";
        }
      }
      passList.add(pass);
    }
    passList = JieBusPassDAO.orderPassList(passList, false);
    return passList;
  }

  /**
   * 讀取失敗
   */
  private static void getPassListStatusFailure(String errMessage, JieResponse callback) {
    // The detailed error only goes to the log; the caller always receives the same fixed message.
    JiePrint.print("無法取得路線資料：" + errMessage);
    callback.onFailure("無法取得路線資料");
  }

  /**
   * 取得到站狀態資料
   * @param stop 站點
   * @param passList 所有車次
   * @param callback 回覆
   */
  private static void getPassListSchedule(JieBusStop stop, ArrayList<JieBusPass> passList, JieCallback callback) {
    // getSchedule reads only files already cached, so the lookup runs inside the preload's
    // completion.
    JieBusInterCityTDXBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
      @Override
      public void onComplete(Object object, JiePassObject passObject) {
        for (int i=0; i<passList.size(); i++) {
          JieBusPass pass = passList.get(i);
          // Only passes at the first stop of their route (sequence 1) that are still marked 未發車
          // are looked up; when getSchedule returns null the status stays 未發車.
          if (pass.stopSequence != 1) {
            continue;
          }
          if (!pass.stopStatus.equals("未發車")) {
            continue;
          }
          String schedule = JieBusInterCityTDXBackupScheduleDAO.getSchedule(stop.name, pass.route.id, pass.stopDirection);
          if (schedule != null) {
            pass.stopStatus = schedule;
            passList.set(i, pass);
          }
        }
        callback.onComplete(passList);
      }
    });
  }

}
