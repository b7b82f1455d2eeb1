/*
 * Provides media methods with empty bodies, so ad-related calls have no effect.
 */
package com.evsafen.ui.view;

/**
 * 原生廣告的替身：廣告不顯示，框架不會建立它。
 */
public class JieUINativeAdViewHolder {

    public void enableTopMedia() {
    }

    public void enableBottomMedia() {
    }

    public void disableMedia() {
    }
}
