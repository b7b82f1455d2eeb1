/*
 * Fetches live arrival status for a list of favourite stops from the TDX EstimatedTimeOfArrival
 * API, then fills in first-stop departure times from the schedule data. One filter of
 * RouteID/StopID pairs is built and reused for up to three queries: InterCity, then the current
 * city, then its County when isCityWithCounty() is true. Each stage rewrites entries of the same
 * list in place, so later stages override earlier matches. Each request first obtains a token
 * through JieTDXTools; on a 401 it re-requests with updateToken set to true. If the current city
 * no longer matches the favourites' routeCity, results and failures are silently dropped.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;
import java.util.Date;

//公車動態
public class JieBusInterCityTDXBackupFavoriteDAO {
    //載入最愛站牌
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        // Builds an OData filter joined by "or". Favourites with routeId "ABC1"/stopId "S1" and
        // "XYZ2"/"S2" give "RouteID eq 'ABC' and StopID eq 'S1' or RouteID eq 'XYZ' and StopID eq
        // 'S2' ", URL-encoded. An empty list gives an empty filter.
        String filter = "";
        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite f = favoriteList.get(i);
            // routeId must be non-empty; substring throws on an empty routeId.
            String rid = f.routeId.substring(0,f.routeId.length() - 1); //去掉最後一碼作為 RouteID
            if (i == favoriteList.size() - 1)
                filter += "RouteID%20eq%20%27"+ rid +"%27%20and%20StopID%20eq%20%27"+ f.stopId +"%27%20";
            else
                filter += "RouteID%20eq%20%27"+ rid +"%27%20and%20StopID%20eq%20%27" + f.stopId + "%27%20or%20";
        }
        final String finalFilter = filter;
        getFavoriteStatus("InterCity",filter, favoriteList, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                final ArrayList<JieBusFavorite> favoriteListInterCity = (ArrayList<JieBusFavorite>) result;
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    getFavoriteStatusResult(favoriteListInterCity,response);
                } else {
                    // Passes favoriteListInterCity on, which is the same list object, so city
                    // results overwrite InterCity entries they match.
                    getFavoriteStatus(JieBusCityDAO.currentCity,finalFilter, favoriteListInterCity, new JieResponse() {
                        @Override
                        public void onSuccess(Object result, JiePassObject passObject) {
                            final ArrayList<JieBusFavorite> favoriteListCity = (ArrayList<JieBusFavorite>) result;
                            if (!JieBusCityDAO.isCityWithCounty()) { //非有縣轄市
                                getFavoriteStatusResult(favoriteListCity,response);
                                return;
                            }
                            getFavoriteStatus(JieBusCityDAO.currentCity + "County", finalFilter, favoriteListCity, new JieResponse() {
                                @Override
                                public void onSuccess(Object result, JiePassObject passObject) {
                                    ArrayList<JieBusFavorite> favoriteListCounty = (ArrayList<JieBusFavorite>) result;
                                    getFavoriteStatusResult(favoriteListCounty,response);
                                }
                                @Override
                                public void onFailure(String error, JiePassObject passObject) {
                                    // A failure at any stage reports only the error text; the
                                    // response never receives the partly updated list.
                                    response.onFailure(error);
                                }
                            });
                        }
                        @Override
                        public void onFailure(String error, JiePassObject passObject) {
                            response.onFailure(error);
                        }
                    });
                }
            }
            @Override
            public void onFailure(String error, JiePassObject passObject) {
                response.onFailure(error);
            }
        });
    }
    /**
     * Final step of every successful chain: schedules are applied before the list reaches the
     * caller.
     */
    private static void getFavoriteStatusResult(ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        getFavoriteListSchedule(favoriteList,new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                ArrayList<JieBusFavorite> favoriteList = (ArrayList<JieBusFavorite>) result;
                response.onSuccess(favoriteList);
            }
        });
    }
    private static void getFavoriteStatus(final String city, final String filter, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        getFavoriteStatus(city,filter,favoriteList,response,false);
    }
    /**
     * updateToken is forwarded to JieTDXTools.getToken; the 401 retry passes true.
     */
    private static void getFavoriteStatus(final String city, final String filter, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response, final boolean updateToken) {
        JieTDXTools.getToken(new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                String token = result.toString();
                String url;
                // The query selects only the fields read later, orders rows by EstimateTime and
                // asks for up to 999999 rows in one page.
                if (city.equals("InterCity"))
                    url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/InterCity?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter="+filter+"&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                else
                    url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/"+city+"?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter="+filter+"&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                JiePrint.print(url);
                JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                    @Override
                    public void onSuccess(Object result, JiePassObject passObject) {
                        // Any exception from parsing, such as bad JSON or a missing field, is
                        // routed to the failure path.
                        try {
                            ArrayList<JieBusFavorite> statusList = parseFavoriteStatus(favoriteList,result.toString());
                            // If the city changed while the request was in flight, neither
                            // onSuccess nor onFailure is called.
                            if (checkChangeCity(statusList)) {
                                return;
                            }
                            response.onSuccess(statusList);
                        } catch (Exception e) {
                            getFavoriteStatusFailure(e.getLocalizedMessage(),favoriteList,response);
                        }
                    }
                    @Override
                    public void onFailure(String error, JiePassObject passObject) {
                        // 401 is detected by substring in the error text. A retry happens only
                        // while JieTDXTools.alreadyUpdatedToken is false; otherwise the error is
                        // reported.
                        if (error.contains("401")) {
                            if (!JieTDXTools.alreadyUpdatedToken)
                                getFavoriteStatus(city,filter,favoriteList,response,true);
                            else
                                getFavoriteStatusFailure(error,favoriteList,response);
                        } else {
                            getFavoriteStatusFailure(error,favoriteList,response);
                        }
                    }
                });
            }
            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getFavoriteStatusFailure(error,favoriteList,response);
            }
        },updateToken);
    }
    /**
     * Mutates favoriteList entry by entry and returns that same list. Favourites with no matching
     * row keep their previous status.
     */
    private static ArrayList<JieBusFavorite> parseFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, String sourceData) throws Exception {
        JieJSONObject json = new JieJSONObject(sourceData);
        ArrayList<JieJSONObject> items = json.getJSONArrayList();
        for (int i = 0; i < favoriteList.size(); i++) {
            favoriteList.set(i, updateFavoriteStopStatus(favoriteList.get(i),items));
        }
        return favoriteList;
    }
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieJSONObject> items) throws Exception {
        for (JieJSONObject item : items) {
            // Maps stopDirection 0 to 1 and 1 to 2; any other value gives 0. For routeId "ABC1"
            // with direction 0, the row must have SubRouteID "ABC11" and Direction 0.
            int favoriteDirection = 0;
            if (favorite.stopDirection == 0)
                favoriteDirection = 1;
            else if (favorite.stopDirection == 1)
                favoriteDirection = 2;
            if ((favorite.routeId + favoriteDirection).equals(item.getString("SubRouteID")) && favorite.stopDirection == item.getInt("Direction")) {
                // stopSequence is taken from every row on the matching subroute, even when StopID
                // differs. Without a StopID match, the last matching row's sequence remains.
                favorite.stopSequence = item.getInt("StopSequence");
                if (favorite.stopId.equals(item.getString("StopID"))) {
                    if (item.contains("EstimateTime")) {
                        favorite.stopStatus = JieBusInterCityTDXBackupTableDAO.getStatus(item.getInt("EstimateTime"));
                    } else {
                        // Default when no estimate exists. Later checks override it in order: the
                        // StopStatus code (values other than 1–4 keep the default), then
                        // NextBusTime as "HH:mm", then IsLastBus. For example, StopStatus 3 with
                        // NextBusTime "...T14:30:00" ends as "14:30".
                        favorite.stopStatus = "未發車";
                        if (item.contains("StopStatus")) {
                            int statusCode = item.getInt("StopStatus");
                            if (statusCode == 1)
                                favorite.stopStatus = "未發車";
                            else if (statusCode == 2)
                                favorite.stopStatus = "交管不停";
                            else if (statusCode == 3)
                                favorite.stopStatus = "末班已過";
                            else if (statusCode == 4)
                                favorite.stopStatus = "未營運";
                        }
                        if (item.contains("NextBusTime")) {
                            Date nextBusTime = JieDateTools.getDateFromString(item.getString("NextBusTime"),"yyyy-MM-dd'T'HH:mm:ss");
                            String nextBusTimeText = JieDateTools.getStringFromDate(nextBusTime,"HH:mm");
                            favorite.stopStatus = nextBusTimeText;
                        }
                        if (item.contains("IsLastBus") && item.getBoolean("IsLastBus")) {
                            favorite.stopStatus = "末班已過";
                        }
                    }
                    // Stops at the first row for this stop, which is the earliest in the query's
                    // EstimateTime order.
                    break;
                }
            }
        }
        return favorite;
    }
    private static boolean checkChangeCity(ArrayList<JieBusFavorite> favoriteList) {
        // Only the first favourite's routeCity is compared; an empty list counts as unchanged.
        if (favoriteList.size() >= 1) {
            JieBusFavorite f = favoriteList.get(0);
            if (!JieBusCityDAO.currentCity.equals(f.routeCity)) {
                JiePrint.print("已切換不同城市最愛站牌");
                return true;
            }
        }
        return false;
    }
    private static void getFavoriteStatusFailure(String error, final ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        // A failure is reported only while the current city still matches the favourites.
        if (!checkChangeCity(favoriteList))
            response.onFailure("無法取得公車動態");
    }

    //載入最愛站牌時刻表
    private static void getFavoriteListSchedule(final ArrayList<JieBusFavorite> favoriteList, final JieCallback callback) {
        // Schedule data is preloaded before any lookup. Only favourites at stopSequence 1 whose
        // status is still "未發車" get schedule text, and only when getSchedule returns non-null.
        // stopStatus must be non-null here.
        JieBusInterCityTDXBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                for (int i = 0; i < favoriteList.size(); i++) {
                    JieBusFavorite f = favoriteList.get(i);
                    if (f.stopSequence == 1 && f.stopStatus.equals("未發車")) {
                        String schedule = JieBusInterCityTDXBackupScheduleDAO.getSchedule(f.stopName, f.routeId,f.stopDirection);
                        if (schedule != null) {
                            f.stopStatus = schedule;
                            favoriteList.set(i, f);
                        }
                    }
                }
                callback.onComplete(favoriteList);
            }
        });
    }

}
