/*
 * A mutable menu entry with public fields and no logic; every field starts empty, null or zero.
 */
package com.evsafen.ui.vo;

/**
 * 選單項目（主畫面功能選單與工具列選單）。
 */
public class JieMenu {

    public String type = "";//"activity"：點選時開啟 data 的 Activity。
    public String title = "";
    public String desc = "";
    public Object data = null;
    public String extra = "";
    public int iconResource = 0;
    public int color = 0;
}
