/*
 * Shows the bus routes that pass one stop and keeps the list fresh through a timer footer.
 * initView takes the stop from slot 0 and an optional category from slot 1, then builds the header
 * and list contents. Once the body is ready, it creates the timer footer and calls startUpdate.
 * Each successful fetch goes through updatePass, which refills the list and calls startUpdate
 * again, so fetches repeat until onStop or onBackPressed stops the footer. A fetch that fails does
 * not schedule another one.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusPassHeaderContent;
import com.evsafen.bus.content.JieBusPassListContent;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.view.JieBusPassUpdateTimerStatusFooter;
import com.evsafen.bus.view.JieBusReportStatusFooter;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.activity.JieUILocationMapActivity;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

public class JieBusPassActivity extends JieUIActivity {

    /**
     * Stays null if slot 0 fails the null check, and then no content, footer or loop is created.
     */
    private JieBusStop stop = null;
    private String passCategory = "";

    private ArrayList<JieBusPass> passList = new ArrayList<>();

    private JieBusPassHeaderContent passHeaderContent = null;
    private JieBusPassListContent passListContent = null;

    private JieBusPassUpdateTimerStatusFooter passUpdateTimerStatusFooter = null;

    private JieBusReportStatusFooter reportStatusFooter = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        Object stopObject = passObject.getObject(0);
        if (checkPassObjectNotNull(stopObject)) {
            stop = (JieBusStop) stopObject;
            if (passObject.contains(1)) {
                passCategory = passObject.getString(1);
            }
            setTitle("站牌行經路線");
            // Adds 120dp to the current header height to make room for the stop header.
            updateHeaderContentHeight(getHeaderContentHeight() + EvsaFenTools.dpToPx(120));
            passHeaderContent = new JieBusPassHeaderContent();
            passHeaderContent.stop = stop;
            passHeaderContent.passCategory = passCategory;
            addHeaderContent(passHeaderContent);
            // The loading indicator stays up until the first timer response, because both branches
            // in startUpdate close it.
            showLoading();
            passListContent = new JieBusPassListContent();
            addBodyContent(passListContent);
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object result, JiePassObject passObject) {
                    // The footer is created only inside this callback, so the other methods that
                    // use it must handle null until the body has finished loading.
                    passUpdateTimerStatusFooter = new JieBusPassUpdateTimerStatusFooter(JieBusPassActivity.this, stop, passCategory) {
                        @Override
                        public void loading() {
                            // Clearing the flag first makes resumeUpdating run once per resume,
                            // not on every later loading call.
                            if (isOnResume) {
                                isOnResume = false;
                                passListContent.resumeUpdating();
                            }
                        }
                    };
                    setUpReportStatusFooter();
                    startUpdate();
                }
            });
            enableBodyBannerAd();
        }
    }

    private void setUpReportStatusFooter() {
        reportStatusFooter = new JieBusReportStatusFooter(JieBusPassActivity.this);
    }

    private void startUpdate() {
        passUpdateTimerStatusFooter.startTimer(new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                // Each success refills the list and then calls startUpdate again through
                // updatePass.
                closeLoading();
                updatePass((ArrayList<JieBusPass>) result);
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject errorPassObject) {
                closeLoading();
                // Data already on screen is kept and only marked as timed out. An empty list is
                // swapped for the error layout with a reconnect prompt.
                if (passListContent.passList.size() > 0) {
                    passListContent.timeOutUpdating();
                } else {
                    passListContent.showErrorDefaultLayout(errorMessage,"請按下方按鈕重新連線");
                }
            }
        });
    }

    private void updatePass(ArrayList<JieBusPass> passList) {
        this.passList = passList;
        passListContent.passList = passList;
        passListContent.update();
        // Starts the next timer round. This self-call is what keeps the list refreshing.
        startUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only when the footer exists and its own isOnResume flag is set. On the first
        // resume the footer may still be null.
        if (passUpdateTimerStatusFooter != null && passUpdateTimerStatusFooter.isOnResume) {
            startUpdate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (passUpdateTimerStatusFooter != null ) {
            passUpdateTimerStatusFooter.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (passUpdateTimerStatusFooter != null ) {
            passUpdateTimerStatusFooter.stop();
        }

    }

    @Override
    public void openHotelSiteActivity(JieLocation location) {
        // Ignores the location passed in and uses the header stop's coordinates.
        super.openHotelSiteActivity(JieBusStopDAO.getStopLocation(passHeaderContent.stop));
    }

    @Override
    protected void addToolbarMenu() {
        super.addToolbarMenu();
        addToolbarMenu("導航/街景與週邊服務", R.drawable.ic_directions);
        addToolbarMenu("站牌地圖", R.drawable.ic_map);
        addToolbarMenuComplete(new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                if (stop != null) {
                    // A stop at lat 0 and lng 0 counts as having no position, so the navigation
                    // and map entries are removed. Index 2 is removed before 1 so that index 1
                    // still points to the same entry after the first removal.
                    if (stop.lat == 0 && stop.lng == 0) {
                        removeToolbarMenu(2);
                        removeToolbarMenu(1);
                    }
                }
            }
        });
    }

    @Override
    protected void clickToolbarMenu(int position, String title) {
        super.clickToolbarMenu(position, title);
        JieLocation location = JieBusStopDAO.getStopLocation(stop);
        // Matches on the title rather than the position, so the right action runs even if entries
        // were removed.
        if (title.equals("導航/街景與週邊服務")) {
            openActivity(JieUINearbyActivity.class, location);
        } else if (title.equals("站牌地圖")) {
            openActivity(JieUILocationMapActivity.class, location, "站牌地圖");
        }
    }

    /**
     * Opens the timetable for one passing route. It depends on stop having been set in initView.
     */
    public void openTableActivity(JieBusPass pass) {
        String stopName = stop.name;
        // A stop name with a '[' is cut with substringTo before it is used as a fallback id.
        if (stopName.contains("[")) {
            stopName = JieStringTools.substringTo(stopName, "[");
            JiePrint.print(stopName);
        }
        String stopId = "";
        // The pass's own stopId is used when it is not empty. Otherwise the trimmed stop name is
        // sent in its place.
        if (!pass.stopId.equals("")) {
            stopId = pass.stopId;
        } else {
            stopId = stopName;
        }
        openActivity(JieBusTableActivity.class, pass.route, pass.stopDirection, stopId);
    }

}
