/*
 * Shows nearby bus stops as a list. The owner fills stopList and calls update, which replaces all
 * rows, picks one of two ad placements, and swaps in an empty-state layout when there are no
 * stops. Each row shows the stop name and its distance/walk-time text, and tapping a row opens the
 * pass-category screen for that stop.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JieRandomTools;
import com.evsafen.ui.view.JieUIListItemViewHolder;

import java.util.ArrayList;

public class JieBusNearStopListContent extends JieUIListContent {
    public ArrayList<JieBusStop> stopList = new ArrayList<>();

    @Override
    protected void initView(View view) {
        super.initView(view);
    }

    public void update() {
        // Does nothing until the view has been initialised, so a stopList set earlier needs
        // another update call after initView.
        if (isInitView) {
            // The banner is switched off first so that only the branch taken below, or the empty
            // case, turns it back on.
            activity.disableBodyBannerAd();

            updateAllItems(stopList);

            if (stopList.size() > 0) {
                // With stops present, a true result enables the body banner. A false result
                // inserts repeated ad rows and refreshes the list instead.
                if (JieRandomTools.getHalfProbability()) {
                    activity.enableBodyBannerAd();
                } else {
                    insertRepeatAdItem();
                    refreshAllItems();
                }
            }

            checkDefault();
        }
    }

    private void checkDefault() {
        if (stopList.size() > 0) {
            hideDefaultLayout();
        } else {
            updateDefaultLayout(R.drawable.ic_place, "查無站牌", "偵測不到附近有站牌");
            showDefaultLayout();
            // An empty list shows the place icon with a "no stops found" message and enables the
            // banner with argument 1.
            activity.enableBodyBannerAd(1);
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder listItemViewHolder, int position) {
        JieBusStop stop = (JieBusStop) getItem(position);

        listItemViewHolder.iconImageView.setImageResource(R.drawable.ic_place);
        listItemViewHolder.iconImageView.setColorFilter(JieColor.yellowDark);
        listItemViewHolder.titleTextView.setText(stop.name);

        String desc = "距離" + JieLocationTools.getDistanceAndWalkTimeString(stop.distance);
        listItemViewHolder.descTextView.setText(desc);

        listItemViewHolder.valueTextView.setText("查詢路線");
        listItemViewHolder.setValueTextViewBackgroundColor(JieColor.cyan);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder listItemViewHolder, int position) {
        // The row's JieBusStop is passed as-is to the pass-category screen.
        openActivity(JieBusPassCategoryActivity.class, (JieBusStop) getItem(position));
    }
}
