/*
 * Status footer that shows the city currently being queried, with a button that opens
 * JieBusCityActivity to pick another city.
 */
package com.evsafen.bus.view;

import android.widget.LinearLayout;

import com.evsafen.bus.activity.JieBusCityActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIStatusFooter;

public class JieBusCitySelectorStatusFooter extends JieUIStatusFooter {

    public JieBusCitySelectorStatusFooter(JieUIActivity activity) {
        super(activity);
        setUpCitySelectorStatusFooter();
    }

    public JieBusCitySelectorStatusFooter(JieUIActivity activity, LinearLayout layout) {
        super(activity, layout);
        setUpCitySelectorStatusFooter();
    }

    /**
     * Both constructors share this setup. The label is read from JieBusCityDAO only here and in
     * update(), so after a city change it stays stale until update() is called.
     */
    private void setUpCitySelectorStatusFooter() {
        descTextView.setText("目前查詢：" + JieBusCityDAO.getCurrentCityLabel());
        valueTextView.setText("     按此切換其他城市     ");
        
        enableValueButton(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                activity.openActivity(JieBusCityActivity.class);
            }
        });
    }
    
    public void update() {
        descTextView.setText("目前查詢：" + JieBusCityDAO.getCurrentCityLabel());
    }
    
}
