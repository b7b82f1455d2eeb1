/*
 * Timer footer that refreshes arrivals for one stop and pass category through
 * JieBusPassDAO.getPassList. It is seeded with the stored pass update time and 180. On success it
 * records the update time and forwards the list; on failure it calls updateFail and then the
 * caller.
 */
package com.evsafen.bus.view;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

import java.util.ArrayList;

public abstract class JieBusPassUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {

    /**
     * Fixed at construction; every refresh queries this same stop and category.
     */
    private JieBusStop stop;
    private String passCategory;
    
    public JieBusPassUpdateTimerStatusFooter(JieUIActivity activity, JieBusStop stop, String passCategory) {
        super(activity, JieBusPassDAO.getPassUpdateTime(), 180);
        this.stop = stop;
        this.passCategory = passCategory;
    }

    @Override
    public void counting() {
        // Parses lastUpdateTime as yyyy/MM/dd HH:mm:ss and shows only the time of day.
        descTextView.setText("最後更新時間：" + JieDateTools.getStringFromDate(JieDateTools.getDateFromString(lastUpdateTime, "yyyy/MM/dd HH:mm:ss"), "HH:mm:ss"));
    }

    @Override
    public void update(JieResponse response) {
        valueTextView.setText("正在更新動態中...");
        // Passes true as the third argument on every refresh, and forwards the DAO's raw ArrayList
        // unchanged.
        JieBusPassDAO.getPassList(this.stop, this.passCategory, true, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                updateLastUpdateTime();
                ArrayList passList = (ArrayList) object;
                response.onSuccess(passList);
            }
            
            @Override
            public void onFailure(String message, JiePassObject passObject) {
                updateFail(message, response);
                response.onFailure(message);
            }
        });
    }
}
