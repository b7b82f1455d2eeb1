/*
 * Writes any value to the Android debug log under the tag JiePrint, printing null as "null".
 */
package com.evsafen.ui.util;

import android.util.Log;

public class JiePrint {

    public static void print(Object o) {
        Log.d("JiePrint", String.valueOf(o));
    }
}
