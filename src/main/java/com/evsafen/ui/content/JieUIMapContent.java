/*
 * Map content that keeps map state in plain fields rather than drawing it: markers with title,
 * snippet and tag, the last polyline's points, and the camera location and zoom. initMap is posted
 * to the main looper after the view is set up, so subclasses add markers only after createView has
 * returned. Each moveTo records the camera and posts a task that passes a copy of its centre to
 * every registered move callback.
 */
package com.evsafen.ui.content;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evsafen.ui.R;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.vo.JieLocation;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 地圖內容的替身：不繪製地圖，只保存大頭針（標題、說明、tag）、路線與鏡頭位置；
 * 鏡頭每次移動後（如同地圖靜止時）把中心位置交給 addMoveCallback 的 callback。
 */
public class JieUIMapContent extends JieUIContent {

    /**
     * Public so other code can read the markers; getMarker searches them in insertion order.
     */
    public final ArrayList<Marker> markerList = new ArrayList<>();
    public ArrayList<JieLocation> polylineLocationList = new ArrayList<>();
    public JieLocation cameraLocation = null;
    public int cameraZoom = 0;

    private final ArrayList<JieCallback> moveCallbackList = new ArrayList<>();
    /**
     * Posting to the main looper defers work until the current task ends, so initMap and move
     * callbacks run after the code that triggered them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected int getContentViewSource() {
        return R.layout.jie_ui_layout_map_content;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Posted rather than called directly, so the subclass's own initView and the host's
        // handling of the returned view finish first.
        handler.post(this::initMap);
    }

    /**
     * 地圖準備好之後呼叫。
     */
    public void initMap() {
    }

    public void clickMarker(Marker marker) {
    }

    public void clickInfoWindow(Marker marker) {
    }

    protected void moveToUserLocation(int zoom, boolean isAnimated) {
        moveTo(JieLocationTools.userLocation, zoom, isAnimated);
    }

    protected void moveTo(JieLocation location, int zoom, boolean isAnimated) {
        // Stores a copy with coordinates only, so later changes to the caller's object do not move
        // the camera; the name is not kept.
        cameraLocation = new JieLocation(location.lat, location.lng);
        cameraZoom = zoom;
        // Reads cameraLocation when the task runs, not when it is posted, so two quick moves
        // notify callbacks twice, both times with the final position.
        handler.post(() -> {
            for (JieCallback callback : moveCallbackList) {
                // Each callback gets its own copy, so one callback changing it cannot affect
                // another.
                callback.onComplete(new JieLocation(cameraLocation.lat, cameraLocation.lng));
            }
        });
    }

    protected void addMoveCallback(JieCallback callback) {
        moveCallbackList.add(callback);
    }

    protected void addMarker(JieLocation location) {
        addMarker(null, location.name, "", location, location);
    }

    protected void addMarker(Bitmap icon, String title, String snippet, JieLocation location, Object tag) {
        // Only title, snippet and tag are kept. The tag is what getMarker matches, and
        // addMarker(location) uses the location as its own tag.
        markerList.add(new Marker(title, snippet, tag));
    }

    protected void removeAllMarkers() {
        markerList.clear();
    }

    protected void drawPolyline(ArrayList<JieLocation> locationList, int color, int width) {
        // Keeps the passed list itself and replaces any earlier polyline.
        polylineLocationList = locationList;
    }

    protected Marker getMarker(Object tag) {
        for (Marker marker : markerList) {
            // Objects.equals also matches null tags; when tags repeat, the first match wins.
            if (Objects.equals(marker.getTag(), tag)) {
                return marker;
            }
        }
        return null;
    }
}
