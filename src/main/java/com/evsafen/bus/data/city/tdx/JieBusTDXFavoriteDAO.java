/*
 * Refreshes the live arrival status of a list of saved favorite stops. Both public entry points
 * funnel into the private worker. The worker either sends a compact route-stop query to a relay
 * URL, or gets a token from JieTDXTools and queries the TDX EstimatedTimeOfArrival endpoint with
 * an OData filter. Either response goes to parseFavoriteStatus, which writes a status string into
 * each favorite in place. The same list is then handed back through response.onSuccess. Every
 * failure path ends in getFavoriteStatusFailure, which reports one fixed message.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;

public class JieBusTDXFavoriteDAO {
    /**
     * Defaults to the direct token path with no forced token refresh.
     */
    public static void getFavoriteStatus(String city, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        getFavoriteStatus(city, favoriteList, response, false);
    }

    /**
     * Lets the caller choose the relay path; the first attempt never forces a token refresh.
     */
    public static void getFavoriteStatus(String city, ArrayList<JieBusFavorite> favoriteList, JieResponse response, boolean byHeroku) {
        getFavoriteStatus(city, favoriteList, response, byHeroku, false);
    }

    /**
     * forceUpdateToken is passed to JieTDXTools.getToken and is set to true only by the 401 retry
     * below.
     */
    private static void getFavoriteStatus(String city, ArrayList<JieBusFavorite> favoriteList, JieResponse response, boolean byHeroku, boolean forceUpdateToken) {
        if (byHeroku) {
            // Builds routeId-stopId pairs joined by commas, e.g. favorites (R1, S9) and (R2, S4)
            // give R1-S9,R2-S4; an empty list gives an empty query.
            String query = "";
            for (int i = 0; i < favoriteList.size(); i++) {
                JieBusFavorite favorite = favoriteList.get(i);
                if (i == favoriteList.size() - 1)
                    query += favorite.routeId + "-" + favorite.stopId;
                else
                    query += favorite.routeId + "-" + favorite.stopId + ",";
            }
            String url = "https://transit-relay.example/TDX_BUS.php?city=" + city + "&query=" + query;
            JiePrint.print(url);
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        // Parsing mutates favoriteList itself, so the list passed to onSuccess is
                        // the caller's own list with updated statuses.
                        ArrayList<JieBusFavorite> list = parseFavoriteStatus(favoriteList, obj.toString());
                        response.onSuccess(list);
                    } catch (Exception e) {
                        // Any parse error, such as malformed JSON or a missing field, is reported
                        // as the same generic failure.
                        getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String msg, JiePassObject passObject) {
                    getFavoriteStatusFailure(msg, response);
                }
            }, 5000);
        }
        else {
            JieTDXTools.getToken(new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    String token = obj.toString();

                    // Each favorite becomes one percent-encoded clause joined by or, e.g. route 10
                    // at sequence 5 direction 0, then route 20 at sequence 3 direction 1, decode
                    // to RouteID eq '10' and StopSequence eq 5 and Direction eq 0 or RouteID eq
                    // '20' and StopSequence eq 3 and Direction eq 1; the last clause gets only a
                    // trailing space so no dangling or is left.
                    String filter = "";
                    for (int i = 0; i < favoriteList.size(); i++) {
                        JieBusFavorite favorite = favoriteList.get(i);
                        if (i == favoriteList.size() - 1)
                            filter +=
                                    "RouteID%20eq%20%27" + favorite.routeId +
                                            "%27%20and%20StopSequence%20eq%20" + favorite.stopSequence +
                                            "%20and%20Direction%20eq%20" + favorite.stopDirection +
                                            "%20";
                        else
                            filter +=
                                    "RouteID%20eq%20%27" + favorite.routeId +
                                            "%27%20and%20StopSequence%20eq%20" + favorite.stopSequence +
                                            "%20and%20Direction%20eq%20" + favorite.stopDirection +
                                            "%20or%20";

                    }

                    // Selects only the fields the parser reads, sorts by EstimateTime ascending
                    // and asks for up to 999999 rows in JSON.
                    String url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + city +
                            "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                            "&$filter=" +
                                filter +
                            "&$orderby=EstimateTime%20asc" +
                            "&$top=999999" +
                            "&$format=JSON";
                    JiePrint.print(url);

                    JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                        @Override
                        public void onSuccess(Object obj, JiePassObject passObject) {
                            try {
                                ArrayList<JieBusFavorite> list = parseFavoriteStatus(favoriteList, obj.toString());
                                response.onSuccess(list);
                            } catch (Exception e) {
                                getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                            }
                        }

                        @Override
                        public void onFailure(String msg, JiePassObject passObject) {
                            // 401 Unauthorized Token 錯誤，強制更新 token
                            if (msg.contains("401")) {
                                // The forced retry reruns the whole method with forceUpdateToken
                                // true; once JieTDXTools.alreadyUpdatedToken is set, a further 401
                                // is reported as a failure instead of retried.
                                if (!JieTDXTools.alreadyUpdatedToken) {
                                    getFavoriteStatus(city, favoriteList, response, byHeroku, true);
                                }
                                else {
                                    getFavoriteStatusFailure(msg, response);
                                }
                            }
                            else {
                                getFavoriteStatusFailure(msg, response);
                            }

                        }
                    }, 5000);

                }

                @Override
                public void onFailure(String msg, JiePassObject passObject) {
                    // A failed token request means the arrival request is never sent.
                    getFavoriteStatusFailure(msg, response);
                }
            }, forceUpdateToken);
        }
    }

    /**
     * Replaces each favorite by index with the result of updateFavoriteStopStatus, which is the
     * same object modified, and returns favoriteList itself; the response must be a JSON array as
     * read by getJSONArrayList.
     */
    private static ArrayList<JieBusFavorite> parseFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, String result) throws Exception {
        JieJSONObject jo = new JieJSONObject(result);
        ArrayList<JieJSONObject> joa = jo.getJSONArrayList();
        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite favorite = favoriteList.get(i);
            favorite = updateFavoriteStopStatus(favorite, joa);
            favoriteList.set(i, favorite);
        }

        return favoriteList;
    }

    /**
     * A record matches when RouteID, Direction and the Chinese StopName all equal the favorite's,
     * and either StopID or StopSequence does; the scan stops at the first match, so with the
     * direct request's ascending EstimateTime order the earliest listed match wins.
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieJSONObject> joa) throws Exception {
        for (JieJSONObject jo : joa) {
            if (favorite.routeId.equals(jo.getString("RouteID")) &&
                favorite.stopDirection == jo.getInt("Direction") &&
                favorite.stopName.equals(jo.getObject("StopName").getString("Zh_tw")) &&
                (
                        favorite.stopId.equals(jo.getString("StopID")) ||
                        favorite.stopSequence == jo.getInt("StopSequence")
                )
                ) {
                // A present EstimateTime is turned into display text by
                // JieBusTDXTableDAO.getStatus; the branches below run only when it is absent.
                if (jo.contains("EstimateTime")) {
                    favorite.stopStatus = JieBusTDXTableDAO.getStatus(jo.getInt("EstimateTime"));
                }
                else {
                    // 無預估時間時依站牌狀態顯示
                    favorite.stopStatus = "未發車";
                    // StopStatus 1 to 4 map to not departed, traffic control no stop, last bus
                    // passed and not in service; any other value keeps the 未發車 default.
                    if (jo.contains("StopStatus")) {
                        int stopStatus = jo.getInt("StopStatus");
                        if (stopStatus == 1) {
                            favorite.stopStatus = "未發車";
                        } else if (stopStatus == 2) {
                            favorite.stopStatus = "交管不停";
                        } else if (stopStatus == 3) {
                            favorite.stopStatus = "末班已過";
                        } else if (stopStatus == 4) {
                            favorite.stopStatus = "未營運";
                        }
                    }
                    // Later checks win: a NextBusTime replaces the StopStatus text with its hours
                    // and minutes, e.g. a value ending T14:05:00 shows 14:05.
                    if (jo.contains("NextBusTime")) {
                        // 下一班車時間
                        String nextBusTimeStr = jo.getString("NextBusTime");
                        favorite.stopStatus = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(nextBusTimeStr, "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                    }
                    // IsLastBus true overrides everything set before it with 末班已過.
                    if (jo.contains("IsLastBus")) {
                        if (jo.getBoolean("IsLastBus")) {
                            favorite.stopStatus = "末班已過";
                        }
                    }
                }
                break;
            }
        }

        // If the status still reads 載入中 (loading) after the scan, for instance because no record
        // matched, it becomes 路線已更新請移除重加, asking the user to remove and re-add the favorite.
        if (favorite.stopStatus.equals("載入中"))
            favorite.stopStatus = "路線已更新請移除重加";

        return favorite;
    }

    /**
     * Logs the detailed message but hands callers only the fixed text 無法取得公車動態 (cannot get bus
     * status).
     */
    private static void getFavoriteStatusFailure(String msg, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + msg);
        response.onFailure("無法取得公車動態");
    }
}
