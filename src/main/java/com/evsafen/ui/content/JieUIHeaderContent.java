/*
 * Header shown below the toolbar, with an icon, a title and a description line found by id in the
 * inflated layout. The references are set before super.initView, so subclasses that call super
 * first, as JieUINearbyActivity does, can fill them right away.
 */
package com.evsafen.ui.content;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsafen.ui.R;

/**
 * 工具列下方的標頭：大圖示、標題與說明。
 */
public class JieUIHeaderContent extends JieUIContent {

    protected ImageView headerIconImageView = null;
    protected TextView headerTitleTextView = null;
    protected TextView headerDescTextView = null;

    @Override
    protected int getContentViewSource() {
        return R.layout.jie_ui_layout_header_content;
    }

    @Override
    protected void initView(View view) {
        headerIconImageView = view.findViewById(R.id.headerIconImageView);
        headerTitleTextView = view.findViewById(R.id.headerTitleTextView);
        headerDescTextView = view.findViewById(R.id.headerDescTextView);
        super.initView(view);
    }
}
