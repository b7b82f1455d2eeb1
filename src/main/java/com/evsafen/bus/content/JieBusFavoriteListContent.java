/*
 * Shows the saved favorite stops with live status badges, in a normal mode and a delete mode. The
 * owner sets favoriteList and calls update or timeOutUpdating to push it into the list. Taps open
 * the stop's timetable or, in delete mode, confirm removal; long-press drags reorder both storage
 * and favoriteList. An empty list shows a button that closes the activity.
 */
package com.evsafen.bus.content;

import android.view.View;
import android.widget.LinearLayout;

import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieResource;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUIListItemViewHolder;

import java.util.ArrayList;

public class JieBusFavoriteListContent extends JieUIListContent {

    /**
     * Switches both row rendering and what a tap does.
     */
    public boolean isDeleteMode = false;
    /**
     * Must match the displayed item order, since positions index it directly in cancelFavorite and
     * swaps.
     */
    public ArrayList<JieBusFavorite> favoriteList = new ArrayList<JieBusFavorite>();

    @Override
    protected void initView(View containerView) {
        super.initView(containerView);

        // A loading message is shown until the first update replaces it.
        this.updateDefaultLayout(R.drawable.ic_favorite, "正在載入中", "請稍候");

        this.showDefaultLayout(false);

        enableLongPressDrag(true);
    }

    public void timeOutUpdating() {
        // Before the view is built these calls do nothing.
        if (isInitView) {
            for (JieBusFavorite favorite : favoriteList) {
                favorite.stopStatus = "連線逾時";
            }

            updateAllItems(favoriteList);
        }
    }

    public void update() {
        if (isInitView) {
            updateAllItems(this.favoriteList);

            if (!this.favoriteList.isEmpty()) {
                // If the favorites about fill the screen the banner ad is used; otherwise it is
                // hidden and an ad row is added. For example, if getVisibleItemCount(80) returns
                // 8, seven or more favorites keep the banner.
                if (this.favoriteList.size() >= activity.getVisibleItemCount(80) - 1) {
                    if (activity.bodyBannerAdLayout.getVisibility() == View.GONE) {
                        activity.enableBodyBannerAd();
                    }
                } else {
                    activity.disableBodyBannerAd();

                    addAdItem();
                }
            }

            checkDefault();
        }
    }

