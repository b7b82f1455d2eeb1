/*
 * Reads a bundled asset file into a string; JieResource.context must be set first.
 */
package com.evsafen.ui.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JieIOTools {

    /** 以 UTF-8 讀取 App 的 assets 檔案；失敗時回傳 ""。 */
    public static String readAssets(String path) {
        // Try-with-resources closes the stream even when reading fails, and the error is logged
        // rather than thrown.
        try (InputStream in = JieResource.context.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            JiePrint.print("無法讀取 " + path + "：" + e);
            return "";
        }
    }
}
