/*
 * Runs a callback once on the main thread after a delay given in seconds.
 */
package com.evsafen.ui.util;

import android.os.Handler;
import android.os.Looper;

import com.evsafen.ui.handler.JieCallback;

public class JieDelayCall {

    /** seconds 秒後在主執行緒呼叫 callback.onComplete()。 */
    public static void delay(double seconds, JieCallback callback) {
        // Fractions are kept to the millisecond, so 1.5 seconds posts after 1500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(callback::onComplete, (long) (seconds * 1000));
    }
}
