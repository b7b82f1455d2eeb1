/*
 * Static helpers that rely on shared state. dpToPx reads the application context set by
 * JieActivity, while the intent helpers and closeKeyboard act on JieActivity.currentActivity. All
 * of them therefore need an activity to have been created first.
 */
package com.evsafen.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.vo.JieLocation;

/**
 * 雜項工具：尺寸換算、暫停、開啟網址／回報／附近共享單車、收起鍵盤。
 */
public class EvsaFenTools {

    public static int dpToPx(int dp) {
        // Multiplies dp by the display density and rounds; e.g. 12 dp at density 2.625 is 31.5,
        // which rounds to 32 px.
        return Math.round(dp * JieResource.context.getResources().getDisplayMetrics().density);
    }

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            JiePrint.print(e.toString());
            // Restores the interrupt flag that sleep cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 「回報錯誤」：以郵件回報目前畫面的問題。
     */
    public static void openReport() {
        // A bare mailto: URI limits the chooser to mail apps. No recipient is set, and the subject
        // carries the current screen's title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, "回報錯誤：" + JieActivity.currentActivity.getTitle());
        JieActivity.currentActivity.startActivity(Intent.createChooser(intent, "回報錯誤"));
    }

    public static void openURL(String url) {
        JieActivity.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 查詢附近共享單車：在地圖 App 搜尋該位置附近的 YouBike。
     */
    public static void openUbikeApp(JieLocation location) {
        openURL("geo:" + location.lat + "," + location.lng + "?q=" + Uri.encode("YouBike"));
    }

    public static void closeKeyboard() {
        View view = JieActivity.currentActivity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            ((InputMethodManager) JieActivity.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
