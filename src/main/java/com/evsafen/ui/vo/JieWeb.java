/*
 * Holds the four strings passed to its constructor, plus two flags that both start false and are
 * set directly on the public fields.
 */
package com.evsafen.ui.vo;

/**
 * JieUIWebActivity 要顯示的網頁。
 */
public class JieWeb {

    public String title;
    public String subtitle;
    public String url;
    public String extra;
    public boolean loadingBlockNetworkImage = false;//載入時不下載網頁圖片。
    public boolean showAd = false;

    public JieWeb(String title, String subtitle, String url, String extra) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.extra = extra;
    }
}
