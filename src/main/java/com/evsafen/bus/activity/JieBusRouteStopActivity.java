/*
 * Shows one stop of a bus route in one direction and keeps its arrival data refreshed, with a
 * toolbar to open the stop map, the route timetable and a favorite toggle. initView reads the
 * table, direction and stop from pass-object slots 0 to 2 and builds a header and a list content.
 * Once the body content completes, it syncs the favorite toggle, creates the timer and report
 * footers, and starts the refresh loop. Each successful timer result goes through updateTable,
 * which swaps in the new table, finds the stop again and re-arms the timer. onStop and
 * onBackPressed stop the timer, and onResume re-arms it when the footer's flag allows.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusRouteStopHeaderContent;
import com.evsafen.bus.content.JieBusRouteStopListContent;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.view.JieBusReportStatusFooter;
import com.evsafen.bus.view.JieBusTableUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTips;

public class JieBusRouteStopActivity extends JieUIActivity {
    /**
     * Direction 0 selects goStopList and any other value selects backStopList. updateTable
     * replaces table and stop on every successful refresh.
     */
    private JieBusTable table = null;
    private int direction = 0;
    private JieBusStop stop = null;

    /**
     * These stay null until initView and its completion callback run, which is why the lifecycle
     * methods check for null first.
     */
    private JieBusRouteStopHeaderContent routeStopHeaderContent = null;
    private JieBusRouteStopListContent routeStopListContent = null;
    private JieBusTableUpdateTimerStatusFooter tableUpdateTimerStatusFooter = null;
    private JieBusReportStatusFooter reportStatusFooter = null;

    @Override
    protected void initView(JiePassObject jiePassObject) {
        super.initView(jiePassObject);
        Object objectData = jiePassObject.getObject(0); // 第一個物件資料
        // Slot 0 must be non-null for anything to be built. Otherwise the contents, the footers
        // and the timer all stay null.
        if (checkPassObjectNotNull(objectData)) {
            loadInterstitialAd();
            table = (JieBusTable) objectData;
            direction = jiePassObject.getInt(1);
            stop = (JieBusStop) jiePassObject.getObject(2);

            setTitle("路線站牌資訊");

            setHeaderContentHeight(120);
            routeStopHeaderContent = new JieBusRouteStopHeaderContent();
            // The header gets the initial table and stop only. Later refreshes in updateTable
            // reach only routeStopListContent.
            routeStopHeaderContent.table = table;
            routeStopHeaderContent.direction = direction;
            routeStopHeaderContent.stop = stop;
            addHeaderContent(routeStopHeaderContent);

            routeStopListContent = new JieBusRouteStopListContent();
            routeStopListContent.table = table;
            routeStopListContent.direction = direction;
            routeStopListContent.stop = stop;
            addBodyContent(routeStopListContent);

            // The favorite check, footers and timer wait for the body content to complete, because
            // each of them updates routeStopListContent.
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                    checkFavorite();

                    tableUpdateTimerStatusFooter = new JieBusTableUpdateTimerStatusFooter(JieBusRouteStopActivity.this, table.route) {
                        @Override
                        public void loading() {
                            // isOnResume is the footer's own flag. Clearing it here means the
                            // loading status is written only on the first loading call after the
                            // flag is raised, not on every tick.
                            if(isOnResume) {
                                isOnResume = false;
                                routeStopListContent.stop.status = "載入中";
                                routeStopListContent.update();
                            }
                        }
                    };
                    setUpReportStatusFooter();
                    startUpdate();
                }
            });
        }
    }

    private void setUpReportStatusFooter() {
        reportStatusFooter = new JieBusReportStatusFooter(this);
    }

    private void startUpdate() {
        // Each call arms one timer run. On success, updateTable calls startUpdate again, so
        // refreshing continues as a chain. On failure the status is set and nothing re-arms, so
        // refreshing stops until onResume restarts it.
        tableUpdateTimerStatusFooter.startTimer(new JieResponse() {
            @Override
            public void onSuccess(Object returnObject, JiePassObject jiePassObject) {
                updateTable((JieBusTable) returnObject);
            }

            @Override
            public void onFailure(String returnMessage, JiePassObject jiePassObject) {
                // 顯示連線逾時
                routeStopListContent.stop.status = "連線逾時";
                routeStopListContent.update();
            }
        });
    }

    private void updateTable(JieBusTable table) {
        this.table = table;
        // The stop is looked up again by id in the new table's list for the current direction, so
        // the list shows the refreshed stop object. For example, direction 1 searches
        // backStopList.
        if(direction == 0) {
            stop = (JieBusStop) JieArrayListTools.getObjectByKey("id", stop.id, this.table.goStopList);
        } else {
            stop = (JieBusStop) JieArrayListTools.getObjectByKey("id", stop.id, this.table.backStopList);
        }
        routeStopListContent.table = this.table;
        routeStopListContent.stop = stop;
        routeStopListContent.update();
        startUpdate();
    }

    @Override
    protected void addToolbarMenu() {
        addToolbarMenu("路線站牌地圖", R.drawable.ic_map);
        addToolbarMenu("路線時刻表資訊", R.drawable.ic_info);
        addToolbarMenu("加入最愛站牌", R.drawable.ic_favorite_border);
    }

    @Override
    protected void clickToolbarMenu(int index, String itemText) {
        super.clickToolbarMenu(index, itemText);
        // Items are matched by label text. The favorite item uses contains because its label
        // switches between 加入最愛站牌 and 取消最愛站牌, and both contain 最愛站牌.
        if(itemText.equals("路線站牌地圖")) {
            openActivity(JieBusRouteStopMapActivity.class, table, direction, stop);
        } else if(itemText.equals("路線時刻表資訊")) {
            JieBusRouteDAO.openInfo(this, table.route);
        } else if(itemText.contains("最愛站牌")) {
            clickFavorite();
        }
    }

    public void clickFavorite() {
        // A favorite is keyed by route plus stop. An existing favorite needs confirmation before
        // removal, while a new one is inserted at once.
        if(JieBusFavoriteDAO.contains(new JieBusFavorite(table.route, stop))) {
            JieTips.show("『" + stop.name + "』\n確定要取消最愛站牌嗎？", "取消最愛", JieColor.red, new JieCallback() {
                @Override
                public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                    // cancelFavorite runs from the ad callback, or runs directly when
                    // showInterstitialAd returns false.
                    if(!showInterstitialAd(new JieCallback() {
                        @Override
                        public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                            cancelFavorite();
                        }
                    })) {
                        cancelFavorite();
                    }
                }
            });
        } else {
            JieBusFavoriteDAO.insert(new JieBusFavorite(table.route, stop));
            routeStopListContent.update();
            // Index 2 is the third item added in addToolbarMenu, the favorite toggle. Its label
            // and icon are switched to match the stored state.
            updateToolbarMenu(2, "取消最愛站牌", R.drawable.ic_favorite);
            JieTips.show("『" + stop.name + "』\n已加入最愛站牌", "查看最愛站牌", JieColor.green, new JieCallback() {
                @Override
                public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                    openActivity(JieBusFavoriteActivity.class);
                    showInterstitialAd();
                }
            });
        }
    }

    private void cancelFavorite() {
        JieBusFavoriteDAO.remove(new JieBusFavorite(table.route, stop));
        routeStopListContent.update();
        updateToolbarMenu(2, "加入最愛站牌", R.drawable.ic_favorite_border);
        JieTips.show("已取消最愛站牌『" + stop.name + "』", JieColor.orange);
    }

    private void checkFavorite() {
        if(JieBusFavoriteDAO.contains(new JieBusFavorite(table.route, stop))) {
            updateToolbarMenu(2, "取消最愛站牌", R.drawable.ic_favorite);
        } else {
            updateToolbarMenu(2, "加入最愛站牌", R.drawable.ic_favorite_border);
        }
        routeStopListContent.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites can change in JieBusFavoriteActivity, which is opened from the add tip. The
        // state is therefore re-checked on every resume once the list content exists.
        if(routeStopListContent != null) {
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object returnObject, JiePassObject jiePassObject) {
                    checkFavorite();
                }
            });
        }
        // The refresh is restarted only when the footer exists and its isOnResume flag is set.
        if(tableUpdateTimerStatusFooter != null && tableUpdateTimerStatusFooter.isOnResume) {
            startUpdate();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the timer here prevents refreshes while the activity is not visible.
        // onBackPressed does the same when leaving.
        if(tableUpdateTimerStatusFooter != null) {
            tableUpdateTimerStatusFooter.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(tableUpdateTimerStatusFooter != null) {
            tableUpdateTimerStatusFooter.stop();
        }
    }
}
