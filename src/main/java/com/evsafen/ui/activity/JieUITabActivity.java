/*
 * Screen template that makes the tabLayout container visible after the base setup; subclasses add
 * the content pages.
 */
package com.evsafen.ui.activity;

import android.view.View;

import com.evsafen.ui.R;
import com.evsafen.ui.util.JiePassObject;

/**
 * 以分頁標籤切換內容頁的畫面範本（標籤文字為各內容的 label）。
 */
public class JieUITabActivity extends JieUIActivity {

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }
}
