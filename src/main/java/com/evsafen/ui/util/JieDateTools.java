/*
 * Formats and parses dates with SimpleDateFormat, in the US locale unless one is given, and
 * measures time against the device clock. Each call creates a new formatter, so no formatter state
 * is shared between threads.
 */
package com.evsafen.ui.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JieDateTools {

    public static String getTodayString() {
        return getTodayString("yyyy/MM/dd HH:mm:ss");
    }

    public static String getTodayString(String format) {
        return getTodayString(format, Locale.US);
    }

    public static String getTodayString(String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(new Date());
    }

    /** 解析失敗時回傳 null。 */
    public static Date getDateFromString(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getStringFromDate(Date date, String format) {
        // A null date gives an empty string instead of throwing.
        return date == null ? "" : new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    /** 距今秒數，過去為負；null 視為過去。 */
    public static int timeIntervalSinceNowSecond(Date date) {
        // Example: a date 90.7 seconds ahead gives 90, because the millisecond difference is
        // divided by 1000 with truncation before the int cast.
        return date == null ? -1 : (int) ((date.getTime() - System.currentTimeMillis()) / 1000);
    }
}
