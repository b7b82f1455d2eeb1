/*
 * Inflates one status row, finds its two text views by id and adds the row to a layout in the
 * constructor, so each instance is shown as soon as it exists; the value view can then be toggled
 * between a rounded accent-coloured button and plain text.
 */
package com.evsafen.ui.view;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieResource;

/**
 * 狀態列：左邊說明文字，右邊值文字（可變成按鈕）；加在畫面的 footerLayout 或指定的版面。
 */
public class JieUIStatusFooter {

    protected JieUIActivity activity = null;

    public LinearLayout statusFooterLayout = null;
    public TextView descTextView = null;
    public TextView valueTextView = null;

    public JieUIStatusFooter(JieUIActivity activity) {
        // The activity's footerLayout must already be set, since the row is added to it straight
        // away.
        this(activity, activity.footerLayout);
    }

    public JieUIStatusFooter(JieUIActivity activity, LinearLayout layout) {
        this.activity = activity;
        statusFooterLayout = (LinearLayout) activity.getLayoutInflater(R.layout.jie_ui_layout_status_footer);
        descTextView = statusFooterLayout.findViewById(R.id.descTextView);
        valueTextView = statusFooterLayout.findViewById(R.id.valueTextView);
        layout.addView(statusFooterLayout);
    }

    public void enableValueButton(JieCallback callback) {
        valueTextView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(12), JieColor.accent));
        activity.addClickListener(valueTextView, callback);
    }

    public void disableValueButton() {
        valueTextView.setBackground(null);
        valueTextView.setOnClickListener(null);
        // Android marks a view clickable when a listener is attached, and removing the listener
        // leaves that flag set, so it is reset here.
        valueTextView.setClickable(false);
    }
}
