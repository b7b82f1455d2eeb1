/*
 * Fetches live estimates for the user's saved Kinmen stops and writes them into each favorite.
 * getFavoriteStatus puts every favorite's route id into one request. On success,
 * parseFavoriteStatus looks up each favorite's route array in the reply and copies the status from
 * the entry whose stop name and direction match. Favorites are edited in place and the same list
 * goes back through the response; errors become one generic failure message.
 */
package com.evsafen.bus.data.city.kinmen;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKinmenFavoriteDAO {

    // ==================================================== getFavoriteStatus

    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        // Builds a comma-joined id list with a trailing comma; for example, route ids 59960 and
        // 59961 give "59960,59961,". An empty favorite list leaves the parameter empty.
        String ids = "";
        for (JieBusFavorite favorite : favoriteList) {
            ids = ids + favorite.routeId + ",";
        }

        String url = "http://163.29.110.218/xmlbus3/getestimatetime.json?routeids=" + ids;
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                   // An exception thrown during parsing sends no onSuccess, but favorites already
                   // processed stay changed, because they are edited in place.
                   ArrayList<JieBusFavorite> resultList = parseFavoriteStatus(favoriteList, object.toString());
                   response.onSuccess(resultList);
                }
                catch (Exception e) {
                    getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getFavoriteStatusFailure(failureMsg, response);
            }
        });
    }

    /**
     * [
     *    "59960": [
     *       {
     *            "Value": "未發車",
     *            "comeTime": "18:20",
     *            "seqNo": "2",
     *            "StopName": "陽明國小"
     *      },
     *      ...
     * ]
     */
    public static ArrayList<JieBusFavorite> parseFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, String data) throws Exception {
        JieJSONObject json = new JieJSONObject(data);

        for (int i = 0; i < favoriteList.size(); i ++) {
            JieBusFavorite favorite = favoriteList.get(i);
            favorite = updateFavoriteStopStatus(favorite, json);
            favoriteList.set(i, favorite);
        }

        return favoriteList;
    }

    /**
     *  {
     *      "Value": "未發車",
     *      "comeTime": "18:20",
     *      "seqNo": "2",
     *      "StopName": "陽明國小"
     *  }
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, JieJSONObject statusJson) throws Exception {
        ArrayList<JieJSONObject> jsonList = statusJson.getJSONArrayList(favorite.routeId);

        for (JieJSONObject json : jsonList) {
            if (!favorite.stopName.equals(json.getString("StopName"))) continue;
            // GoBack 1 maps to stopDirection 0 and any other value maps to 1; an entry whose
            // mapped direction differs from the favorite's is skipped.
            if (favorite.stopDirection != (json.getInt("GoBack") == 1 ? 0 : 1)) continue;

            // A numeric Value is an integer code that JieBusKinmenTableDAO.getStatus turns into
            // display text. Otherwise comeTime is shown, and an empty comeTime falls back to a
            // fixed not-departed text.
            if (JieObjectTools.isNumeric(json.getString("Value"))) {
                int status = json.getInt("Value");
                favorite.stopStatus = JieBusKinmenTableDAO.getStatus(status);

            } else {
                favorite.stopStatus = json.getString("comeTime");
                if (favorite.stopStatus.equals("")) favorite.stopStatus = "未發車";
            }
            // Only the first matching entry counts; if no entry matches, the favorite keeps its
            // previous stopStatus.
            break;
        }

        return favorite;
    }

    private static void getFavoriteStatusFailure(String failureMsg, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + failureMsg);
        response.onFailure("無法取得公車動態");
    }
}
