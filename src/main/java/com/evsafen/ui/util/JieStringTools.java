/*
 * Cuts substrings between marker texts, removes characters, and encodes URLs or decodes literal
 * unicode escapes. Extraction uses the first match of each marker, and the end marker is searched
 * only after the start marker.
 */
package com.evsafen.ui.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 字串擷取工具：皆以第一次出現的標記為準；找不到起始標記時回傳 ""。
 */
public class JieStringTools {

    /** from 之後到其後第一個 to 之前（皆不含）。 */
    public static String substringAfterFromTo(String s, String from, String to) {
        // Example: s "a[b]c" with from "[" and to "]" gives "b"; if no "]" follows the "[", the
        // result is "".
        int start = s.indexOf(from);
        if (start < 0) {
            return "";
        }
        start += from.length();
        int end = s.indexOf(to, start);
        return end < 0 ? "" : s.substring(start, end);
    }

    /** 從 from（含）到其後第一個 to（不含）。 */
    public static String substringFromTo(String s, String from, String to) {
        // Keeps the from marker: "a[b]c" gives "[b".
        int start = s.indexOf(from);
        if (start < 0) {
            return "";
        }
        // Starting the search after from stops a to that overlaps from from ending the cut early.
        int end = s.indexOf(to, start + from.length());
        return end < 0 ? "" : s.substring(start, end);
    }

    public static String substringAfterFrom(String s, String from) {
        int start = s.indexOf(from);
        return start < 0 ? "" : s.substring(start + from.length());
    }

    public static String substringFrom(String s, String from) {
        int start = s.indexOf(from);
        return start < 0 ? "" : s.substring(start);
    }

    /** to 之前的字串；找不到 to 時回傳原字串。 */
    public static String substringTo(String s, String to) {
        int end = s.indexOf(to);
        return end < 0 ? s : s.substring(0, end);
    }

    public static String substringIncludeTo(String s, String to) {
        int end = s.indexOf(to);
        // Keeps the to marker: "a.b.c" with "." gives "a.".
        return end < 0 ? s : s.substring(0, end + to.length());
    }

    public static String removeStrings(String s, String[] strs) {
        // Removals run in order, so later strings see text already cut: removing "b" then "ac"
        // from "xabcx" gives "xx".
        for (String str : strs) {
            s = s.replace(str, "");
        }
        return s;
    }

    public static String removeAllNextLine(String s) {
        return s.replace("\n", "").replace("\r", "");
    }

    public static String encodeURL(String s) {
        // URLEncoder writes spaces as "+", and a literal plus was already encoded as %2B, so this
        // swap only turns spaces into %20.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** 將字面上的 \\uXXXX 轉成字元。 */
    public static String decodeUnicode(String s) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            // A match needs a backslash, a u and four hex digits; the digits 0041, for example,
            // become the letter A. Bad hex digits or a short tail are copied unchanged.
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                try {
                    builder.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // 不是跳脫字元，照原樣保留
                }
            }
            builder.append(s.charAt(i++));
        }
        return builder.toString();
    }
}
