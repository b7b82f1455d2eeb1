/*
 * Refreshes the arrival status of each saved favorite by querying the Tainan cross-routes endpoint
 * once per favorite, with its stop name in the query. Requests run one after another inside a
 * JieLoader, each preceded by a sleep, and the loop stops early once the current activity is
 * finishing. Each successful reply is parsed by updateFavoriteStatus and written back into the
 * same list at its index, and the whole list is then passed to the caller's onSuccess. The caller
 * can therefore be notified once per favorite. Only a failure on the first favorite hands the
 * whole list to the backup favorite DAO.
 */
package com.evsafen.bus.data.city.tainan;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTainanFavoriteDAO {
    /**
     * Set from JieActivity.currentActivity on each getFavoriteStatus call and read by the loader
     * loop; being static, a later call replaces it for any loop still running.
     */
    private static JieActivity currentActivity;

    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        currentActivity = JieActivity.currentActivity;
        new JieLoader(favoriteList.size()) {
            @Override
            public void load() {
                // The finishing check runs before each request, so favorites not yet reached are
                // skipped once the activity closes, while requests already sent still deliver
                // their callbacks.
                for (int i = 0; i < favoriteList.size() && !currentActivity.isFinishing(); i++) {
                    // 每次請求前延遲 500 毫秒。
                    EvsaFenTools.sleepMillis(500);
                    // 呼叫 API
                    final JieBusFavorite favorite = favoriteList.get(i);
                    String url = "https://2384.tainan.gov.tw/NewTNBusAPI_V2/API/CrossRoutesV2.ashx?Type=1&stopnamecht=" + favorite.stopName;
                    JiePrint.print(url);
                    HashMap<String, String> header = new HashMap<>();
                    header.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
                    // Copies the loop counter into a final local so each callback writes to its
                    // own slot and can tell whether it belongs to the first favorite.
                    final int index = i;
                    JieHttpClient.get(url, header, new JieResponse() {
                        @Override
                        public void onSuccess(Object data, JiePassObject passObject) {
                            try {
                                JieBusFavorite newFavorite = updateFavoriteStatus(favorite, data.toString());
                                // updateFavoriteStatus returns the instance it was given, so this
                                // stores the object already at that index.
                                favoriteList.set(index, newFavorite);
                                response.onSuccess(favoriteList);
                            } catch (Exception e) {
                                // 單一車站取得失敗不予處理。
                                // 只用第一個車站判斷是否改用備用站。
                                if (index == 0) {
                                    getFavoriteStatusFailure(e.getLocalizedMessage(), favoriteList, response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String message, JiePassObject passObject) {
                            // 單一車站取得失敗不予處理。
                            // 只用第一個車站判斷是否改用備用站。
                            if (index == 0) {
                                getFavoriteStatusFailure(message, favoriteList, response);
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void complete() {
            }
        };
    }

    private static JieBusFavorite updateFavoriteStatus(JieBusFavorite favorite, String responseBody) throws Exception {
        // 更新公車動態
        JieJSONObject jsonObject = new JieJSONObject(responseBody);
        ArrayList<JieJSONObject> jsonArrayList = jsonObject.getJSONArrayList();
        // 資料會有兩層條列，第一層是車站列表。
        for (int i = 0; i < jsonArrayList.size(); i++) {
            JieJSONObject stopObject = jsonArrayList.get(i);
            // 第二層是經過這個站的公車，包含不同路線、不同方向。
            ArrayList<JieJSONObject> busArrayList = stopObject.getJSONArrayList("info");
            for (int j = 0; j < busArrayList.size(); j++) {
                JieJSONObject busObject = busArrayList.get(j);
                // A bus entry must match the favorite on direction (GoBack), route ID and stop
                // name; an entry failing any of these checks is skipped.
                if (favorite.stopDirection != busObject.getInt("GoBack")) {
                    continue;
                }
                if (!favorite.routeId.equals(busObject.getString("RouteID"))) {
                    continue;
                }
                if (!favorite.stopName.equals(busObject.getString("StopName"))) {
                    continue;
                }
                String timeId = busObject.getString("TimeId");
                if (JieObjectTools.isNumeric(timeId)) {
                    // 狀態是數字，透過資料表轉換。
                    favorite.stopStatus = JieBusTainanTableDAO.getStatus(Integer.parseInt(timeId));
                } else {
                    // 狀態不是數字，直接使用。
                    favorite.stopStatus = timeId;
                }
                // The break leaves only the inner bus list, so a match in a later stop group
                // overwrites the status set here; when nothing matches, stopStatus keeps its
                // previous value.
                break;
            }
        }
        return favorite;
    }

    /**
     * Logs the reason and hands the entire list and the original callback to the backup favorite
     * DAO, which reports through that callback.
     */
    private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        JiePrint.print("無法取得公車路線，使用備用站。");
        JieBusTainanBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
    }
}
