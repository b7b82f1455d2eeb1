/*
 * Looks up the standard list-item subviews once by id so that list code can fill rows without
 * repeated lookups, and adds two styling helpers. A field is null when the row layout lacks that
 * id, so each helper needs its view to be present.
 */
package com.evsafen.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsafen.ui.R;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieResource;

/**
 * 清單項目的 View 們（依 id 在項目版面中尋找，版面沒有的為 null）。
 */
public class JieUIListItemViewHolder {

    public final View itemView;
    public final ImageView iconImageView;
    public final ImageView arrowImageView;
    public final TextView titleTextView;
    public final TextView descTextView;
    public final TextView valueTextView;
    public final TextView tagTextView;

    public JieUIListItemViewHolder(View itemView) {
        this.itemView = itemView;
        iconImageView = itemView.findViewById(R.id.iconImageView);
        arrowImageView = itemView.findViewById(R.id.arrowImageView);
        titleTextView = itemView.findViewById(R.id.titleTextView);
        descTextView = itemView.findViewById(R.id.descTextView);
        valueTextView = itemView.findViewById(R.id.valueTextView);
        tagTextView = itemView.findViewById(R.id.tagTextView);
    }

    /**
     * 值文字的圓角底色。
     */
    public void setValueTextViewBackgroundColor(int color) {
        // Each call creates a new rounded drawable, and the text is set to white so it stays
        // readable on the colored background.
        valueTextView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(10), color));
        valueTextView.setTextColor(JieColor.white);
    }

    public void enableDescTextViewAutoSize() {
        // Uniform auto-size scales the description text to fit its box, using the platform's
        // default size range.
        descTextView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
