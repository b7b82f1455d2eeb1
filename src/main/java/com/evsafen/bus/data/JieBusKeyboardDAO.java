/*
 * Holds the fixed labels for the route-search keyboard, a 20-entry array read as 5 columns by 4
 * rows, and the six route prefixes behind the "more" key. Both getters return the shared static
 * arrays themselves, not copies.
 */
package com.evsafen.bus.data;

/**
 * 路線搜尋鍵盤的按鍵文字（5 欄 × 4 列）與「更多」的路線名稱字首。
 */
public class JieBusKeyboardDAO {

    //第 0、1、5、6、10、11 鍵為有顏色的路線字首；15「更多」、18「重設」、19「刪除」
    private static final String[] keyboardLabelArray = {"紅", "藍", "1", "2", "3", "綠", "棕", "4", "5", "6", "橘", "黃", "7", "8", "9", "更多", "F", "0", "重設", "刪除"};

    private static final String[] moreKeyboardLabelArray = {"幹線", "快", "區", "小", "環狀", "台灣好行"};

    public static String[] getKeyboardLabelArray() {
        return keyboardLabelArray;
    }

    public static String[] getMoreKeyboardLabelArray() {
        return moreKeyboardLabelArray;
    }
}
