/*
 * Tracks the user's position with Android's LocationManager and measures distances from it.
 * getLocation first reports the newest cached fix from any enabled provider. It then registers one
 * listener on the enabled non-passive providers, which replaces userLocation on each update. Every
 * position is labelled with the nearest city from JieTaiwanCityLocationDAO. stopUpdate unregisters
 * that listener, and getLocation calls it first, so a repeat call does not leave the earlier
 * listener registered.
 */
package com.evsafen.ui.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.evsafen.ui.data.JieTaiwanCityLocationDAO;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

import java.util.Locale;

/**
 * 使用者位置（Android LocationManager）與距離計算；取得定位前 userLocation 為預設城市的中心點。
 */
public class JieLocationTools {

    /**
     * Starts at the 臺北市 entry of the city table, so distance calls have a position before any fix
     * arrives.
     */
    public static JieLocation userLocation = JieTaiwanCityLocationDAO.getTaiwanCityLocationByName("臺北市");

    private static LocationManager locationManager = null;
    private static LocationListener locationListener = null;

    /** 先以最後已知（或預設）位置回應 "lastLocation"，取得新定位後再回應 "changedLocation"。 */
    public static void getLocation(final JieResponse response) {
        stopUpdate();
        try {
            locationManager = (LocationManager) JieResource.context.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            response.onFailure(e.toString());
            return;
        }
        Location lastLocation = null;
        // Keeps the newest fix across enabled providers by fix time; a provider that refuses for
        // lack of permission is logged and skipped.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            } catch (SecurityException e) {
                JiePrint.print("無定位權限：" + e);
            }
        }
        if (lastLocation != null) {
            setUserLocation(lastLocation);
        }
        // Posted to the main thread so the first reply arrives there. It is sent even when no
        // cached fix exists, in which case userLocation is unchanged.
        JieHttpClient.onMainThread(() -> response.onSuccess("lastLocation"));

        locationListener = location -> {
            setUserLocation(location);
            response.onSuccess("changedLocation");
        };
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider only relays fixes that others request, so no update is
            // requested from it.
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            try {
                // A minimum time and distance of zero ask for every update, and callbacks run on
                // the main looper.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                JiePrint.print("無法定位：" + e);
            }
        }
    }

    private static void setUserLocation(Location location) {
        JieLocation newLocation = new JieLocation(location.getLatitude(), location.getLongitude());
        // The city and the display name both take the nearest city's name.
        newLocation.city = JieTaiwanCityLocationDAO.getNearestTaiwanCityLocation(newLocation).city;
        newLocation.name = newLocation.city;
        userLocation = newLocation;
    }

    public static void stopUpdate() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    /** 兩點間的距離（公里）。 */
    public static double getDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        // Haversine formula: a is the square of half the chord length between the points on a unit
        // sphere.
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        // 6371 is the mean Earth radius in km, so the result is in km; for example, 0.01 degrees
        // of latitude gives about 1.11 km.
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    public static double getDistanceFromUser(double lat, double lng) {
        return getDistanceBetween(userLocation.lat, userLocation.lng, lat, lng);
    }

    /** 例如 "350公尺，步行約5分鐘"（步行每分鐘 70 公尺）。 */
    public static String getDistanceAndWalkTimeString(double km) {
        long meters = Math.round(km * 1000);
        // Example: 0.35 km gives "350公尺" and round(350/70) = 5 minutes; 2.34 km gives "2.3公里" and
        // round(2340/70) = 33 minutes.
        String distance = meters < 1000 ? meters + "公尺" : String.format(Locale.US, "%.1f公里", km);
        // Math.max guarantees at least 1 minute, so 20 meters shows 1 minute instead of 0.
        return distance + "，步行約" + Math.max(1, Math.round(meters / 70.0)) + "分鐘";
    }

    public static String getDistanceAndWalkTimeStringBetween(double lat1, double lng1, double lat2, double lng2) {
        return getDistanceAndWalkTimeString(getDistanceBetween(lat1, lng1, lat2, lng2));
    }
}
