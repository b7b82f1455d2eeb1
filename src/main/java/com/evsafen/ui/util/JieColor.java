/*
 * Holds the app's shared ARGB color values as public static ints, read by helpers such as JieTips
 * and the list item holder.
 */
package com.evsafen.ui.util;

/**
 * 常用顏色（ARGB）；primary、primaryDark、accent 為主題色。
 */
public class JieColor {

    /**
     * These fields are not final, so assigning new theme colors here changes what every later
     * reader gets.
     */
    public static int primary = 0xFF1E88E5;
    public static int primaryDark = 0xFF1565C0;
    public static int accent = 0xFFFF6F00;

    public static int white = 0xFFFFFFFF;
    public static int gray = 0xFF9E9E9E;
    public static int grayLight = 0xFFBDBDBD;
    public static int grayDark = 0xFF616161;
    public static int red = 0xFFE53935;
    public static int pink = 0xFFEC407A;
    public static int purple = 0xFF8E24AA;
    public static int blue = 0xFF2196F3;
    public static int blueDark = 0xFF0D47A1;
    public static int cyan = 0xFF00ACC1;
    public static int green = 0xFF43A047;
    public static int greenDark = 0xFF1B5E20;
    public static int lightGreen = 0xFF7CB342;
    public static int yellowDark = 0xFFF9A825;
    public static int orange = 0xFFFB8C00;
    public static int brown = 0xFF6D4C41;
}
