/*
 * Fetches live arrival status for favourite Tainan stops straight from the TDX estimated-arrival
 * API in one request. It gets a token, builds an OData filter from every favourite's route and
 * stop id, and downloads the matching records. It then rewrites each favourite's stopStatus in
 * place. A 401 response triggers one more attempt with isRetry set while
 * JieTDXTools.alreadyUpdatedToken is false. Every other failure ends in the fixed message
 * "無法取得公車動態". Direction matching is shared with JieBusTainanBackupTableDAO.checkDirection.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;
import java.util.Date;

public class JieBusTainanBackupFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        // Entry point; the first attempt passes isRetry false to the token request.
        getFavoriteStatus(favoriteList, response, false);
    }

    private static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response, boolean isRetry) {
        // isRetry is forwarded to JieTDXTools.getToken, so a retry after a 401 can request a fresh
        // token.
        JieTDXTools.getToken(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                String token = object.toString();
                String filter = "";
                // Each favourite becomes an encoded clause RouteID eq 'r' and StopID eq 's',
                // joined with " or ". For favourites (A,1) and (B,2) the decoded filter is
                // "RouteID eq 'A' and StopID eq '1' or RouteID eq 'B' and StopID eq '2' ". An
                // empty list leaves the filter empty.
                for (int i = 0; i < favoriteList.size(); i++) {
                    JieBusFavorite favorite = favoriteList.get(i);
                    if (i == favoriteList.size() - 1) {
                        filter = filter + "RouteID%20eq%20%27" + favorite.routeId + "%27%20and%20StopID%20eq%20%27" + favorite.stopId + "%27%20";
                    } else {
                        filter = filter + "RouteID%20eq%20%27" + favorite.routeId + "%27%20and%20StopID%20eq%20%27" + favorite.stopId + "%27%20or%20";
                    }
                }
                // Results are sorted by EstimateTime ascending, so the first matching record per
                // stop is the soonest arrival; $top=999999 asks for all records in one page.
                String url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/Tainan?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=" + filter + "&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
                JiePrint.print(url);
                JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                    @Override
                    public void onSuccess(Object object, JiePassObject passObject) {
                        try {
                            // All favourites are updated from the same response body, which is
                            // parsed again for each one. An exception on any favourite abandons
                            // the whole list and reports failure.
                            for (int i = 0; i < favoriteList.size(); i++) {
                                JieBusFavorite favorite = favoriteList.get(i);
                                favorite = updateFavoriteStopStatus(favorite, object.toString());
                                favoriteList.set(i, favorite);
                            }
                            // The same list object the caller passed is returned, now with updated
                            // statuses.
                            response.onSuccess(favoriteList);
                        } catch (Exception e) {
                            getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                        }
                    }

                    @Override
                    public void onFailure(String error, JiePassObject passObject) {
                        // A 401 is taken as an expired token and retried from the token step. Once
                        // JieTDXTools.alreadyUpdatedToken is true, a second 401 is reported as a
                        // failure instead of looping.
                        if (error.contains("401")) {
                            if (JieTDXTools.alreadyUpdatedToken == false) {
                                getFavoriteStatus(favoriteList, response, true);
                            } else {
                                getFavoriteStatusFailure(error, response);
                            }
                        } else {
                            getFavoriteStatusFailure(error, response);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getFavoriteStatusFailure(error, response);
            }
        }, isRetry);
    }

    /**
     * Finds the first record whose route id matches, whose direction passes checkDirection, whose
     * Chinese stop name matches, and whose stop id or stop sequence matches. It sets the status
     * from that record and stops scanning. Throws if the body is not the expected JSON array.
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, String jsonString) throws Exception {
        JieJSONObject json = new JieJSONObject(jsonString);
        ArrayList<JieJSONObject> jsonArrayList = json.getJSONArrayList();
        for (JieJSONObject obj : jsonArrayList) {
            if (favorite.routeId.equals(obj.getString("RouteID"))) {
                if (JieBusTainanBackupTableDAO.checkDirection(favorite.routeId, favorite.stopSequence, obj, favorite.stopDirection)) {
                    if (favorite.stopName.equals(obj.getObject("StopName").getString("Zh_tw"))) {
                        // Either the id or the sequence is enough, so a stop whose id changed but
                        // keeps its position still matches.
                        if (favorite.stopId.equals(obj.getString("StopID")) || favorite.stopSequence == obj.getInt("StopSequence")) {
                            if (obj.contains("EstimateTime")) {
                                int estimateTime = obj.getInt("EstimateTime");
                                // An estimate present takes priority; JieBusTDXTableDAO.getStatus
                                // turns the estimate into display text.
                                String status = JieBusTDXTableDAO.getStatus(estimateTime);
                                favorite.stopStatus = status;
                            } else {
                                // Without an estimate, later checks overwrite earlier ones. For
                                // example, StopStatus 3 with a NextBusTime shows the next bus as
                                // HH:mm, and IsLastBus true overrides both with "末班已過".
                                favorite.stopStatus = "未發車";
                                if (obj.contains("StopStatus")) {
                                    int stopStatus = obj.getInt("StopStatus");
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
                                if (obj.contains("NextBusTime")) {
                                    String nextBusTimeText = obj.getString("NextBusTime");
                                    // The API's local date-time text is reduced to hour and minute
                                    // for display.
                                    Date nextBusTime = JieDateTools.getDateFromString(nextBusTimeText, "yyyy-MM-dd'T'HH:mm:ss");
                                    favorite.stopStatus = JieDateTools.getStringFromDate(nextBusTime, "HH:mm");
                                }
                                if (obj.contains("IsLastBus")) {
                                    boolean isLastBus = obj.getBoolean("IsLastBus");
                                    if (isLastBus) {
                                        favorite.stopStatus = "末班已過";
                                    }
                                }
                            }
                            // Only the first qualifying record is used, which in the requested
                            // order is the earliest estimate.
                            break;
                        }
                    }
                }
            }
        }
        // A status still reading "載入中" means no record matched, so the favourite is marked as
        // needing to be removed and added again.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus = "路線已更新請移除重加";
        }
        return favorite;
    }

    /**
     * Logs the detailed error but hands the caller only the fixed text, which
     * JieBusTaichungTableDAO compares against exactly.
     */
    private static void getFavoriteStatusFailure(String error, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        response.onFailure("無法取得公車動態");
    }

}
