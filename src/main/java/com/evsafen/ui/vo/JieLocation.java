/*
 * A plain data holder whose constructors set only the name and coordinates; city, iconResource and
 * color keep their empty or zero defaults until they are assigned.
 */
package com.evsafen.ui.vo;

/**
 * 一個地點：名稱、所在縣市（臺字寫法）、座標，以及地圖標記的圖示與顏色。
 */
public class JieLocation {

    public String name = "";
    public String city = "";
    public double lat = 0;
    public double lng = 0;
    public int iconResource = 0;
    public int color = 0;

    public JieLocation(String name, double lat, double lng) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    public JieLocation(double lat, double lng) {
        this("", lat, lng);
    }
}
