/*
 * Lists the pass categories for one stop. Each row is a passCategoryMap key with the mapped value
 * as its description, and tapping a row opens the pass screen with the stop and that key. A
 * loading placeholder is shown from initView until update fills the rows, or until it reports that
 * nothing passes.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusPassActivity;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.view.JieUIListItemViewHolder;

import java.util.HashMap;

public class JieBusPassCategoryListContent extends JieUIListContent {
    public JieBusStop stop = null;
    /**
     * Maps each category name (row title) to its description text; the owner fills it before
     * calling update.
     */
    public HashMap<String, String> passCategoryMap = new HashMap<>();

    @Override
    protected void initView(View view) {
        super.initView(view);

        updateDefaultLayout(R.drawable.ic_bus, "正在載入路線中", "請稍候");
        // The placeholder stays up until update runs, which hides it and then decides again in
        // checkDefault.
        showDefaultLayout(false);
    }

    public void update() {
        if (isInitView) {
            hideDefaultLayout();

            // HashMap iteration order is unspecified, so row order may differ from how the map was
            // filled. Rows are appended to whatever the list already holds.
            for (String name : passCategoryMap.keySet()) {
                addItem(name);
            }

            checkDefault();
        }
    }

    private void checkDefault() {
        // An empty map shows a "no routes at this time" message in place of the list.
        if (passCategoryMap.size() == 0) {
            updateDefaultLayout(R.drawable.ic_bus, "查無路線", "目前時間沒有路線經過");
            showDefaultLayout();
        } else {
            hideDefaultLayout();
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder listItemViewHolder, int position) {
        String category = getItem(position).toString();
        // Reads the description back by the row's title; a key missing from the map leaves the
        // description null.
        String desc = passCategoryMap.get(category);

        listItemViewHolder.iconImageView.setImageResource(R.drawable.ic_place);
        listItemViewHolder.iconImageView.setColorFilter(JieColor.primaryDark);
        listItemViewHolder.titleTextView.setText(category);
        listItemViewHolder.descTextView.setText(desc);
        listItemViewHolder.enableDescTextViewAutoSize();

        listItemViewHolder.valueTextView.setText("查詢路線");
        listItemViewHolder.setValueTextViewBackgroundColor(JieColor.cyan);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder listItemViewHolder, int position) {
        // The category string is passed along with the stop, so the pass screen knows which
        // direction was chosen.
        openActivity(JieBusPassActivity.class, stop, getItem(position).toString());
    }
}
