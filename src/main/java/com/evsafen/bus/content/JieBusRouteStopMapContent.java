/*
 * Draws a route's stops on a map. initMap adds a marker for each stop with coordinates, highlights
 * the target stop, and joins the stops with a polyline only if every stop is located. If any stop
 * lacks coordinates, the markers are cleared and only the target is shown; if the target itself
 * has no coordinates, an alert is shown and the activity closes. The camera then centres on the
 * target and opens its info window. Tapping a marker shows a tip; tapping an info window or a
 * tip's action opens nearby services and an interstitial ad. stopList and targetStop must be set
 * before initMap runs.
 */
package com.evsafen.bus.content;

import com.google.android.gms.maps.model.Marker;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

/** 路線站牌地圖</br>
 *
 */

public class JieBusRouteStopMapContent extends JieUIMapContent {

    // Data
    public ArrayList<JieBusStop> stopList = new ArrayList<>(); // Data
    /**
     * Must be non-null before initMap runs; it is compared against each stop, and its coordinates
     * drive the camera.
     */
    public JieBusStop targetStop = null; // Data

    // 建構地圖
    @Override
    public void initMap() {
        // Data
        boolean isLocatedWell = true;
        ArrayList<JieLocation> polylineLocationList = new ArrayList<>();
        // Add Map
        for( int i = 0; i < stopList.size(); i++ ) {
            // Data
            JieBusStop stop = stopList.get(i);
            // A position of exactly 0,0 is treated as missing.
            if( stop.lat == 0 && stop.lng == 0 ) {
                isLocatedWell = false;
            } else {
                // Data
                JieLocation stopLocation = JieBusStopDAO.getStopLocation(stop); // Data
                // UI ( Target Marker )
                if( stop.equals( targetStop ) ) {
                    stopLocation.color = JieColor.primaryDark; // Color
                } else {
                    stopLocation.color = JieColor.grayDark; // Color
                }
                // Points are added in stopList order, so the polyline follows the route's stop
                // sequence.
                polylineLocationList.add(stopLocation); // Polyline
                addMarker(stopLocation); // Add
            }
        }
        // 確認站牌經緯度數據，有效則繪製地圖線段不完整則重新定位
        if( isLocatedWell ) {
            drawPolyline( polylineLocationList , JieColor.blue , EvsaFenTools.dpToPx(8) ); // Polyline
        } else { // 不完整則重新定位
            // Markers already placed for the located stops are removed, so an incomplete route is
            // not drawn partially.
            removeAllMarkers();
            if( targetStop.lat == 0 && targetStop.lng == 0 ) {
                JieAlert.show("很抱歉", "此路線不支援站牌地圖", null, "返回", new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        // Click
                        activity.finish(); // Back
                    }
                });
                // Returns before the camera move and the tip, since the target has no position to
                // show.
                return;
            } else {
                addMarker( JieBusStopDAO.getStopLocation(targetStop) ); // Add
            }
        }
        moveToTargetStop(false); // Move
        showTips( JieBusStopDAO.getStopLocation(targetStop) ); // Tips
    }

    // 移動至目標站牌，並且立刻出現大頭針上的資訊
    public void moveToTargetStop( boolean isAnimate ) {
        // Zoom level 18 centres closely on the target stop.
        moveTo( new JieLocation( targetStop.lat , targetStop.lng ) , 18 , isAnimate ); // Move
        Marker marker = getMarker(targetStop); // Marker
        // getMarker may return null; in that case the camera still moves, but no info window
        // opens.
        if( marker != null ) {
            marker.showInfoWindow(); // Show Info Window
        }
    }

    @Override
    public void clickMarker(Marker marker) {
        // Data
        JieLocation stopLocation = (JieLocation) marker.getTag();
        if( stopLocation != null ) {
            // Tips
            showTips(stopLocation);
        }
    }

    @Override
    public void clickInfoWindow(Marker marker) {
        // Click
        openActivity( JieUINearbyActivity.class , (JieLocation) marker.getTag()); // Activity
        // The nearby-services activity is opened first, then the interstitial ad is shown.
        activity.showInterstitialAd(); // Interstitial Ad
    }

    // 顯示站牌資訊
    public void showTips( JieLocation stopLocation ) {
        // The tip's action leads to the same nearby-services screen for this location as tapping
        // the info window.
        JieTips.show(stopLocation.name, "導航/街景與周邊服務", JieColor.accent, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                // Activity
                openActivity( JieUINearbyActivity.class , stopLocation );
                activity.showInterstitialAd(); // Interstitial
            }
        });
    }

}
