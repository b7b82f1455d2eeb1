/*
 * Shows one location on a map. The pass object carries the location at index 0 and an optional
 * title at index 1; without a title, the location's name is used. Once the map is ready it adds a
 * marker, centres on it at zoom 18 and opens its info window. Tapping that window opens the
 * nearby-services screen for the same place.
 */
package com.evsafen.ui.activity;

import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;
import com.google.android.gms.maps.model.Marker;

/**
 * 單一地點的地圖：傳入的位置（第 0 個）與標題（第 1 個，如「站牌地圖」）。
 */
public class JieUILocationMapActivity extends JieUIActivity {

    private JieLocation location = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        location = (JieLocation) passObject.getObject(0);
        if (checkPassObjectNotNull(location)) {
            setTitle(passObject.contains(1) ? passObject.getString(1) : location.name);
            setSubtitle(location.name);
            addBodyContent(new JieUIMapContent() {
                @Override
                public void initMap() {
                    addMarker(location);
                    moveTo(location, 18, false);
                    // addMarker(location) uses the location itself as the tag, so this lookup by
                    // tag finds the marker just added.
                    getMarker(location).showInfoWindow();
                }

                @Override
                public void clickInfoWindow(Marker marker) {
                    openActivity(JieUINearbyActivity.class, location);
                }
            });
        }
    }

    @Override
    public void openHotelSiteActivity(JieLocation userLocation) {
        super.openHotelSiteActivity(location);
    }
}
