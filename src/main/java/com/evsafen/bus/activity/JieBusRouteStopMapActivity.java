/*
 * Shows the stops of one route direction on a map, centred on a target stop, and links that stop's
 * location to nearby and hotel views. The table and direction come from slots 0 and 1. The
 * optional stop in slot 2 becomes the target, and the first stop of the list is used when slot 2
 * is absent.
 */
package com.evsafen.bus.activity;

import com.evsafen.bus.content.JieBusRouteStopMapContent;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

public class JieBusRouteStopMapActivity extends JieUIActivity {
    private JieBusTable table = null;
    private int direction = 0;
    private JieBusStop targetStop = null;

    private JieBusRouteStopMapContent routeStopMapContent = null;

    @Override
    protected void initView(JiePassObject jiePassObject) {
        super.initView(jiePassObject);
        loadInterstitialAd();
        Object objectData = jiePassObject.getObject(0);
        if (checkPassObjectNotNull(objectData)) {
            table = (JieBusTable) objectData;
            direction = jiePassObject.getInt(1);
            // Slot 2 is optional.
            if (jiePassObject.getObject(2) != null) {
                targetStop = (JieBusStop) jiePassObject.getObject(2);
            }

            setTitle("路線站牌地圖");

            routeStopMapContent = new JieBusRouteStopMapContent();
            if(direction == 0) {
                // Direction 0 heads toward the destination stop and uses goStopList. Any other
                // direction heads toward the departure stop and uses backStopList.
                setSubtitle(table.route.name + " → 往" + table.route.destinationStopName);
                routeStopMapContent.stopList = table.goStopList;
            } else {
                setSubtitle(table.route.name + " → 往" + table.route.departureStopName);
                routeStopMapContent.stopList = table.backStopList;
            }
            if(targetStop == null) {
                // This falls back to the first stop, so the chosen stop list must be non-empty
                // here.
                targetStop = routeStopMapContent.stopList.get(0);
            }
            routeStopMapContent.targetStop = targetStop;
            addBodyContent(routeStopMapContent);
            enableBodyBannerAd();
        }
    }

    @Override
    protected void addToolbarMenu() {
        super.addToolbarMenu();
        addToolbarMenu("導航/街景與周邊服務", R.drawable.ic_directions);
    }

    @Override
    protected void clickToolbarMenu(int index, String itemText) {
        super.clickToolbarMenu(index, itemText);
        if(itemText.equals("導航/街景與周邊服務")) {
            // The nearby screen is opened at the target stop's location.
            openActivity(JieUINearbyActivity.class, JieBusStopDAO.getStopLocation(targetStop));
            showInterstitialAd();
        }
    }

    @Override
    public void openHotelSiteActivity(JieLocation jieLocation) {
        // The incoming jieLocation is ignored. The hotel view always uses the target stop's
        // location.
        super.openHotelSiteActivity(JieBusStopDAO.getStopLocation(targetStop));
    }
}
