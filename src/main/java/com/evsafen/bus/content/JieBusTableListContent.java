/*
 * Shows the stops of one route as a connected list with live status badges, favourite marks and a
 * per-stop action menu. The caller sets route and fills stopList. update then shows a loading
 * placeholder while stopList is empty, or binds the stops once it has entries. resumeUpdating and
 * timeOutUpdating overwrite every stop's status and clear its plate before rebinding. A favourite
 * is keyed by the route and stop pair through JieBusFavoriteDAO. Every add or remove calls update,
 * so the heart marks are redrawn.
 */
package com.evsafen.bus.content;

import android.view.View;
import android.widget.RelativeLayout;

import com.evsafen.bus.R;
import com.evsafen.bus.activity.JieBusFavoriteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieResource;
import com.evsafen.ui.util.JieTextViewTools;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

public class JieBusTableListContent extends JieUIListContent {
    /**
     * focusIndex is set only by scrollToPosition, while targetIndex is set by the caller; -1 in
     * either means no row is highlighted for that reason.
     */
    private int focusIndex = -1;
    public int targetIndex = -1;
    /**
     * Combined with each stop to form the favourite key, so it must be set before rows are bound.
     */
    public JieBusRoute route = null;
    public ArrayList<JieBusStop> stopList = new ArrayList<JieBusStop>();

    @Override
    protected int getItemViewSource() {
        return R.layout.jie_bus_layout_table_list_item;
    }

    @Override
    protected void initView(View itemView) {
        super.initView(itemView);

        update();
    }

    public void resumeUpdating() {
        if (isInitView) {
            // Every stop gets the same status text, and its plate is cleared, which also hides the
            // plate tag when the rows are rebound.
            for (JieBusStop stop : stopList) {
                stop.status = "載入中";
                stop.plateNumber = "";
            }

            updateAllItems(stopList);
        }
    }

    public void timeOutUpdating() {
        if (isInitView) {
            for (JieBusStop stop : stopList) {
                stop.status = "連線逾時";
                stop.plateNumber = "";
            }

            updateAllItems(stopList);
        }
    }

    public void update() {
        if (isInitView) {
            // An empty stopList means no data has arrived yet, so the loading placeholder is shown
            // instead of an empty list.
            if (stopList.isEmpty()) {
                updateDefaultLayout(com.evsafen.ui.R.drawable.ic_bus, "正在載入動態中", "請稍候");

                showDefaultLayout(false);
            } else {
                hideDefaultLayout();

                updateAllItems(stopList);
            }
        }
    }

    public void retryUpdate(){
        // Shows the loading placeholder whatever stopList holds, unlike update, which checks
        // whether it is empty.
        updateDefaultLayout(com.evsafen.ui.R.drawable.ic_bus, "正在載入動態中", "請稍候");

        showDefaultLayout();
    }

    public void scrollToStop(String targetIdOrName) {
        // Match by stop id first, then fall back to the stop name
        int position = JieArrayListTools.getObjectIndexByKey("id", targetIdOrName, stopList);
        // If neither the id nor the name matches, position stays -1 and is passed on to
        // scrollToPosition as is.
        if (position == -1) position = JieArrayListTools.getObjectIndexByKey("name", targetIdOrName, stopList);

        scrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        // Recording the focus before scrolling lets the rows rebound during the scroll render the
        // focused stop in bold.
        focusIndex = position;
        scrollToCenter(position, true);
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
        JieBusStop stop = (JieBusStop) getItem(position);

        holder.iconImageView.setElevation(10);

        // A new key is built on each bind, so the heart reflects the favourite store as it is at
        // bind time.
        JieBusFavorite favorite = new JieBusFavorite(route, stop);
        boolean isFavorite = JieBusFavoriteDAO.contains(favorite);
        if (isFavorite) {
            // A favourite gets a primaryDark fill and a heart prefix, a normal stop a white fill;
            // both use the same radius and primary-coloured border.
            holder.iconImageView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(18), JieColor.primaryDark, EvsaFenTools.dpToPx(6), JieColor.primary));

