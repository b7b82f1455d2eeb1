/*
 * Fetches live stop status for a list of saved favourites from the Taipei e-bus POST endpoint, or
 * from the backup favourite DAO when backup mode is on. getFavoriteStatus sends one JSON model per
 * favourite, and parseFavoriteStatus writes a status string into each favourite in place. A failed
 * request whose message contains "500" is retried up to twice after a delay. Any other failure, a
 * third failure or a parse error raises the shared backup counter and hands the same list and
 * response to the backup DAO.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaipeiFavoriteDAO {
    /**
     * Shared by every call, so concurrent requests count against the same two-retry limit; it is
     * reset on success and when retries run out.
     */
    private static int getFavoriteStatusRetryCount = 0;

    /**
     * The response receives the same favoriteList object, with stopStatus filled in, never a copy.
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        if (!JieBusTaipeiDAO.isBackupMode()) {
            String url = "https://ebus.gov.taipei/Stop/StatusOfRutStp";
            JiePrint.print(url);

            // Each favourite becomes one model with an empty bus id and an ETA of 0, e.g. stop
            // "S1", route "R1", direction 0 gives
            // {"UniStationId":"S1","UniRouteId":"R1",...,"RouteDirect":0,"ETA":0} followed by a
            // comma.
            String models = "[";
            for (JieBusFavorite f : favoriteList) {
                models += "{\"UniStationId\":\"[STOP_ID]\",\"UniRouteId\":\"[ROUTE_ID]\",\"UniBusId\":\"\",\"BusLicence\":\"\",\"BusType\":0,\"RouteDirect\":[DIRECTION],\"ETA\":0}"
                        .replace("[STOP_ID]", f.stopId)
                        .replace("[ROUTE_ID]", f.routeId)
                        .replace("[DIRECTION]", "" + f.stopDirection)
                        + ","
                ;
            }
            // Drops the trailing comma before closing the array.
            models = models.substring(0, models.length()-1) + "]";

            HashMap<String, String> postDataMap = new HashMap<String, String>();
            postDataMap.put("models", models);

            JieBusTaipeiPostClient postClient = new JieBusTaipeiPostClient(url);
            postClient.start(postDataMap, new JieResponse() {
                @Override
                public void onSuccess(Object data, JiePassObject _passObject) {

                    try {
                        ArrayList<JieBusFavorite> parsedArrayList = parseFavoriteStatus(favoriteList, data.toString());
                        response.onSuccess(parsedArrayList);
                        getFavoriteStatusRetryCount = 0;
                    } catch (Exception ex) {
                        // Parse errors skip the retry path and go straight to the backup source.
                        getFavoriteStatusFailure(ex.getLocalizedMessage(), favoriteList, response);
                    }

                }

                @Override
                public void onFailure(String errorMessage, JiePassObject _passObject) {
                    getFavoriteStatusRetry(errorMessage, favoriteList, response);
                }
            });
        } else {
            JieBusTaipeiBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
        }

    }
    public static ArrayList<JieBusFavorite> parseFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, String data) throws Exception {
        // The body is a JSON array wrapped in a string, so all backslashes are removed and the
        // outer quotes dropped, e.g. "[{\"ETA\":3}]" becomes [{"ETA":3}]; backslashes inside
        // values are removed as well.
        String json = data.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
        JieJSONObject statusJSONObject = new JieJSONObject(json);
        ArrayList<JieJSONObject> statusList = statusJSONObject.getJSONArrayList();
        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite f = favoriteList.get(i);
            f = updateFavoriteStopStatus(f, statusList);
            favoriteList.set(i, f);
        }
        return favoriteList;
    }
    /**
     * The first entry matching both route and stop and carrying an ETA sets the status; without a
     * match the existing status is kept.
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieJSONObject> statusList) throws Exception {
        for (JieJSONObject json : statusList) {
            String routeId = json.getString("UniRouteId");
            // Only route ids longer than six characters are compared at all.
            if (routeId.length() > 6) {
                if (favorite.routeId.equals(routeId) && favorite.stopId.equals(json.getString("UniStationId")) && json.contains("ETA")) {
                    int eta = json.getInt("ETA");
                    favorite.stopStatus = JieBusTaipeiTableDAO.getStatus(eta);
                    break;
                }
            }
        }
        // A favourite still showing the loading text "載入中" got no match, so it is told the route
        // has changed and should be removed and re-added.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus = "路線已更新請移除重加";
        }
        return favorite;
    }
    private static void getFavoriteStatusRetry(String errorMessage, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        if (errorMessage.contains("500") && getFavoriteStatusRetryCount < 2) {
            getFavoriteStatusRetryCount++;
            JiePrint.print("錯誤500，嘗試重新連線..." + getFavoriteStatusRetryCount);
            JieDelayCall.delay(1, new JieCallback() {
                @Override
                public void onComplete(Object _data, JiePassObject _passObject) {
                    JieBusTaipeiFavoriteDAO.getFavoriteStatus(favoriteList, response);
                }
            });
        } else {
            getFavoriteStatusRetryCount = 0;
            getFavoriteStatusFailure(errorMessage, favoriteList, response);
        }
    }
    private static void getFavoriteStatusFailure(String errorMessage, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + errorMessage);

        // Raises the counter kept by JieBusTaipeiDAO before delegating to the backup DAO.
        JieBusTaipeiDAO.backupModeCount++;
        JiePrint.print("使用備用站 (backupModeCount = " + JieBusTaipeiDAO.backupModeCount + ")");
        JieBusTaipeiBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
    }


}