    private void checkDefault() {
        // The description text is restyled as a 92 by 42 dp button with 21 dp corners, half its
        // height, giving fully rounded ends.
        if (this.favoriteList.size() == 0) {
            removeAllItems();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) defaultDescTextView.getLayoutParams();
            layoutParams.width = EvsaFenTools.dpToPx(92);
            layoutParams.height = EvsaFenTools.dpToPx(42);
            layoutParams.setMargins(0, EvsaFenTools.dpToPx(20), 0, 0);
            defaultDescTextView.setLayoutParams(layoutParams);
            defaultDescTextView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(21), JieColor.accent));
            defaultDescTextView.setTextColor(JieColor.white);
            defaultDescTextView.setElevation(10);
            addClickListener(defaultDescTextView, new JieCallback() {
                @Override
                public void onComplete(Object o, JiePassObject p) {
                    activity.finish();
                }
            });

            updateDefaultLayout(R.drawable.ic_favorite, "目前沒有最愛站牌", "返回查詢");
            showDefaultLayout();

            activity.enableBodyBannerAd(1);
        } else {
            hideDefaultLayout();
        }
    }

    public void enableDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        // Redraws rows for the new mode; leaving delete mode also reruns update to restore the ad
        // handling.
        refreshAllItems();
        if (!this.isDeleteMode) {
            update();
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        JieBusFavorite favorite = (JieBusFavorite) getItem(position);

        if (isDeleteMode) {
            itemViewHolder.iconImageView.setImageResource(R.drawable.ic_cancel);
            itemViewHolder.iconImageView.setColorFilter(JieColor.red);
            itemViewHolder.valueTextView.setText("取消最愛");
            itemViewHolder.setValueTextViewBackgroundColor(JieColor.red);
        } else {
            itemViewHolder.iconImageView.setImageResource(R.drawable.ic_place);
            itemViewHolder.iconImageView.setColorFilter(JieColor.primaryDark);
            itemViewHolder.valueTextView.setText(favorite.stopStatus);
            itemViewHolder.setValueTextViewBackgroundColor(JieBusTableDAO.getStopStatusColor(favorite.stopStatus));
        }

        itemViewHolder.titleTextView.setText(favorite.stopName);

        String routeDescString = "";
        String directionDesc = "";
        // Direction 0 heads toward the destination stop; any other value heads toward the
        // departure stop.
        if (favorite.stopDirection == 0) {
            directionDesc = "往" + favorite.routeDestinationStopName;
        } else {
            directionDesc = "往" + favorite.routeDepartureStopName;
        }
        // Only descriptions with a "[" add the part JieStringTools.substringFrom returns from that
        // bracket.
        if (favorite.routeDesc.contains("[")) {
            routeDescString = JieStringTools.substringFrom(favorite.routeDesc, "[");
        }
        itemViewHolder.descTextView.setText(favorite.routeName + " → " + directionDesc + routeDescString);
        itemViewHolder.arrowImageView.setVisibility(View.GONE);
        itemViewHolder.valueTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder itemViewHolder, int position) {
        JieBusFavorite favorite = (JieBusFavorite) getItem(position);

        if (isDeleteMode) {
            String message = "『" + favorite.stopName + "』\n確定要取消最愛站牌嗎?";
            // The position travels in the callback's pass object. When showInterstitialAd returns
            // false the favorite is removed at once; otherwise it is removed after the ad.
            JieTips.show(message, "取消最愛", JieColor.red, new JieCallback(position) {
                @Override
                public void onComplete(Object o, JiePassObject p) {
                    Integer position = (Integer) p.getObject(0);
                    if (!activity.showInterstitialAd(new JieCallback(position) {
                        @Override
                        public void onComplete(Object o, JiePassObject p) {
                            int position = (int) p.getObject(0);

                            cancelFavorite(position);
                        }
                    })) {
                        cancelFavorite(position);
                    }
                }
            });
        } else {
            // Current route data is preferred, falling back to the copy stored in the favorite.
            // Direction and stop id fill pass entries 1 and 2, which the timetable screen uses to
            // scroll to the stop.
            JieBusRoute route = JieBusRouteDAO.getRouteById(favorite.routeId);
            if (route == null) {
                route = favorite.getRoute();
            }
            openActivity(JieBusTableActivity.class, route, favorite.stopDirection, favorite.stopId);
        }

    }

    private void cancelFavorite(int position) {
        // Read before removal, since the later tip and storage call still need it.
        JieBusFavorite favorite = (JieBusFavorite) getItem(position);

        this.favoriteList.remove(position);
        this.removeItem(position);
        JieBusFavoriteDAO.remove(favorite);

        refreshAllItems();

        JieTips.show("已取消最愛站牌『" + favorite.stopName + "』", JieColor.orange);

        checkDefault();

        // Once no rows remain, the activity is asked to leave delete mode.
        if (getItemListSize() == 0) {
            ((JieBusFavoriteActivity) activity).changeDeleteMode();
        }
    }

    @Override
    protected void swapItemViewHolder(JieUIListItemViewHolder oldItemViewHolder, JieUIListItemViewHolder newItemViewHolder, int oldIndex, int newIndex) {
        super.swapItemViewHolder(oldItemViewHolder, newItemViewHolder, oldIndex, newIndex);

        // The stored order and favoriteList are swapped to match the dragged rows.
        JieBusFavoriteDAO.swap(oldIndex, newIndex);

        JieArrayListTools.swap(favoriteList, oldIndex, newIndex);
    }

}
