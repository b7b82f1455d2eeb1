/*
 * Shows a city list for choosing either the departure or the arrival city. Slot 0 sets the mode: 0
 * titles the screen for departure and 1 for arrival, matching the modes that the query screen's
 * returnView handles. Any other value leaves the title unset.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusQueryInterCitySelectorListContent;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.util.JiePassObject;

public class JieBusQueryInterCitySelectorActivity extends JieUIActivity {

    private JieBusQueryInterCitySelectorListContent selectorListContent = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        selectorListContent = new JieBusQueryInterCitySelectorListContent();
        selectorListContent.mode = passObject.getInt(0);
        if (selectorListContent.mode == 0) {
            setTitle("請選擇出發縣市");
        } else if (selectorListContent.mode == 1) {
            setTitle("請選擇到達縣市");
        }
        addBodyContent(selectorListContent);
    }

}
