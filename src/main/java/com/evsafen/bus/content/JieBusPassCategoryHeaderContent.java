/*
 * Header for a stop's pass-category screen. It shows the stop name with a place icon and a prompt
 * to choose a route direction, and makes both the icon and the title open a map of the stop. stop
 * must be set before initView runs, since initView reads stop.name.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIHotelSiteActivity;
import com.evsafen.ui.activity.JieUILocationMapActivity;
import com.evsafen.ui.content.JieUIHeaderContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;

public class JieBusPassCategoryHeaderContent extends JieUIHeaderContent {
    /**
     * Set by the owner before the view is built; left null, initView would throw at stop.name.
     */
    public JieBusStop stop = null;

    @Override
    protected void initView(View view) {
        super.initView(view);

        headerIconImageView.setColorFilter(JieColor.white);
        headerIconImageView.setImageResource(R.drawable.ic_place);
        headerTitleTextView.setText(stop.name);
        headerDescTextView.setText("▼ 請選擇站牌行經路線方向");

        addClickListener(headerIconImageView, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                openStopMapActivity();
            }
        });

        addClickListener(headerTitleTextView, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                openStopMapActivity();
            }
        });
    }

    private void openStopMapActivity() {
        // Coordinates of exactly 0.0/0.0 count as "no position" and open the hotel site activity
        // instead. Otherwise the map opens at the stop location built by JieBusStopDAO.
        if (stop.lat == 0.0 && stop.lng == 0.0) {
            openActivity(JieUIHotelSiteActivity.class);
        } else {
            openActivity(
                JieUILocationMapActivity.class,
                JieBusStopDAO.getStopLocation(stop),
                "站牌地圖"
            );
        }
    }
}
