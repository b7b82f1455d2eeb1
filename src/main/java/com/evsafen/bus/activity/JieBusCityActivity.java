/*
 * Shows a screen titled for choosing a city, whose body is a city list content, with a header or
 * body banner ad enabled after the body is added.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusCityListContent;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.util.JiePassObject;

/**
 * 城市選擇功能的 Activity。
 *
 */
public class JieBusCityActivity extends JieUIActivity {

    private JieBusCityListContent cityListContent = null;

    /**
     * 初始化介面 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);

        setTitle("請選擇城市");

        // The content is kept in a field as well as added to the body.
        addBodyContent(cityListContent = new JieBusCityListContent());

        enableHeaderOrBodyBannerAd();
    }

}