            holder.titleTextView.setText("♥ " + stop.name);
        } else {
            holder.iconImageView.setBackground(JieResource.getRadiusDrawable(EvsaFenTools.dpToPx(18), JieColor.white, EvsaFenTools.dpToPx(6), JieColor.primary));

            holder.titleTextView.setText(stop.name);
        }

        // The focused and target rows share one bold style; the else branch sets plain dark gray
        // explicitly, so a reused holder does not keep the bold style.
        if (position == focusIndex) {
            JieTextViewTools.setBold(holder.titleTextView);
            holder.titleTextView.setTextColor(JieColor.primaryDark);
        } else if (position == targetIndex) {
            JieTextViewTools.setBold(holder.titleTextView);
            holder.titleTextView.setTextColor(JieColor.primaryDark);
        } else {
            JieTextViewTools.setBold(holder.titleTextView, false);
            holder.titleTextView.setTextColor(JieColor.grayDark);
        }

        holder.descTextView.setVisibility(View.GONE);

        holder.valueTextView.setVisibility(View.VISIBLE);
        holder.valueTextView.setText(stop.status);
        holder.setValueTextViewBackgroundColor(JieBusTableDAO.getStopStatusColor(stop.status));

        // The tag shows only when a plate is known and the status contains 進; for example, after
        // resumeUpdating the plate is "", so the tag stays hidden.
        if (stop.plateNumber.equals("") || !stop.status.contains("進")) {
            holder.tagTextView.setVisibility(View.GONE);
        } else {
            holder.tagTextView.setText("  " + stop.plateNumber + "  ");
            holder.tagTextView.setVisibility(View.VISIBLE);
        }

        // The line layouts draw the connector between neighbouring stops.
        checkLineLayout(holder, position);
    }

    private void checkLineLayout(JieUIListItemViewHolder holder, int index) {
        RelativeLayout topLineLayout = holder.itemView.findViewById(R.id.topLineLayout);
        RelativeLayout bottomLineLayout = holder.itemView.findViewById(R.id.bottomLineLayout);

        // Both lines are reset to visible first, because the checks below only hide them; in a
        // one-stop list index 0 is both first and last, so both lines are hidden.
        topLineLayout.setVisibility(View.VISIBLE);
        bottomLineLayout.setVisibility(View.VISIBLE);

        if (index == 0) {
            topLineLayout.setVisibility(View.INVISIBLE);
        }
        if (index == getItemListSize() - 1) {
            bottomLineLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
        final JieBusStop stop = (JieBusStop) getItem(position);
        // The first option's label is worked out when the dialog opens, from whether this route
        // and stop pair is already a favourite.
        JieAlert.showItems("請選擇", new String[]{(JieBusFavoriteDAO.contains(new JieBusFavorite(route, stop))) ? "取消最愛站牌" : "加入最愛站牌", "路線站牌資訊", "查詢附近共享單車"}, new JieCallback() {
            @Override
            public void onComplete(Object result, JiePassObject passObject) {
                // Indexes 0, 1 and 2 match the three options in order; any other result only shows
                // an interstitial ad.
                int which = activity.getInt(result);
                if (which == 0) {
                    clickFavorite(stop);
                } else if (which == 1) {
                    ((JieBusTableActivity) activity).openRouteStopActivity(stop);
                } else if (which == 2) {
                    EvsaFenTools.openUbikeApp(new JieLocation(stop.name, stop.lat, stop.lng));
                } else {
                    activity.showInterstitialAd();
                }
            }
        });
    }

    public void clickFavorite(final JieBusStop stop) {
        // Removing a favourite asks for confirmation first, while adding one happens at once.
        if (JieBusFavoriteDAO.contains(new JieBusFavorite(route, stop))) {
            JieTips.show("『" + stop.name + "』\n確定要取消最愛站牌嗎？", "取消最愛", JieColor.red, new JieCallback() {
                @Override
                public void onComplete(Object result, JiePassObject passObject) {
                    // If showInterstitialAd returns false, the removal runs right away; otherwise
                    // it is left to the callback passed in.
                    if (!activity.showInterstitialAd(new JieCallback() {
                        @Override
                        public void onComplete(Object result, JiePassObject passObject) {
                            cancelFavorite(stop);
                        }
                    })) {
                        cancelFavorite(stop);
                    }
                }
            });
        } else {
            // The insert comes before update, so the rebound rows already show the heart.
            JieBusFavoriteDAO.insert(new JieBusFavorite(route, stop));

            update();

            JieTips.show("『" + stop.name + "』\n已加入最愛站牌", "查看最愛站牌", JieColor.green, new JieCallback() {
                @Override
                public void onComplete(Object result, JiePassObject passObject) {
                    // The tip's action opens the favourites screen and then shows an interstitial
                    // ad.
                    openActivity(JieBusFavoriteActivity.class);

                    activity.showInterstitialAd();
                }
            });
        }
    }

    private void cancelFavorite(JieBusStop stop) {
        // The removal key is built from the same route and stop pair that was used for the insert.
        JieBusFavoriteDAO.remove(new JieBusFavorite(route, stop));

        update();

        JieTips.show("已取消最愛站牌『" + stop.name + "』", JieColor.orange);
    }
}
