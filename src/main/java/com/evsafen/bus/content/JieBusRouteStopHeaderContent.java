/*
 * Header for a route's stop page. It shows the route name and the terminal the chosen direction
 * heads toward. Tapping the icon or the title opens the stop map. table, direction and stop must
 * be set before initView runs.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusRouteStopMapActivity;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIHotelSiteActivity;
import com.evsafen.ui.content.JieUIHeaderContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JiePassObject;

/** 公車路線站牌 ( Header )</br>
 * Model : JieBusRouteStopHeaderContent
 *
 */

public class JieBusRouteStopHeaderContent extends JieUIHeaderContent {

    // Data
    public JieBusTable table = null; // Data
    /**
     * 0 makes the header show the destination terminal; any other value shows the departure
     * terminal.
     */
    public int direction = 0; // Data
    public JieBusStop stop = null; // Data

    @Override
    protected void initView(View view) {
        super.initView(view);
        // UI
        headerIconImageView.setImageResource(R.drawable.ic_bus);
        headerTitleTextView.setText(table.route.name);
        // With direction 0, the description is "往" followed by destinationStopName; with 1 or any
        // other value, departureStopName is used instead.
        if( direction == 0 ) {
            headerDescTextView.setText( "往" + table.route.destinationStopName );
        } else {
            headerDescTextView.setText( "往" + table.route.departureStopName );
        }

        // Click
        addClickListener(headerIconImageView, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                openStopMapActivity();
            }
        });
        // The icon and the title share the same action.
        addClickListener(headerTitleTextView, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                openStopMapActivity();
            }
        });
    }

    // 開啟站牌地圖
    private void openStopMapActivity() {
        // A stop whose lat and lng are both 0 counts as having no position, so
        // JieUIHotelSiteActivity opens with no arguments instead of the stop map.
        if( stop.lat == 0 && stop.lng == 0 ) {
            // Activity
            openActivity( JieUIHotelSiteActivity.class );
        } else {
            // Activity
            openActivity( JieBusRouteStopMapActivity.class , table , direction , stop );
        }
    }

}
