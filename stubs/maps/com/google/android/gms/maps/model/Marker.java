package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps), whose markers exist
 * only on a live GoogleMap. It keeps what the framework's JieUIMapContent gives it: title, snippet and tag.
 */
public class Marker {

    private final String title;
    private final String snippet;
    private Object tag;
    private boolean infoWindowShown = false;

    public Marker(String title, String snippet, Object tag) {
        this.title = title;
        this.snippet = snippet;
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
