/*
 * Shows the favorite stops and keeps them refreshed through a timer status footer. The setup path
 * depends on the entry mode. When the default city is Taiwan and the entry mode is 1, the last
 * queried city becomes current and a city selector header is built; otherwise a report footer is
 * built. Once the body content is in place, route data is loaded, the stored favorites are read
 * and shown, and the timer is started. Each accepted timer result replaces the list and calls
 * startUpdate again. onStop, back press and delete mode stop the timer; resuming restarts it.
 */
package com.evsafen.bus.activity;

import android.view.View;

import com.evsafen.bus.content.JieBusFavoriteListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.view.JieBusCitySelectorStatusFooter;
import com.evsafen.bus.view.JieBusFavoriteUpdateTimerStatusFooter;
import com.evsafen.bus.view.JieBusReportStatusFooter;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUINativeAdViewHolder;

import java.util.ArrayList;

/**
 * 最愛站牌功能的 Activity。
 */
public class JieBusFavoriteActivity extends JieUIActivity {

    private JieBusFavoriteListContent favoriteListContent = null;
    /**
     * Created in both branches of initView, so returnView, startUpdate and changeDeleteMode use it
     * without a null check.
     */
    private JieBusFavoriteUpdateTimerStatusFooter favoriteUpdateTimerStatusFooter = null;
    /**
     * Built only on the report footer path and null otherwise, which is why startUpdate checks it
     * before changing its visibility.
     */
    private JieBusReportStatusFooter reportStatusFooter = null;
    /**
     * Built only on the city selector path in initView and null otherwise.
     */
    private JieBusCitySelectorStatusFooter citySelectorStatusFooter = null;

    /**
     * 初始化介面 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);

        loadInterstitialAd();

        // Stays 0 unless the first passed object is present; any value other than 1 takes the
        // report footer path.
        int enterMode = 0;//進入模式；為 1 時可選擇城市。

        if (passObject.getObject(0) != null) {
            enterMode = passObject.getInt(0);
        }

        setTitle("最愛站牌");

        // Example: a default city of Taiwan with enterMode 1 gives the selector header. Taiwan
        // with enterMode 0, or any other default city, gives the report footer.
        if (JieBusCityDAO.defaultCity.equals("Taiwan") &&
                enterMode == 1) {
            // Restores the last queried city, so route loading and the city check in the timer
            // callback compare against it.
            JieBusCityDAO.currentCity = JieBusCityDAO.getLastQueryCity();

            favoriteUpdateTimerStatusFooter = new JieBusFavoriteUpdateTimerStatusFooter(this);

            setUpCitySelectorStatusFooter();
        } else {
            favoriteUpdateTimerStatusFooter = new JieBusFavoriteUpdateTimerStatusFooter(this);

            setUpReportStatusFooter();
        }

        addBodyContent(favoriteListContent = new JieBusFavoriteListContent());

        // Route loading waits until the body content has been added, since getRouteList writes
        // into favoriteListContent's default layout.
        addBodyContentCompleteCallback(new JieCallback() {
            @Override
            public void onComplete(Object response, JiePassObject passObject) {
                getRouteList();//載入路線資料。
            }
        });
    }

    /**
     * 顯示由其它介面返回後的 View。
     *
     * @param passObject 來源物件
     */
    @Override
    protected void returnView(JiePassObject passObject) {
        super.returnView(passObject);

        // A non-null first object is taken as a city tag sent back from another screen. Otherwise
        // the list is refreshed only when the timer footer's isOnResume flag is set.
        if (passObject.getObject(0) != null) {
            JieBusCityDAO.currentCity = passObject.getString(0);//設定目前查詢的城市標籤。
            JieBusCityDAO.updateLastQueryCity(JieBusCityDAO.currentCity);//更新最後查詢城市。

            // The current city is set before the footer update and the route reload, so both use
            // the new city.
            citySelectorStatusFooter.update();//更新狀態列。
            favoriteUpdateTimerStatusFooter.resetLastUpdateTime();//設定最後更新時間。
            getRouteList();//重新載入路線資料。
        } else if (favoriteUpdateTimerStatusFooter.isOnResume) {
            // Re-reads the stored list so the view shows its current contents before the timer
            // restarts.
            favoriteListContent.favoriteList = JieBusFavoriteDAO.getList();//重置最愛站牌串列。
            favoriteListContent.update();
            favoriteUpdateTimerStatusFooter.resetLastUpdateTime();
            startUpdate();//開始更新。
        }
    }

