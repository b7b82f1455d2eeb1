/*
 * Shows the passing routes of one stop grouped into categories, loaded in a single request rather
 * than on a timer. getPassList asks JieBusPassDAO for the stop's passes and turns them into a
 * category map with getPassCategoryMap. The list content's default layout shows, in turn, a
 * loading message, a no-routes notice or an error with a retry button. The retry button calls
 * getPassList again. The toolbar matches the passes screen: entries are removed for a stop at 0,0
 * and clicks are dispatched by title.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusPassCategoryHeaderContent;
import com.evsafen.bus.content.JieBusPassCategoryListContent;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.activity.JieUILocationMapActivity;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

public class JieBusPassCategoryActivity extends JieUIActivity {

    private JieBusStop stop = null;

    private JieBusPassCategoryHeaderContent passCategoryHeaderContent = null;
    private JieBusPassCategoryListContent passCategoryListContent = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        Object stopObject = passObject.getObject(0);
        if (checkPassObjectNotNull(stopObject)) {
            stop = (JieBusStop) stopObject;
            setTitle("站牌行經路線");
            updateHeaderContentHeight(getHeaderContentHeight() + EvsaFenTools.dpToPx(120));
            passCategoryHeaderContent = new JieBusPassCategoryHeaderContent();
            passCategoryHeaderContent.stop = stop;
            addHeaderContent(passCategoryHeaderContent);
            showLoading();
            passCategoryListContent = new JieBusPassCategoryListContent();
            addBodyContent(passCategoryListContent);
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object result, JiePassObject passObject) {
                    getPassList();
                }
            });
            enableBodyBannerAd();
        }
    }

    /**
     * Used both for the first load and for each retry from the error layout.
     */
    private void getPassList() {
        // The loading message replaces whatever the default layout showed before, including an
        // earlier error, while the request runs.
        passCategoryListContent.updateDefaultLayout(R.drawable.ic_bus, "正在載入路線中", "請稍候");
        passCategoryListContent.showDefaultLayout();
        JieBusPassDAO.getPassList(stop, "", false, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                closeLoading();
                ArrayList<JieBusPass> passList = (ArrayList<JieBusPass>) result;
                // The content's map and stop are set before update so that it renders the new
                // data.
                passCategoryListContent.passCategoryMap = JieBusPassDAO.getPassCategoryMap(passList);
                passCategoryListContent.stop = stop;
                passCategoryListContent.update();
                // An empty map means no route passes at this time, so the default layout stays
                // visible with that message.
                if (passCategoryListContent.passCategoryMap.size() == 0) {
                    passCategoryListContent.updateDefaultLayout(R.drawable.ic_bus, "查無路線", "目前時間沒有路線經過");
                } else {
                    passCategoryListContent.hideDefaultLayout();
                }
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject errorPassObject) {
                closeLoading();
                // The tip offers a tap-through to the report screen, separate from the retry
                // button below.
                JieTips.show(errorMessage, "按此回報錯誤", JieColor.red, new JieCallback() {
                    @Override
                    public void onComplete(Object result, JiePassObject passObject) {
                        EvsaFenTools.openReport();
                    }
                });
                passCategoryListContent.updateDefaultLayout(R.drawable.ic_error, errorMessage, "按此重試");
                passCategoryListContent.enableDefaultLayoutDescButton(new JieCallback() {
                    @Override
                    public void onComplete(Object result, JiePassObject passObject) {
                        // The button is disabled before the reload so a second tap cannot start
                        // another request. A later failure enables it again.
                        passCategoryListContent.disableDefaultLayoutDescButton();
                        getPassList();
                    }
                });
            }
        });
    }

    @Override
    public void openHotelSiteActivity(JieLocation location) {
        // Uses the header stop's location, not the argument.
        super.openHotelSiteActivity(JieBusStopDAO.getStopLocation(passCategoryHeaderContent.stop));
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
                    // Coordinates of 0,0 mean the stop has no position, so both map entries are
                    // dropped. The higher index is removed first so the lower one keeps its place.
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
        if (title.equals("導航/街景與週邊服務")) {
            openActivity(JieUINearbyActivity.class, location);
        } else if (title.equals("站牌地圖")) {
            openActivity(JieUILocationMapActivity.class, location, "站牌地圖");
        }
    }

}
