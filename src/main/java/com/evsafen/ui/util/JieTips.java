/*
 * Shows a message bar in the current activity's tipsLayout, optionally with a tappable action, and
 * hides it again on a timer.
 */
package com.evsafen.ui.util;

import android.view.View;
import android.widget.TextView;

import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieCallback;

/**
 * 訊息泡泡窗：顯示在目前畫面下方，數秒後消失；可有一個動作文字，點選時呼叫 callback。
 */
public class JieTips {

    public static void show(String message) {
        show(message, JieColor.grayDark);
    }

    public static void show(String message, int color) {
        show(message, "", color, null);
    }

    public static void show(String message, String actionText, int color, final JieCallback callback) {
        final View tipsLayout = JieActivity.currentActivity.findViewById(R.id.tipsLayout);
        // The current activity's layout must contain tipsLayout and both text views, or these
        // lookups fail.
        TextView actionTextView = tipsLayout.findViewById(R.id.tipsActionTextView);
        ((TextView) tipsLayout.findViewById(R.id.tipsTextView)).setText(message);
        actionTextView.setText(actionText);
        // With no callback the action text has no click handler; tapping the action hides the bar
        // before running the callback.
        actionTextView.setOnClickListener(callback == null ? null : v -> {
            tipsLayout.setVisibility(View.GONE);
            callback.onComplete(null);
        });
        tipsLayout.setBackgroundColor(color);
        tipsLayout.setVisibility(View.VISIBLE);
        Runnable hideRunnable = () -> tipsLayout.setVisibility(View.GONE);
        // The pending hide is kept in the view's tag and cancelled first, so a new message gets
        // its full time instead of closing on the earlier timer.
        tipsLayout.removeCallbacks((Runnable) tipsLayout.getTag());
        tipsLayout.setTag(hideRunnable);
        // 3 seconds for a plain message, 6 when there is an action to tap.
        tipsLayout.postDelayed(hideRunnable, callback == null ? 3000 : 6000);
    }
}
