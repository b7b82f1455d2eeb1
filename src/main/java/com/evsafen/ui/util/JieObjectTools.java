/*
 * Tests whether text is a plain signed decimal number; JieArrayListTools relies on it when
 * sorting.
 */
package com.evsafen.ui.util;

public class JieObjectTools {

    /** 是否為數字（可帶負號與小數）。 */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }
}
