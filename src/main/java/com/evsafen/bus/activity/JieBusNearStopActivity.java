/*
 * Finds bus stops near the user in stages. Once the body content is added, it requests a location,
 * then sets the current city from that location when the default city is Taiwan. It loads route
 * data, then loads the stops near that location into the list. Each stage updates the placeholder
 * text. A failure at any stage shows a retry placeholder that restarts from location, puts the
 * message in the status footer and shows an error tip with a report action. After success, the
 * footer value becomes a button that searches again, going through an interstitial ad when one is
 * shown.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusNearStopListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUINativeAdViewHolder;
import com.evsafen.ui.view.JieUIStatusFooter;

import java.util.ArrayList;

/**
 * 附近站牌功能的 Activity。
 */
public class JieBusNearStopActivity extends JieUIActivity {

    private JieBusNearStopListContent nearStopListContent = null;
    /**
     * Its text follows each stage; after a successful search its value text becomes the
     * search-again button.
     */
    private JieUIStatusFooter statusFooter = null;

    /**
     * 初始化介面 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);

        loadInterstitialAd();

        setTitle("附近站牌");

        addBodyContent(nearStopListContent = new JieBusNearStopListContent());

        addBodyContentCompleteCallback(new JieCallback() {
            /**
             * 完成意圖。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onComplete(Object response, JiePassObject passObject) {
                // Location is requested only after the body content is added, because getLocation
                // writes into nearStopListContent.
                getLocation();//取得定位資訊。
            }
        });

        statusFooter = new JieUIStatusFooter(this);//建立狀態列。

        enableBodyBannerAd();
    }

    /**
     * 取得定位資訊。
     */
    private void getLocation() {
        nearStopListContent.updateDefaultLayout(R.drawable.ic_place,
                "正在取得定位中", "請稍候");

        nearStopListContent.showDefaultLayout();

        // The description is cleared so text left over from an earlier search or failure does not
        // stay beside the new status.
        statusFooter.descTextView.setText("");
        statusFooter.valueTextView.setText("正在搜尋附近站牌中...");

        JieLocationTools.getLocation(new JieResponse() {
            /**
             * 成功取得回應之後做的事。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onSuccess(Object response, JiePassObject passObject) {
                JiePrint.print("目前位置：" + JieLocationTools.userLocation.city);

                // Only a lastLocation response starts the search. A changedLocation response only
                // stops location updates, so a later position change does not rerun it. Any other
                // response is ignored.
                if (response.equals("lastLocation")) {
                    update();//更新。
                } else if (response.equals("changedLocation")) {
                    JieLocationTools.stopUpdate();//停止定位。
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
                getNearStopListFailure(failureMsg);
            }
        });
    }

    /**
     * 依目前定位資料更新。
     */
    private void update() {
        // For any other default city, currentCity is left unchanged and routes load for that city.
        if (JieBusCityDAO.defaultCity.equals("Taiwan")) {
            //設定目前搜尋的城市。
            JieBusCityDAO.currentCity = JieBusCityDAO.getCityTagByLabel(JieLocationTools.userLocation.city);
        }

        getRouteList();//取得路線資料。
    }

    /**
     * 取得路線資料。
     */
    private void getRouteList() {
        nearStopListContent.updateDefaultLayout(R.drawable.ic_place,
                "正在取得路線資料中", "請稍候");

        JieBusRouteDAO.getRouteList(new JieResponse() {
            /**
             * 成功取得回應之後做的事。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onSuccess(Object response, JiePassObject passObject) {
                getNearStopList();//取得附近站牌列表。
            }

            /**
             * 取得回應失敗之後做的事。
             *
             * @param failureMsg 描述訊息
             * @param passObject 來源物件
             */
            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getNearStopListFailure(failureMsg);
            }
        });
    }

    /**
     * 取得附近站牌列表。
     */
    private void getNearStopList() {
        nearStopListContent.updateDefaultLayout(R.drawable.ic_place,
                "正在搜尋附近站牌中", "請稍候");

        JieBusStopDAO.getNearStopList(JieLocationTools.userLocation, new JieResponse() {
            /**
             * 成功取得回應之後做的事。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onSuccess(Object response, JiePassObject passObject) {
                // Raw cast: the response is used as the stop list shown by the content.
                nearStopListContent.stopList = (ArrayList) response;
                nearStopListContent.update();

                statusFooter.descTextView.setText("以目前位置為中心搜尋 → ");
                statusFooter.valueTextView.setText("     按此搜尋附近站牌     ");

                statusFooter.enableValueButton(new JieCallback() {//啟用值訊息按鈕的點選功能。
                    @Override
                    public void onComplete(Object response, JiePassObject passObject) {
                        // The button is disabled before searching, so one tap starts only one
                        // search.
                        statusFooter.disableValueButton();//禁用值訊息按鈕的點選功能。

                        // When showInterstitialAd returns false, getLocation runs directly here;
                        // when it returns true, getLocation is left to the ad's completion
                        // callback.
                        if (!showInterstitialAd(new JieCallback() {
                            /**
                             * 完成意圖。
                             *
                             * @param response 回應物件
                             * @param passObject 來源物件
                             */
                            @Override
                            public void onComplete(Object response, JiePassObject passObject) {
                                getLocation();//取得定位資訊。
                            }
                        })) {
                            getLocation();//取得定位資訊。
                        }
                    }
                });
            }

            /**
             * 取得回應失敗之後做的事。
             *
             * @param failureMsg 描述訊息
             * @param passObject 來源物件
             */
            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getNearStopListFailure(failureMsg);
            }
        });
    }

    /**
     * 取得附近站牌列表失敗。
     *
     * @param failureMsg 描述訊息
     */
    private void getNearStopListFailure(String failureMsg) {
        nearStopListContent.updateDefaultLayout(R.drawable.ic_error,
                failureMsg, "按此重試");

        nearStopListContent.enableDefaultLayoutDescButton(new JieCallback() {//啟用預設內容的說明按鈕。
            @Override
            public void onComplete(Object response, JiePassObject passObject) {
                nearStopListContent.disableDefaultLayoutDescButton();

                // A retry restarts from location, not from the stage that failed.
                getLocation();//取得定位資訊。
            }
        });

        statusFooter.valueTextView.setText(failureMsg);

        JieTips.show(failureMsg, "按此回報錯誤", JieColor.red, new JieCallback() {//顯示訊息泡泡窗。
            @Override
            public void onComplete(Object response, JiePassObject passObject) {
                EvsaFenTools.openReport();//開啟「回報錯誤」的對話框。
            }
        });
    }

    /**
     * 設定內容廣告視窗項目暫時持有者介面的屬性。
     *
     * @param adViewHolder  內容廣告視窗項目暫時持有者
     */
    @Override
    protected void setBodyBannerAdViewHolder(JieUINativeAdViewHolder adViewHolder) {
        super.setBodyBannerAdViewHolder(adViewHolder);

        // With no stops the ad gets top media; otherwise its media is disabled.
        if (nearStopListContent.stopList.size() == 0) {
            adViewHolder.enableTopMedia();
        } else {
            adViewHolder.disableMedia();
        }
    }

}
