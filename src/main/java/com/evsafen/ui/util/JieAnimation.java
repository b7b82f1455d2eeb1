/*
 * Fades a view in from fully transparent to opaque over 300 milliseconds.
 */
package com.evsafen.ui.util;

import android.view.View;

/**
 * View 的動畫。
 */
public class JieAnimation {

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300);
    }
}
