package com.evsafen.ui.content;

import android.view.View;
import android.widget.TextView;

import com.evsafen.ui.R;

/**
 * 起訖查詢的標頭：出發與到達（點圓圈選擇）、中間的互換箭頭、日期、時間與說明。
 */
public abstract class JieUIQueryFromToContent extends JieUIContent {

    protected TextView tipsTextView = null;
    protected TextView fromLabelTextView = null;
    protected TextView toLabelTextView = null;
    protected TextView fromTextView = null;
    protected TextView toTextView = null;
    protected TextView descTextView = null;
    protected View dateLayout = null;
    protected View timeLayout = null;

    @Override
    protected int getContentViewSource() {
        return R.layout.jie_ui_layout_query_from_to;
    }

    @Override
    protected void initView(View view) {
        tipsTextView = view.findViewById(R.id.tipsTextView);
        fromLabelTextView = view.findViewById(R.id.fromLabelTextView);
        toLabelTextView = view.findViewById(R.id.toLabelTextView);
        fromTextView = view.findViewById(R.id.fromTextView);
        toTextView = view.findViewById(R.id.toTextView);
        descTextView = view.findViewById(R.id.descTextView);
        dateLayout = view.findViewById(R.id.dateLayout);
        timeLayout = view.findViewById(R.id.timeLayout);
        view.findViewById(R.id.fromCircleLayout).setOnClickListener(v -> clickFromCircle());
        view.findViewById(R.id.toCircleLayout).setOnClickListener(v -> clickToCircle());
        view.findViewById(R.id.arrowTextView).setOnClickListener(v -> clickArrow());
        dateLayout.setOnClickListener(v -> clickDate());
        timeLayout.setOnClickListener(v -> clickTime());
        super.initView(view);
    }

    protected abstract void clickFromCircle();

    protected abstract void clickToCircle();

    protected abstract void clickDate();

    protected abstract void clickTime();

    protected abstract void clickArrow();
}
