/*
 * Shows a stop map screen with a body banner ad. When hotel search is opened, it passes the map's
 * current search location once the map content exists, and the given user location otherwise.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusNearStopMapContent;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

/**
 * 附近站牌地圖功能的 Activity。
 */
public class JieBusNearStopMapActivity extends JieUIActivity {

    private JieBusNearStopMapContent nearStopMapContent = null;

    /**
     * 初始化介面 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);

        loadInterstitialAd();

        setTitle("站牌地圖");

        addBodyContent(nearStopMapContent = new JieBusNearStopMapContent());

        enableBodyBannerAd();
    }

    /**
     * 開啟搜尋查詢訂房資料的 Activity。
     *
     * @param userLocation 使用者位置資料
     */
    @Override
    public void openHotelSiteActivity(JieLocation userLocation) {
        // The field stays null until initView adds the map content; before that, the passed
        // location is used.
        if (nearStopMapContent != null) {
            super.openHotelSiteActivity(nearStopMapContent.currentSearchLocation);
        } else {
            super.openHotelSiteActivity(userLocation);
        }
    }

}
