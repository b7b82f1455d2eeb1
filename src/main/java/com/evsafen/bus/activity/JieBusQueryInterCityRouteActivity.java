/*
 * Lets the user pick a departure city and an arrival city, then opens the matching route results.
 * The header content shows the city list from JieBusInterCityDAO. The floating action button is
 * enabled only after the route list has finished loading, whether the load succeeded or failed.
 * returnView receives a choice from the selector screen and writes it into the from or to city.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusQueryInterCityRouteContent;
import com.evsafen.bus.content.JieBusQueryInterCityRouteListContent;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusQueryDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.data.JieTaiwanCityLocationDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

public class JieBusQueryInterCityRouteActivity extends JieUIActivity {

    private JieBusQueryInterCityRouteListContent queryInterCityRouteListContent = null;
    public JieBusQueryInterCityRouteContent queryInterCityRouteContent = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        setTitle("起訖縣市路線搜尋");
        // The subtitle naming the current city is shown only when the default city is "Taiwan".
        if (JieBusCityDAO.defaultCity.equals("Taiwan")) {
            setSubtitle(JieBusCityDAO.getCityLabel(JieBusCityDAO.currentCity));
        }
        // The height is based on the toolbar height plus 250dp, not on the current header height.
        updateHeaderContentHeight(getToolbarHeight() + EvsaFenTools.dpToPx(250));
        queryInterCityRouteContent = new JieBusQueryInterCityRouteContent();
        queryInterCityRouteContent.cityList = JieBusInterCityDAO.getCityList();
        addHeaderContent(queryInterCityRouteContent);
        queryInterCityRouteListContent = new JieBusQueryInterCityRouteListContent();
        addBodyContent(queryInterCityRouteListContent);
        addBodyContentCompleteCallback(new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                JieBusRouteDAO.getRouteList(new JieResponse() {
                    @Override
                    public void onSuccess(Object result, JiePassObject passObject) {
                        closeLoading();
                        // The query button appears only after the route load has ended, so doQuery
                        // cannot run before that.
                        enableFloatingActionButton(false, new JieCallback() {
                            @Override
                            public void onComplete(Object result, JiePassObject passObject) {
                                doQuery();
                            }
                        });

                    }
                    @Override
                    public void onFailure(String errorMessage, JiePassObject errorPassObject) {
                        onSuccess(null, errorPassObject);//路線資料載入失敗仍可查詢，結果頁會向伺服器查詢
                    }
                });
            }
        });
        enableBodyBannerAd();
    }

    /**
     * Saves the city pair, refreshes the list content, and opens the results screen with the from
     * city in slot 0 and the to city in slot 1. That is the order the results screen reads them
     * in.
     */
    public void doQuery() {
        JieBusQueryDAO.insertQuery(queryInterCityRouteContent.fromCity, queryInterCityRouteContent.toCity);
        queryInterCityRouteListContent.update();
        openActivity(JieBusQueryInterCityRouteResultActivity.class, queryInterCityRouteContent.fromCity, queryInterCityRouteContent.toCity);
    }

    @Override
    protected void returnView(JiePassObject passObject) {
        super.returnView(passObject);
        // Both slots must be present. Slot 0 is the mode: 0 sets the departure city and 1 sets the
        // arrival city. Any other mode just refreshes the header without changing anything.
        if (passObject.getObject(0) != null && passObject.getObject(1) != null) {
            int mode = passObject.getInt(0);
            String city = passObject.getString(1);
            if (mode == 0) {
                queryInterCityRouteContent.fromCity = city;
            } else if (mode == 1) {
                queryInterCityRouteContent.toCity = city;
            }
            queryInterCityRouteContent.update();
        }
    }

    @Override
    public void openHotelSiteActivity(JieLocation location) {
        // Uses the location of the arrival city.
        super.openHotelSiteActivity(JieTaiwanCityLocationDAO.getTaiwanCityLocationByName(queryInterCityRouteContent.toCity));
    }

}
