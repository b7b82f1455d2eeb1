/*
 * Shows one bus route's stop timetable as swipeable tabs: a go-direction list, plus a
 * back-direction list that is added once loaded data has return stops. The timer footer fetches
 * the table; on success updateTable fills both lists and calls startUpdate again, and on failure
 * the lists are marked timed out or show an error. Optional pass-object entries 1 to 4 describe a
 * stop to scroll to, applied once by checkScrollToStop. onStop and onBackPressed halt the timer,
 * and onResume restarts it when the footer's isOnResume flag is set.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusTableListContent;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.view.JieBusReportStatusFooter;
import com.evsafen.bus.view.JieBusTableUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUITabActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTips;

public class JieBusTableActivity extends JieUITabActivity {

    private JieBusRoute route = null;
    private JieBusTable table = null;
    private JieBusTableListContent goTableListContent = null;
    private JieBusTableListContent backTableListContent = null;
    private JieBusTableUpdateTimerStatusFooter tableUpdateTimerStatusFooter = null;
    private JieBusReportStatusFooter reportStatusFooter = null;
    /**
     * Scroll target direction: -1 means none known yet, 0 selects the go tab, and any other value
     * selects the back tab in checkScrollToStop.
     */
    private int scrollDirection = -1;
    private String scrollStopIdOrName = null;
    private String targetStopName = null;
    private String directionDesc = null;
    /**
     * Set after the first scroll attempt so later timer refreshes never move the list again.
     */
    private boolean isScrolled = false;

    @Override
    protected void initView(JiePassObject jiePassObject) {
        super.initView(jiePassObject);
        Object routeObject = jiePassObject.getObject(0);
        // With no route passed, nothing is built and goTableListContent stays null, which onResume
        // checks before using it.
        if (checkPassObjectNotNull(routeObject)) {
            this.route = (JieBusRoute) routeObject;

            loadInterstitialAd();

            setTitle(route.name);

            setUpScrollPassObject(jiePassObject);

            goTableListContent = new JieBusTableListContent();
            goTableListContent.route = this.route;
            goTableListContent.label = this.route.desc;
            addBodyContent(goTableListContent);
            // The footers are created only after the body content exists, because the timer
            // callbacks dereference goTableListContent.
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object o, JiePassObject p) {
                    setUpTableUpdateTimerStatusFooter();
                    setUpReportStatusFooter();
                    showLoading();
                }
            });

            enableBodyBannerAd();
        }
    }

    /**
     * Entries are read in order: 1 is the direction, 2 the stop id or name. Entries 3 and 4 are
     * kept only when the direction is -1, so it can be resolved later from the table, e.g. (route,
     * -1, stop, target, desc).
     */
    private void setUpScrollPassObject(JiePassObject jiePassObject) {
        if (jiePassObject.contains(1)) {
            scrollDirection = jiePassObject.getInt(1);
            if (jiePassObject.contains(2)) {
                scrollStopIdOrName = jiePassObject.getString(2);

                if (scrollDirection == -1
                        && jiePassObject.contains(3) && jiePassObject.contains(4)) {
                    targetStopName = jiePassObject.getString(3);
                    directionDesc = jiePassObject.getString(4);
                }
            }
        }
    }

    private void setUpTableUpdateTimerStatusFooter() {
        tableUpdateTimerStatusFooter = new JieBusTableUpdateTimerStatusFooter(this, route) {
            @Override
            public void loading() {
                // isOnResume belongs to the footer; clearing it makes the list resume happen once
                // per time the flag is set.
                if (isOnResume) {
                    isOnResume = false;
                    goTableListContent.resumeUpdating();
                    if (backTableListContent != null) {
                        backTableListContent.resumeUpdating();
                    }
                }
            }
        };

        startUpdate();
    }

    private void setUpReportStatusFooter() {
        reportStatusFooter = new JieBusReportStatusFooter(this);
    }

    private void startUpdate() {
        tableUpdateTimerStatusFooter.startTimer(new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject p) {
                closeLoading();
                updateTable((JieBusTable) o);
            }

            @Override
            public void onFailure(String s, JiePassObject p) {
                closeLoading();
                // When earlier data exists the rows are kept and only marked timed out; the error
                // layout with its retry hint appears only while nothing has loaded.
                if (!goTableListContent.stopList.isEmpty()) {
                    goTableListContent.timeOutUpdating();
                } else {
                    goTableListContent.showErrorDefaultLayout(s, "請按下方按鈕重新連線");
                }
                if (backTableListContent != null) {
                    if (!backTableListContent.stopList.isEmpty()) {
                        backTableListContent.timeOutUpdating();
                    } else {
                        backTableListContent.showErrorDefaultLayout(s, "請按下方按鈕重新連線");
                    }
                }
            }
        });
    }

    /**
     * The go list is always replaced. The back tab is created on the first table that has back
     * stops and updated in place afterwards, and the timer is re-armed at the end.
     */
    private void updateTable(JieBusTable table) {
        this.table = table;
        goTableListContent.stopList = table.goStopList;
        goTableListContent.update();
        if (!this.table.backStopList.isEmpty()) {
            // The go label becomes "往" plus the destination only for two-direction routes with a
            // known destination; otherwise it keeps route.desc.
            if (!route.destinationStopName.isEmpty()) {
                goTableListContent.label = "往" + route.destinationStopName;
            }
            if (backTableListContent == null) {
                backTableListContent = new JieBusTableListContent();
                backTableListContent.route = route;
                backTableListContent.label = "往" + route.departureStopName;
                backTableListContent.stopList = this.table.backStopList;
                addBodyContent(backTableListContent);
                // Scrolling runs after the back tab is added, since the target may be tab 1.
                checkScrollToStop(table);
            } else {
                backTableListContent.label = "往" + route.departureStopName;
                backTableListContent.stopList = table.backStopList;
                backTableListContent.update();
            }

            // A route with only back stops switches to the back tab and shows the "no route"
            // default layout on the empty go tab.
            if (this.table.goStopList.isEmpty()) {
                bodyContentViewPager.setCurrentItem(1);
                goTableListContent.updateDefaultLayout(R.drawable.ic_bus, "查無路線", "目前沒有此路線資料");
                goTableListContent.showDefaultLayout(false);
            }
        } else {
            checkScrollToStop(table);
        }

        // Refreshes the pager so a new tab and changed labels appear.
        bodyContentAdapter.notifyDataSetChanged();

        startUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (goTableListContent != null) {
            // Re-renders both lists once the body content is ready, after returning to the screen.
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object o, JiePassObject p) {
                    goTableListContent.update();
                    if (backTableListContent != null) {
                        backTableListContent.update();
                    }
                }
            });
        }
        if (tableUpdateTimerStatusFooter != null && tableUpdateTimerStatusFooter.isOnResume) {
            startUpdate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (tableUpdateTimerStatusFooter != null) {
            tableUpdateTimerStatusFooter.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (tableUpdateTimerStatusFooter != null) {
            tableUpdateTimerStatusFooter.stop();
        }
    }

    @Override
    protected void addToolbarMenu() {
        addToolbarMenu("路線站牌地圖", R.drawable.ic_map);
        addToolbarMenu("路線時刻表資訊", R.drawable.ic_info);
        addToolbarMenu("如何加入最愛站牌？", R.drawable.ic_favorite_border);
    }

    @Override
    protected void clickToolbarMenu(int position, String label) {
        super.clickToolbarMenu(position, label);
        // Every menu action needs the loaded table, so before the first success only a wait tip is
        // shown.
        if (table != null) {
            switch (label) {
                case "路線站牌地圖":
                    openStopMapActivity(null);
                    break;
                case "路線時刻表資訊":
                    JieBusRouteDAO.openInfo(this, route);
                    break;
                case "如何加入最愛站牌？":
                    JieAlert.show("如何加入最愛站牌？", "點選站牌名稱即可加入最愛站牌", "查看教學", "我暸解了", new JieCallback() {
                        @Override
                        public void onComplete(Object o, JiePassObject p) {
                            // Index 0 is the first button, which opens the tutorial page; the
                            // other button shows an interstitial ad.
                            if (getInt(o) == 0) {
                                EvsaFenTools.openURL("https://help.example/favorite-stop-tutorial.html");
                            } else {
                                showInterstitialAd();
                            }
                        }
                    });
                    break;
            }
        } else {
            JieTips.show("尚未載入完成，請稍候...", JieColor.orange);
        }
    }

    public void openStopMapActivity(JieBusStop focusStop) {
        // The current tab index is passed as the direction, 0 for go and 1 for back.
        openActivity(JieBusRouteStopMapActivity.class, table, bodyContentViewPager.getCurrentItem(), focusStop);
    }

    public void openRouteStopActivity(JieBusStop focusStop) {
        openActivity(JieBusRouteStopActivity.class, table, bodyContentViewPager.getCurrentItem(), focusStop);
    }

    /**
     * Three cases in order: resolve the direction from desc, stop and target; scroll to a stop in
     * a known direction; or open the back tab when route.direction is 1.
     */
    private void checkScrollToStop(JieBusTable table) {
        try {
            if (!isScrolled) {
                if (scrollDirection == -1
                        && scrollStopIdOrName != null
                        && targetStopName != null
                        && directionDesc != null) {
                    // getDirection returns 0 for the go list; any other result is treated as the
                    // back list.
                    scrollDirection = table.getDirection(directionDesc, scrollStopIdOrName, targetStopName);
                    if (scrollDirection == 0) {
                        // targetIndex marks the target stop while the list scrolls to the starting
                        // stop, both looked up in the chosen direction.
                        goTableListContent.targetIndex = table.getIndexByStopName(targetStopName, 0);
                        goTableListContent.scrollToPosition(table.getIndexByStopName(scrollStopIdOrName, 0));
                    } else {
                        bodyContentViewPager.setCurrentItem(1);
                        backTableListContent.targetIndex = table.getIndexByStopName(targetStopName, 1);
                        backTableListContent.scrollToPosition(table.getIndexByStopName(scrollStopIdOrName, 1));
                    }
                } else if (scrollDirection != -1 && scrollStopIdOrName != null) {
                    if (scrollDirection == 0) {
                        // The scroll to the stop runs later through JieDelayCall instead of
                        // inline.
                        JieDelayCall.delay(0.25, new JieCallback() {
                            @Override
                            public void onComplete(Object o, JiePassObject p) {
                                goTableListContent.scrollToStop(scrollStopIdOrName);
                            }
                        });
                    } else {
                        bodyContentViewPager.setCurrentItem(1);
                        JieDelayCall.delay(0.25, new JieCallback() {
                            @Override
                            public void onComplete(Object o, JiePassObject p) {
                                backTableListContent.scrollToStop(scrollStopIdOrName);
                            }
                        });
                    }
                } else if (route.direction == 1) {
                    bodyContentViewPager.setCurrentItem(1);
                }
                // Marked done even when no case matched, so only the first loaded table can
                // scroll.
                isScrolled = true;
            }
        } catch (Exception e) {
        }
    }

}
