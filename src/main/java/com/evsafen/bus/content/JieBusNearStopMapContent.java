/*
 * Map screen that searches for bus stops around a point and marks them. initMap centres on the
 * user and asks for a location. A "lastLocation" result starts a search, which loads the route
 * list and then the stops near currentSearchLocation, draws one marker per stop plus a search
 * marker, and reports the count. Panning replaces currentSearchLocation with the new centre, and
 * the footer button re-runs the search from there. Marker taps show a tip whose action opens the
 * nearby-services screen for the search marker or the stop's pass-category screen.
 */
package com.evsafen.bus.content;

import com.google.android.gms.maps.model.Marker;
import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.content.JieUIMapContent;
import com.evsafen.ui.data.JieTaiwanCityLocationDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieResource;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUIStatusFooter;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

public class JieBusNearStopMapContent extends JieUIMapContent {
    private JieUIStatusFooter nearStopMapStatusFooter = null;

    /**
     * Holds a reference, not a copy. While it still points at JieLocationTools.userLocation, the
     * icon, colour and name written by addSearchMarker land on that shared object.
     */
    public JieLocation currentSearchLocation = JieLocationTools.userLocation;

    public ArrayList<JieBusStop> stopList = new ArrayList<>();

    @Override
    public void initMap() {
        // Re-read here so the search starts from the user location as it is when the map is ready,
        // not when the field was initialised.
        currentSearchLocation = JieLocationTools.userLocation;

        moveToUserLocation(20, false);

        // Created before the location request because every callback path below writes to this
        // footer.
        nearStopMapStatusFooter = new JieUIStatusFooter(activity);

        // Each map move stores the moved-to location, then overwrites its city and name with the
        // nearest Taiwan city. The next search therefore uses the new centre and city label; a
        // move does not start a search by itself.
        addMoveCallback(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                currentSearchLocation = (JieLocation) object;
                currentSearchLocation.city = JieTaiwanCityLocationDAO.getNearestTaiwanCityLocation(currentSearchLocation).city;
                currentSearchLocation.name = currentSearchLocation.city;
            }
        });

        JieLocationTools.getLocation(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                JiePrint.print("目前位置：" + JieLocationTools.userLocation.city);

                // Only "lastLocation" starts a search. "changedLocation" just stops location
                // updates, and any other value does nothing.
                if (object.equals("lastLocation")) {
                    startUpdate();
                } else if (object.equals("changedLocation")) {
                    JieLocationTools.stopUpdate();
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                JieTips.show(message, JieColor.red);
                // On failure the footer button is still offered, so the user can search manually
                // from the map centre.
                enableSearchButton();
            }
        });
    }

    /**
     * The footer shows a searching state with its button disabled, so another search cannot be
     * started from it while this one runs. The button is restored only when a success or failure
     * handler calls enableSearchButton.
     */
    private void startUpdate() {
        moveTo(currentSearchLocation, 20, true);

        nearStopMapStatusFooter.descTextView.setText("");
        nearStopMapStatusFooter.valueTextView.setText("正在搜尋附近站牌中...");
        nearStopMapStatusFooter.disableValueButton();

        activity.showLoading();

        JieDelayCall.delay(1.0, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                // Only in the "Taiwan" configuration is currentCity switched to the tag for the
                // search location's city label, so the route and stop lookups that follow use that
                // city. Other configurations keep their current city.
                if (JieBusCityDAO.defaultCity.equals("Taiwan")) {
                    JieBusCityDAO.currentCity = JieBusCityDAO.getCityTagByLabel(currentSearchLocation.city);
                }

                getRouteList();
            }
        });
    }

    private void getRouteList() {
        // Stops are fetched only after the route list loads successfully. A failure closes the
        // loading view, offers a report action, and re-enables the button.
        JieBusRouteDAO.getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                getNearStopList();
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                activity.closeLoading();

                JieTips.show(message, "按此回報錯誤", JieColor.red, new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        EvsaFenTools.openReport();
                    }
                });

                enableSearchButton();
            }
        });
    }

    private void getNearStopList() {
        JieBusStopDAO.getNearStopList(currentSearchLocation, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                activity.closeLoading();

                // The DAO's success object is taken as the stop list and replaces the previous
                // results.
                stopList = (ArrayList<JieBusStop>) object;

                updateMarkers();
                // Zooms out from 20 to 16 once the markers are drawn, so the surrounding stops are
                // in view.
                moveTo(currentSearchLocation, 16, true);

                if (stopList.size() > 0) {
                    JieTips.show("搜尋地點附近發現" + stopList.size() + "個站牌");
                } else {
                    JieTips.show("搜尋地點附近沒有發現站牌", JieColor.orange);
                }

                enableSearchButton();
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                activity.closeLoading();

                JieTips.show(message, "按此回報錯誤", JieColor.red, new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        EvsaFenTools.openReport();
                    }
                });

                enableSearchButton();
            }
        });
    }

    private void enableSearchButton() {
        nearStopMapStatusFooter.descTextView.setText("以目前地圖位置為中心搜尋 → ");
        nearStopMapStatusFooter.valueTextView.setText("     按此搜尋附近站牌     ");

        nearStopMapStatusFooter.enableValueButton(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                // The return value decides who starts the search. When it is true the ad's
                // completion callback calls startUpdate; when it is false startUpdate runs right
                // away, so one tap does not launch both.
                boolean isInterstitialAdShowing = activity.showInterstitialAd(new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        startUpdate();
                    }
                });

                if (!isInterstitialAdShowing) {
                    startUpdate();
                }
            }
        });
    }

    private void updateMarkers() {
        // Old markers are cleared first so repeated searches do not stack markers.
        removeAllMarkers();

        for (JieBusStop stop : stopList) {
            JieLocation stopLocation = JieBusStopDAO.getStopLocation(stop);

            // The stop is attached as the marker's tag, which clickMarker and clickInfoWindow read
            // back. The snippet's distance is measured from the user's location, not the search
            // centre, so after panning it still shows distance from the user.
            addMarker(
                    JieResource.getCircleMapMarkerBitmap(R.drawable.ic_bus, JieColor.primaryDark),
                    stop.name,
                    JieLocationTools.getDistanceAndWalkTimeStringBetween(
                            JieLocationTools.userLocation.lat,
                            JieLocationTools.userLocation.lng,
                            stop.lat, stop.lng
                    ),
                    stopLocation,
                    stop
            );
        }

        // Added last, after the stop markers.
        addSearchMarker();
    }

    private void addSearchMarker() {
        // These writes mutate the current search location object itself, which the move callback
        // and later searches reuse.
        currentSearchLocation.iconResource = R.drawable.ic_search;
        currentSearchLocation.color = JieColor.accent;
        currentSearchLocation.name = "目前搜尋位置";

        addMarker(currentSearchLocation);
    }

    @Override
    public void clickMarker(final Marker marker) {
        // The tag type tells the markers apart: a JieLocation tag marks the search marker, and any
        // other tag is cast to JieBusStop. A null tag shows no tip.
        if (marker.getTag() instanceof JieLocation) {
            JieTips.show(((JieLocation) marker.getTag()).name, "導航/街景與周邊服務", JieColor.accent, new JieCallback() {
                @Override
                public void onComplete(Object object, JiePassObject passObject) {
                    clickInfoWindow(marker);
                }
            });
        } else {
            JieBusStop stop = (JieBusStop)marker.getTag();
            if (stop != null) {
                JieTips.show(stop.name, "站牌行經路線", JieColor.accent, new JieCallback() {
                    @Override
                    public void onComplete(Object object, JiePassObject passObject) {
                        clickInfoWindow(marker);
                    }
                });
            }
        }
    }

    @Override
    public void clickInfoWindow(Marker marker) {
        // Uses the same split as clickMarker, so the search marker opens nearby services with its
        // location and a stop marker opens that stop's pass-category screen.
        if (marker.getTag() instanceof JieLocation) {
            openActivity(JieUINearbyActivity.class, (JieLocation) marker.getTag());
        } else {
            openActivity(JieBusPassCategoryActivity.class, (JieBusStop) marker.getTag());
        }
    }
}
