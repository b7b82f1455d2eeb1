/*
 * Refreshes the stop status of each saved Keelung favorite on a background loader. For each
 * favorite in turn, after a 500 ms pause, it requests that route's table and copies the status of
 * the favorite's stop from the outbound list. It passes the whole list to the caller after each
 * successful update. The loop stops early once the activity captured at the start is finishing.
 * Only the first favorite's failure is reported; other failures leave that favorite's previous
 * status in place.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungFavoriteDAO {

    /**
     * Captured on each call to getFavoriteStatus, so a later call replaces the activity that an
     * earlier loop is checking.
     */
    private static JieActivity currentActivity;

    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        currentActivity = JieActivity.currentActivity;
        new JieLoader(favoriteList.size()) {

            @Override
            public void load() {
                for (int i = 0; i < favoriteList.size(); i++) {
                    // Checked before every request, so leaving the screen stops new requests.
                    // Requests already sent still call back.
                    if (currentActivity.isFinishing()) {
                        return;
                    }
                    // The pause comes before every request, including the first, which spaces the
                    // table queries out in time.
                    EvsaFenTools.sleepMillis(500);
                    final int index = i;
                    final JieBusFavorite favorite = favoriteList.get(i);
                    JieBusKeelungTableDAO tableDAO = new JieBusKeelungTableDAO();
                    tableDAO.getTable(favorite.getRoute(), new JieResponse() {

                        @Override
                        public void onSuccess(Object object, JiePassObject passObject) {
                            try {
                                JieBusTable table = (JieBusTable) object;
                                // Writes the updated favorite back at its own index and sends the
                                // whole list. The caller thus receives the list once per
                                // successful callback, not once at the end.
                                favoriteList.set(index, updateFavoriteStatus(favorite, table));
                                response.onSuccess(favoriteList);
                            } catch (Exception e) {
                                // Only index 0 reports errors, so a failure for any later favorite
                                // is silent.
                                if (index == 0) {
                                    getFavoriteStatusFailure(e.getLocalizedMessage(), favoriteList, response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error, JiePassObject passObject) {
                            if (index == 0) {
                                getFavoriteStatusFailure(error, favoriteList, response);
                            }
                        }

                    });
                }
            }

            @Override
            public void complete() {
            }

        };
    }

    /**
     * Only outbound stops are searched, and the first id match wins. A favorite whose stop exists
     * only in the return list keeps its old status.
     */
    private static JieBusFavorite updateFavoriteStatus(JieBusFavorite favorite, JieBusTable table) throws Exception {
        for (JieBusStop stop : table.goStopList) {
            if (stop.id.equals(favorite.stopId)) {
                favorite.stopStatus = stop.status;
                break;
            }
        }
        return favorite;
    }

    private static void getFavoriteStatusFailure(String error, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + error);
        response.onFailure("無法取得公車動態");
    }

}
