/*
 * Timer-driven footer that refreshes live status for the saved favorites. It seeds the base timer
 * footer with the stored favorite update time and 180, and overrides its loading, counting and
 * update hooks. update asks JieBusFavoriteDAO for the status of favoriteList; on success it
 * records the new update time and swaps in the returned list before passing it on.
 */
package com.evsafen.bus.view;

import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

import java.util.ArrayList;

public class JieBusFavoriteUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {

    /**
     * Loaded in the constructor so update has a list even before loading() first runs; each
     * successful status result replaces it.
     */
    protected ArrayList<JieBusFavorite> favoriteList = null;
    
    public JieBusFavoriteUpdateTimerStatusFooter(JieUIActivity activity) {
        super(activity, JieBusFavoriteDAO.getFavoriteUpdateTime(), 180);
        favoriteList = JieBusFavoriteDAO.getList();
    }

    @Override
    public void loading() {
        favoriteList = JieBusFavoriteDAO.getList();
    }

    @Override
    public void counting() {
        // lastUpdateTime must be in yyyy/MM/dd HH:mm:ss form; only the HH:mm:ss part is shown.
        descTextView.setText("最後更新時間：" + JieDateTools.getStringFromDate(JieDateTools.getDateFromString(lastUpdateTime, "yyyy/MM/dd HH:mm:ss"), "HH:mm:ss"));
    }

    @Override
    public void update(JieResponse response) {
        valueTextView.setText("正在載入公車動態中...");
        JieBusFavoriteDAO.getFavoriteStatus(favoriteList, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                updateLastUpdateTime();
                favoriteList = (ArrayList<JieBusFavorite>) object;
                response.onSuccess(favoriteList);
            }
            
            @Override
            public void onFailure(String message, JiePassObject passObject) {
                // The failure goes to updateFail with the same response first, and only then to
                // the caller's onFailure.
                updateFail(message, response);
                response.onFailure(message);
            }
        });
    }
}
