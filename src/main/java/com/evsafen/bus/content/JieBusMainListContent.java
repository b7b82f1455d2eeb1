/*
 * Builds the bus app's main menu on top of the base main-list content. After the base view setup
 * it adds one or two search entries depending on the configured default city, then the shared
 * entries, then the base "more" menu. Opening a menu entry goes to the base handler, except for
 * the favourite-stops entry, which is opened with an extra argument.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusNearStopActivity;
import com.evsafen.bus.activity.JieBusNearStopMapActivity;
import com.evsafen.bus.activity.JieBusQueryInterCityRouteActivity;
import com.evsafen.bus.activity.JieBusSearchRouteActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIHotelSiteActivity;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.content.JieUIMainListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.vo.JieMenu;

public class JieBusMainListContent extends JieUIMainListContent {
    @Override
    protected void initView(View view) {
        super.initView(view);
        
        // When defaultCity is "InterCity", two search entries (origin/destination county and route
        // number) are added; any other value gets a single route-number entry, and a null
        // defaultCity would throw here.
        if (JieBusCityDAO.defaultCity.equals("InterCity")) {
            addMenu("activity", "起訖縣市搜尋", "起訖縣市與關鍵字快速查詢客運路線", JieBusQueryInterCityRouteActivity.class, "", R.drawable.ic_place, JieColor.accent);
            addMenu("activity", "路線編號搜尋", "路線編號快查系統輕鬆查詢客運路線", JieBusSearchRouteActivity.class, "", R.drawable.ic_bus, JieColor.green);
        } else {
            addMenu("activity", "路線搜尋", "路線編號快查系統，輕鬆查詢公車路線", JieBusSearchRouteActivity.class, "", R.drawable.ic_bus, JieColor.green);
        }

        addMenu("activity", "最愛站牌", "常搭站牌加入最愛，再次查詢省時快速", JieBusFavoriteActivity.class, "", R.drawable.ic_favorite, JieColor.red);
        addMenu("activity", "附近站牌", "快速搜尋附近站牌，即時掌握公車動態", JieBusNearStopActivity.class, "", R.drawable.ic_place, JieColor.yellowDark);
        addMenu("activity", "站牌地圖", "地圖定位快速搜尋附近公車站牌位置", JieBusNearStopMapActivity.class, "", R.drawable.ic_map, JieColor.green);
        addMenu("activity", "路線規劃", "大眾運輸工具搭乘建議路徑與規劃系統", JieUINearbyActivity.class, "", R.drawable.ic_directions, JieColor.purple);
        addMenu("activity", "預訂飯店住宿", "全球飯店搜尋引擎讓您輕鬆訂房比價", JieUIHotelSiteActivity.class, "", R.drawable.ic_hotel, JieColor.blue);

        // Runs after the entries above, so the base "more" items appear below them.
        addMoreMenu();
    }

    @Override
    public void openMenu(JieMenu menu) {
        if (menu.title.equals("最愛站牌")) {
            openActivity((Class<?>) menu.data, 1);
        } else {
            super.openMenu(menu);
        }
    }
}