    /**
     * 設定狀態列。
     */
    private void setUpReportStatusFooter() {
        reportStatusFooter = new JieBusReportStatusFooter(this);
    }

    /**
     * 設定城市選擇工具狀態列。
     */
    private void setUpCitySelectorStatusFooter() {
        // The header is enabled with the value 30 before the selector is built, because the
        // selector is given headerLayout.
        enableHeaderLayout(30);

        citySelectorStatusFooter = new JieBusCitySelectorStatusFooter(this, headerLayout);

        citySelectorStatusFooter.statusFooterLayout.setBackgroundColor(JieColor.primaryDark);
    }

    /**
     * 取得路線資料。
     */
    private void getRouteList() {
        // Shows a loading placeholder with its button disabled, then loads route data. On success
        // the favorites are read and shown after the body completes. On failure the placeholder
        // becomes a retry button that calls this method again, and an error tip offers a report.
        favoriteListContent.updateDefaultLayout(R.drawable.ic_get_app,
                "正在載入路線中", "請稍候");

        favoriteListContent.showDefaultLayout(false);
        favoriteListContent.disableDefaultLayoutDescButton();

        showLoading();//顯示進度對話框。

        JieBusRouteDAO.getRouteList(new JieResponse() {
            /**
             * 成功取得回應之後做的事。
             *
             * @param response 回應物件
             * @param passObject 來源物件
             */
            @Override
            public void onSuccess(Object response, JiePassObject passObject) {
                // Deferred through the body completion callback, so the list is only touched once
                // the body content is in place.
                addBodyContentCompleteCallback(new JieCallback() {
                    @Override
                    public void onComplete(Object response, JiePassObject passObject) {
                        closeLoading();//關閉進度對話框。

                        favoriteListContent.favoriteList = JieBusFavoriteDAO.getList();

                        favoriteListContent.update();//更新最愛站牌串列。
                        startUpdate();//開始更新。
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
                favoriteListContent.updateDefaultLayout(R.drawable.ic_error,
                        failureMsg, "按此重試");

                favoriteListContent.enableDefaultLayoutDescButton(new JieCallback() {//啟用預設內容的說明按鈕。
                    @Override
                    public void onComplete(Object response, JiePassObject passObject) {
                        // The button is disabled before reloading, so a second tap does not start
                        // another load while this one runs.
                        favoriteListContent.disableDefaultLayoutDescButton();

                        getRouteList();
                    }
                });

                // The timer footer's value text shows the error in place of the update status.
                favoriteUpdateTimerStatusFooter.valueTextView.setText(failureMsg);

                JieTips.show(failureMsg, "按此回報錯誤", JieColor.red, new JieCallback() {//顯示訊息泡泡窗。
                    @Override
                    public void onComplete(Object response, JiePassObject passObject) {
                        EvsaFenTools.openReport();//開啟「回報錯誤」的對話框。
                    }
                });
            }
        });
    }

    /**
     * 開始更新。
     */
    private void startUpdate() {
        // With at least one favorite, the footers are shown and the timer is started. With an
        // empty list, both footers are hidden and no timer starts.
        if (favoriteListContent.favoriteList.size() > 0) {
            favoriteUpdateTimerStatusFooter.statusFooterLayout.setVisibility(View.VISIBLE);

            if (reportStatusFooter != null) {
                reportStatusFooter.statusFooterLayout.setVisibility(View.VISIBLE);
            }

            favoriteUpdateTimerStatusFooter.startTimer(new JieResponse() {
                /**
                 * 成功取得回應之後做的事。
                 *
                 * @param response 回應物件
                 * @param passObject 來源物件
                 */
                @Override
                public void onSuccess(Object response, JiePassObject passObject) {
                    // Unchecked cast: the response is used as the refreshed favorite list.
                    ArrayList<JieBusFavorite> favoriteList = (ArrayList<JieBusFavorite>) response;

                    // An empty result is ignored, so the shown list is kept and startUpdate is not
                    // called again.
                    if (favoriteList.size() > 0) {
                        JieBusFavorite favorite = favoriteList.get(0);

                        // Only the first entry's city is checked. If the current city changed
                        // after the timer started and that entry still carries the old tag, the
                        // result is dropped and the list is left as it is.
                        if (favorite.routeCity.equals(JieBusCityDAO.currentCity)) {
                            favoriteListContent.favoriteList = favoriteList;

                            favoriteListContent.update();//更新最愛站牌串列。
                            // startUpdate runs again after each accepted refresh, so the next
                            // timer run starts from the new list.
                            startUpdate();//開始更新。
                        } else {
                            JiePrint.print("資料與目前查詢城市不符，不做更新。");
                        }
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

                    // startUpdate is not called here; the content is told that its update timed
                    // out, and a tip offers an error report.
                    favoriteListContent.timeOutUpdating();//逾時更新。

                    JieTips.show(failureMsg, "按此回報錯誤", JieColor.red, new JieCallback() {
                        @Override
                        public void onComplete(Object response, JiePassObject passObject) {
                            EvsaFenTools.openReport();//開啟「回報錯誤」的對話框。
                        }
                    });
                }
            });
        } else {
            favoriteUpdateTimerStatusFooter.statusFooterLayout.setVisibility(View.GONE);

            if (reportStatusFooter != null) {
                reportStatusFooter.statusFooterLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 呼叫此方法，這個 Activity 會被叫到前景，或者是再次顯示。
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Updates restart only when the footer exists and its isOnResume flag is set.
        if (favoriteUpdateTimerStatusFooter != null && favoriteUpdateTimerStatusFooter.isOnResume) {
            favoriteUpdateTimerStatusFooter.resetLastUpdateTime();//設定最後更新時間。
            startUpdate();//開始更新。
        }
    }

    /**
     * Activity 不活動時便會呼叫。
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (favoriteUpdateTimerStatusFooter != null) {
            // Stopping here keeps the timer from refreshing while the screen is not in the
            // foreground.
            favoriteUpdateTimerStatusFooter.stop();
        }
    }

    /**
     * 返回事件（點一下手機上面的返回鍵）。
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (favoriteUpdateTimerStatusFooter != null) {
            favoriteUpdateTimerStatusFooter.stop();
        }
    }

    /**
     * 加入右上角工具列選單的項目。
     */
    @Override
    protected void addToolbarMenu() {
        super.addToolbarMenu();

        addToolbarMenu("排序最愛站點", R.drawable.ic_up_down_arrows);
        addToolbarMenu("取消最愛站牌", R.drawable.ic_delete);
    }

    /**
     * 點選工具列選單的項目。
     *
     * @param index 項目索引
     * @param title 項目名稱
     */
    @Override
    protected void clickToolbarMenu(int index, String title) {
        super.clickToolbarMenu(index, title);

        // Items are matched by title text, so these strings must stay identical to the ones added
        // in addToolbarMenu.
        if (title.equals("排序最愛站點")) {
            JieTips.show("排序最愛站牌\n長按上下拖拉即可排序站牌");
        } else if (title.equals("取消最愛站牌")) {
            if (favoriteListContent != null) {
                if (favoriteListContent.favoriteList.size() > 0) {
                    // Delete mode can only be entered with at least one favorite; an empty list
                    // shows a tip instead.
                    changeDeleteMode();
                } else {
                    JieTips.show("目前沒有最愛站牌", JieColor.orange);
                }
            }
        }
    }

    /**
     * 改變路線列表中可刪模式的啟用或關閉。
     */
    public void changeDeleteMode() {
        // Toggles delete mode. Leaving it shows the footer, resets the menu item at index 2 to
        // white and restarts updates. Entering it hides the footer, colors that item dark and
        // stops the timer, so a refresh cannot replace the list while items are being deleted.
        if (favoriteListContent.isDeleteMode) {
            footerLayout.setVisibility(View.VISIBLE);

            favoriteListContent.enableDeleteMode(false);

            updateToolbarMenuColor(2, JieColor.white);//更新右上角工具列選單的文字顏色。

            startUpdate();//開始更新。
        } else {
            footerLayout.setVisibility(View.GONE);

            favoriteListContent.enableDeleteMode(true);

            updateToolbarMenuColor(2, JieColor.primaryDark);

            favoriteUpdateTimerStatusFooter.stop();//結束更新。
        }
    }

    /**
     * 設定內容廣告視窗項目暫時持有者介面的屬性。
     *
     * @param adViewHolder  內容廣告視窗項目暫時持有者
     */
    @Override
    protected void setBodyBannerAdViewHolder(JieUINativeAdViewHolder adViewHolder) {
        super.setBodyBannerAdViewHolder(adViewHolder);

        // With no favorites, the body ad is given top media.
        if (favoriteListContent.favoriteList.size() == 0) {
            adViewHolder.enableTopMedia();
        }
    }

}
