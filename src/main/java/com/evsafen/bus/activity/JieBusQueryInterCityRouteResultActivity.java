/*
 * Lists the routes between two cities and filters them as the user types. Unless backup mode is
 * on, query asks the remote source first, and on failure it bumps the shared backupModeCount and
 * falls back to local data through queryBackup. Both paths end in update, which fills the list or
 * shows a no-routes layout with a banner ad. onQueryTextChange filters from the full routeList
 * kept in this activity.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusQueryInterCityRouteResultListContent;
import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityRouteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityRouteEBusDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.activity.JieUISearchActivity;
import com.evsafen.ui.data.JieTaiwanCityLocationDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.view.JieUINativeAdViewHolder;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

public class JieBusQueryInterCityRouteResultActivity extends JieUISearchActivity {

    private String fromCity = "";
    private String toCity = "";

    /**
     * Holds the full result. Filtering only replaces the content's list, so this one stays whole
     * for the next search.
     */
    private ArrayList<JieBusRoute> routeList = new ArrayList<>();

    private JieBusQueryInterCityRouteResultListContent queryInterCityRouteResultListContent = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        Object fromCityObject = passObject.getObject(0);
        if (checkPassObjectNotNull(fromCityObject)) {
            // Slot 0 is the from city and slot 1 the to city, as sent by doQuery in the query
            // activity.
            fromCity = passObject.getString(0);
            toCity = passObject.getString(1);
            setTitle(fromCity + " → " + toCity);
            searchView.setQueryHint("請輸入搜尋路線編號或關鍵字");
            queryInterCityRouteResultListContent = new JieBusQueryInterCityRouteResultListContent();
            queryInterCityRouteResultListContent.routeList = routeList;
            addBodyContent(queryInterCityRouteResultListContent);
            addBodyContentCompleteCallback(new JieCallback() {
                @Override
                public void onComplete(Object result, JiePassObject passObject) {
                    showLoading();
                    if (!JieBusInterCityDAO.isBackupMode()) {
                        query();
                    } else {
                        queryBackup();
                    }
                }
            });
        }
    }

    private void query() {
        JieBusInterCityRouteEBusDAO.queryRouteListByCity(fromCity, toCity, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                update(result);
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject errorPassObject) {
                // backupModeCount is a static field, so failures here are counted across every
                // instance of this screen.
                JieBusInterCityDAO.backupModeCount++;
                JiePrint.print("使用本地資料查詢 JieBusInterCityDAO.backupModeCount = " + JieBusInterCityDAO.backupModeCount);
                queryBackup();
            }
        });
    }

    private void queryBackup() {
        JieBusInterCityRouteDAO.queryRouteListByCityFromLocalData(fromCity, toCity, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                update(result);
            }

            @Override
            public void onFailure(String errorMessage, JiePassObject errorPassObject) {
                // A local failure ends in the same no-routes layout as an empty result.
                update(null);
            }
        });
    }

    private void update(Object result) {
        closeLoading();
        if (result != null) {
            // Assigned even when empty. When the result is null, the earlier list is kept, which
            // on first load is the empty initial list.
            routeList = (ArrayList<JieBusRoute>) result;
            if (routeList.size() > 0) {
                queryInterCityRouteResultListContent.routeList = routeList;
                queryInterCityRouteResultListContent.update("");
            } else {
                queryInterCityRouteResultListContent.showErrorDefaultLayout("查無路線","請選擇其他縣市");
                // When there are no routes, the banner ad is enabled with argument 1 and, through
                // setBodyBannerAdViewHolder, gets top media.
                enableBodyBannerAd(1);
            }
        } else {
            queryInterCityRouteResultListContent.showErrorDefaultLayout("查無路線","請選擇其他縣市");
            enableBodyBannerAd(1);
        }
    }

    /**
     * Submitting does nothing, because filtering already runs on every text change.
     */
    @Override
    protected void onQueryTextSubmit(String text) {

    }

    @Override
    protected void onQueryTextChange(String text) {
        ArrayList<JieBusRoute> tempRouteList = new ArrayList<>();
        for (JieBusRoute route : routeList) {
            // The match is case-sensitive and checks both name and desc. An empty text matches
            // every route and brings back the full list. With text "9", only routes whose name or
            // desc contains "9" are kept.
            if (route.name.contains(text) || route.desc.contains(text)) {
                tempRouteList.add(route);
            }
        }
        queryInterCityRouteResultListContent.routeList = tempRouteList;
        queryInterCityRouteResultListContent.update(text);
    }

    @Override
    protected void setBodyBannerAdViewHolder(JieUINativeAdViewHolder adViewHolder) {
        super.setBodyBannerAdViewHolder(adViewHolder);
        // Checks the list the content is showing, which may be a filtered one, so an empty search
        // result also gets top media.
        if (queryInterCityRouteResultListContent.routeList.size() == 0) {
            adViewHolder.enableTopMedia();
        } else {
            adViewHolder.disableMedia();
        }
    }

    @Override
    public void openHotelSiteActivity(JieLocation location) {
        super.openHotelSiteActivity(JieTaiwanCityLocationDAO.getTaiwanCityLocationByName(toCity));
    }

}
