/*
 * Switches a TextView between bold and normal weight.
 */
package com.evsafen.ui.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * TextView 的文字樣式。
 */
public class JieTextViewTools {

    public static void setBold(TextView textView) {
        setBold(textView, true);
    }

    public static void setBold(TextView textView, boolean isBold) {
        // Passing a null typeface with a style applies that style to the default font family.
        textView.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
