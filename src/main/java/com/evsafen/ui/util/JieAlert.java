/*
 * Shows modal dialogs on JieActivity.currentActivity and reports the user's choice through one
 * JieCallback as an integer. In both methods, tapping outside the dialog or pressing back reports
 * -1, so callers can tell a dismissal from a real choice.
 */
package com.evsafen.ui.util;

import android.app.AlertDialog;

import com.evsafen.ui.activity.JieActivity;
import com.evsafen.ui.handler.JieCallback;

/**
 * 目前畫面上的對話框；callback 收到點選的索引（取消時為 -1）。
 */
public class JieAlert {

    public static void showItems(String title, String[] items, final JieCallback callback) {
        // The dialog is built on whatever activity is current at call time, so that field must
        // already hold a live activity.
        new AlertDialog.Builder(JieActivity.currentActivity)
                .setTitle(title)
                .setItems(items, (dialog, which) -> callback.onComplete(which))
                .setOnCancelListener(dialog -> callback.onComplete(-1))
                .show();
    }

    /**
     * 確定鈕為 0、取消鈕為 1；positiveText 為 null 時只有取消鈕。
     */
    public static void show(String title, String message, String positiveText, String negativeText, final JieCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(JieActivity.currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, (dialog, which) -> callback.onComplete(1))
                .setOnCancelListener(dialog -> callback.onComplete(-1));
        // Without a positive button only the negative one shows, so the callback receives just 1
        // or -1.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> callback.onComplete(0));
        }
        builder.show();
    }
}
