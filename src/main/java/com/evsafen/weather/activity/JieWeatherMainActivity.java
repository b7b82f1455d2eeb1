package com.evsafen.weather.activity;

import com.evsafen.ui.activity.JieUIActivity;

/**
 * 主畫面的範本（JieBusMainActivity 的父類別）：與 JieUIActivity 相同。
 */
public class JieWeatherMainActivity extends JieUIActivity {
}
