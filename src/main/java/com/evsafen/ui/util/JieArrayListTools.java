/*
 * Searches and sorts ArrayLists by reading a public field through reflection, with the field named
 * as a string. Each lookup turns the field value into text or a number. Sorting works on a copy
 * and puts numbers first by value, then everything else by string, leaving the input list
 * unchanged.
 */
package com.evsafen.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * 以物件的 public 欄位名稱搜尋、排序 ArrayList。
 */
public class JieArrayListTools {

    /**
     * Any failure, such as no public field of that name or a null element, gives null instead of
     * an exception.
     */
    private static Object getValue(Object o, String field) {
        try {
            return o.getClass().getField(field).get(o);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getText(Object o, String field) {
        // String.valueOf turns a missing value into the text "null", so such elements compare as
        // that text.
        return String.valueOf(getValue(o, field));
    }

    /** 欄位值包含 value 的元素，依原順序。 */
    public static <T> ArrayList<T> searchObjectArrayListByKey(String field, String value, ArrayList<T> list) {
        ArrayList<T> resultList = new ArrayList<>();
        for (T o : list) {
            // This is a substring match, so a value of "12" also keeps "112" and "120".
            if (getText(o, field).contains(value)) {
                resultList.add(o);
            }
        }
        return resultList;
    }

    public static Object getObjectByKey(String field, String value, ArrayList<?> list) {
        int index = getObjectIndexByKey(field, value, list);
        // Returns only the first element whose field text equals value exactly; the -1 from the
        // index search becomes null.
        return index < 0 ? null : list.get(index);
    }

    public static int getObjectIndexByKey(String field, String value, ArrayList<?> list) {
        // A null list is treated as empty and gives -1.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (getText(list.get(i), field).equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static <T> ArrayList<T> orderByKeyList(String field, ArrayList<T> list) {
        return orderByKeyList(field, list, true);
    }

    public static <T> ArrayList<T> orderByKeyList(String field, ArrayList<T> list, boolean ascending) {
        // The raw field values are compared, so Number fields sort numerically without first
        // becoming text.
        Comparator<T> comparator = Comparator.comparing(o -> getValue(o, field), JieArrayListTools::compareValue);
        // reversed() flips the whole order, so in descending mode numbers come after strings too.
        return sort(list, ascending ? comparator : comparator.reversed());
    }

    /** 先移除 removeStrings 再比較（例如 "1時05分" 視為 105）。 */
    public static <T> ArrayList<T> orderByKeyList(String field, String[] removeStrings, ArrayList<T> list) {
        // Always ascending. Example: with removeStrings {"時","分"}, "1時05分" becomes "105" and "2時"
        // becomes "2", so they compare as the numbers 105 and 2.
        return sort(list, Comparator.comparing(o -> JieStringTools.removeStrings(getText(o, field), removeStrings), JieArrayListTools::compareValue));
    }

    private static <T> ArrayList<T> sort(ArrayList<T> list, Comparator<T> comparator) {
        // Sorting a copy leaves the caller's list in its original order.
        ArrayList<T> sortedList = new ArrayList<>(list);
        sortedList.sort(comparator);
        return sortedList;
    }

    /** 數字在前且依數值，其餘依字串。 */
    private static int compareValue(Object a, Object b) {
        // Example: 10 and "9" become 10.0 and 9.0, so "9" sorts first; comparing "abc" with 3 puts
        // 3 first.
        Double x = toNumber(a);
        Double y = toNumber(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        // When neither side is numeric, a null value compares as the text "null".
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double toNumber(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        // Only plain decimal text counts, as isNumeric defines it; "1e3" or "+5" fall back to
        // string order.
        return o != null && JieObjectTools.isNumeric(o.toString()) ? Double.parseDouble(o.toString()) : null;
    }

    public static <T> ArrayList<T> arrayToList(T[] array) {
        // Copies into a resizable list, unlike the fixed-size view that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(array));
    }

    public static ArrayList<String> arrayToStringList(String[] array) {
        return arrayToList(array);
    }

    public static String[] listToStringArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }

    public static void swap(ArrayList<?> list, int from, int to) {
        Collections.swap(list, from, to);
    }
}
