/*
 * Main screen built on the weather main screen. It sets the default city from the current location
 * and adds the bus main list. It also adds a floating button that opens the inter-city route query
 * when the default city is InterCity, and the route search screen otherwise. An IP lookup sets the
 * request timeouts of the inter-city, Taipei and Kaohsiung data sources. Each resume zeroes the
 * backup mode counters of the inter-city, Taipei and Taichung sources.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusMainListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.weather.activity.JieWeatherMainActivity;

/**
 * 主頁功能的 Activity。
 */
public class JieBusMainActivity extends JieWeatherMainActivity {

    private JieBusMainListContent mainListContent = null;

    /**
     * 初始化介面 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);

        // The default city must be set here, because the button callback below reads defaultCity
        // when tapped.
        JieBusCityDAO.setDefaultLocation();//設定目前位置預設的城市。

        addBodyContent(mainListContent = new JieBusMainListContent());

        // The button is given the result of enableHeaderOrBodyBannerAd, so the ad placement is
        // chosen before the button is added.
        enableFloatingActionButton(enableHeaderOrBodyBannerAd(), new JieCallback() {
            /**
             * 完成意圖。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onComplete(Object response, JiePassObject passObject) {
                if (JieBusCityDAO.defaultCity.equals("InterCity")) {
                    //城際客運，顯示城際查詢路線。
                    openActivityWithoutShowInterstitialAd(JieBusQueryInterCityRouteActivity.class);
                } else {
                    //其它城市查詢路線的 Activity。
                    openActivityWithoutShowInterstitialAd(JieBusSearchRouteActivity.class);
                }
            }
        });

        // The lookup is asynchronous. On failure nothing is changed, and the three timeouts keep
        // the values they already had.
        JieIpTools.getData(new JieResponse() {
            /**
             * 成功取得回應之後做的事。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onSuccess(Object response, JiePassObject passObject) {
                // Example: a Taiwan country code gives 10 * 1000 = 10000 ms; any other code gives
                // 5 * 1000 = 5000 ms.
                if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
                    JieBusInterCityDAO.timeOut = 10 * 1000;//逾時時間（毫秒）。
                    JieBusTaipeiDAO.timeOut = 10 * 1000;//逾時時間（毫秒）。
                    JieBusKaohsiungDAO.timeOut = 10 * 1000;//逾時時間（毫秒）。
                } else {
                    JieBusInterCityDAO.timeOut = 5 * 1000;//逾時時間（毫秒）。
                    JieBusTaipeiDAO.timeOut = 5 * 1000;//逾時時間（毫秒）。
                    JieBusKaohsiungDAO.timeOut = 5 * 1000;//逾時時間（毫秒）。
                }
            }

            /**
             * 取得回應失敗之後做的事。
             *
             * @param failureMsg 描述訊息
             * @param passObject 來源物件
             */
            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {

            }
        });
    }

    /**
     * 呼叫此方法，這個 Activity 會被叫到前景，或者是再次顯示。
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Zeroing these each time the screen returns means backup mode counting starts over for
        // the next queries.
        JieBusInterCityDAO.backupModeCount = 0;
        JieBusTaipeiDAO.backupModeCount = 0;
        JieBusTaichungDAO.backupModeCount = 0;
    }

}
