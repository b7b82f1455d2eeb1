/*
 * Builds the action list shown under a bus stop. Each row is an integer code from 0 to 4: stop
 * favorite, other routes, route info, route stop map and nearby services. setItemViewHolder and
 * clickItemViewHolder both switch on that code, read back through activity.getInt. The two map
 * rows are added only when the stop has coordinates. Exactly one ad form is used: either an ad row
 * at a random position or a body banner. table, direction and stop must be set before initView
 * runs.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusPassCategoryActivity;
import com.evsafen.bus.activity.JieBusRouteStopActivity;
import com.evsafen.bus.activity.JieBusRouteStopMapActivity;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.R;
import com.evsafen.ui.activity.JieUINearbyActivity;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieRandomTools;
import com.evsafen.ui.util.JieTextViewTools;
import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.view.JieUINativeAdViewHolder;
import com.evsafen.ui.vo.JieLocation;

/** 公車路線站牌 ( 文字／廣告／服務列表 )</br>
 * Model : JieBusRouteStopListContent
 *
 */

public class JieBusRouteStopListContent extends JieUIListContent {

    // Data
    public JieBusTable table = null; // Data
    /**
     * Passed on unchanged when the route stop map is opened.
     */
    public int direction = 0; // Data
    public JieBusStop stop = null; // Data

    @Override
    protected void initView(View view) {
        super.initView(view);
        // 站牌最愛
        addItem(0);
        // 其他路線
        addItem(1);
        // 路線資訊
        addItem(2);
        // 站牌地圖與導航服務
        if( stop.lat != 0 || stop.lng != 0 ) {
            addItem(3);
            addItem(4);
        }
        // 廣告
        if( JieRandomTools.getHalfProbability() ) {
            // The ad row's index is chosen at random from a range based on the current row count,
            // which is 3 or 5 here.
            insertAdItem( JieRandomTools.getRandomInt( getItemListSize() ) ); // 隨機廣告
        } else {
            // The banner is used only when no ad row was inserted.
            activity.enableBodyBannerAd();
        }
    }

    // 更新
    public void update() {
        if( isInitView ) {
            // Only redraws the existing rows, so row 0 re-reads the stop's favorite state and
            // status from the data.
            refreshAllItems();
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // UI
        int colorInt = JieColor.grayDark;
        String titleString = "";
        String valueString = "";
        int valueBackgroundColor = 0;
        int imageResId = 0;
        holder.tagTextView.setVisibility( View.GONE );
        // The tag and description are hidden on every bind, so a holder that earlier showed row 0
        // does not keep its description; only case 0 shows it again.
        holder.descTextView.setVisibility( View.GONE );
        // Set Up
        switch ( activity.getInt( getItem(position) ) ) {
            case 0: // 站牌最愛
                holder.descTextView.setVisibility( View.VISIBLE );
                imageResId = R.drawable.ic_place;
                colorInt = JieColor.yellowDark;
                titleString = stop.name;
                // Favorite state is checked with a freshly built JieBusFavorite pairing this route
                // with this stop.
                if( JieBusFavoriteDAO.contains( new JieBusFavorite( table.route , stop ) ) ) {
                    holder.descTextView.setText( "♥最愛站牌" );
                    holder.descTextView.setTextColor( JieColor.red );
                    // Bold is set in both branches, so a reused holder does not keep a stale
                    // style.
                    JieTextViewTools.setBold(holder.descTextView);
                } else {
                    holder.descTextView.setText( "按此加入最愛站牌" );
                    holder.descTextView.setTextColor( JieColor.gray );
                    JieTextViewTools.setBold(holder.descTextView,false);
                }
                valueString = stop.status;
                // Like the pass list, the badge color is derived from the same status string as
                // its text.
                valueBackgroundColor = JieBusTableDAO.getStopStatusColor( stop.status );
                break;
            case 1: // 其他路線
                imageResId = R.drawable.ic_route;
                colorInt = JieColor.orange;
                titleString = "站牌其他行經路線";
                valueString = "查詢路線";
                valueBackgroundColor = JieColor.cyan;
                break;
            case 2: // 路線資訊
                imageResId = R.drawable.ic_info;
                colorInt = JieColor.blue;
                titleString = JieBusRouteDAO.getRouteInfoTitle( table.route.info );
                valueString = "按此查詢";
                valueBackgroundColor = JieColor.cyan;
                break;
            case 3: // 路線站牌地圖
                imageResId = R.drawable.ic_map;
                colorInt = JieColor.green;
                titleString = "路線站牌地圖";
                valueString = "開啟地圖";
                valueBackgroundColor = JieColor.cyan;
                break;
            case 4: // 導航／街景與周邊服務
                imageResId = R.drawable.ic_directions;
                colorInt = JieColor.purple;
                titleString = "導航/街景與周邊服務";
                valueString = "查詢服務";
                valueBackgroundColor = JieColor.cyan;
                break;
        }
        // UI
        holder.iconImageView.setImageResource(imageResId);
        holder.iconImageView.setColorFilter(colorInt);
        holder.titleTextView.setText(titleString);
        holder.valueTextView.setText(valueString);
        holder.setValueTextViewBackgroundColor(valueBackgroundColor);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // Data
        JieLocation stopLocation = JieBusStopDAO.getStopLocation(stop);
        // Click
        switch ( activity.getInt( getItem(position) ) ) {
            case 0: // 站牌最愛
                ((JieBusRouteStopActivity)activity).clickFavorite();
                break;
            case 1: // 其他路線
                openActivity( JieBusPassCategoryActivity.class , stop );
                break;
            case 2: // 路線資訊
                // Opens route info through JieBusRouteDAO, which is given the host activity.
                JieBusRouteDAO.openInfo( activity , table.route );
                break;
            case 3: // 路線站牌地圖
                openActivity(JieBusRouteStopMapActivity.class,table,direction,stop);
                break;
            case 4: // 導航/街景與周邊服務
                openActivity(JieUINearbyActivity.class, stopLocation);
        }
    }

    @Override
    protected void setAdViewHolder(JieUIListItemViewHolder holder, int position) {
        super.setAdViewHolder(holder, position);
        // Of the plain ad rows, only the one in the last position shows its description.
        if( position == getItemListSize()-1 ) {
            holder.descTextView.setVisibility( View.VISIBLE );
        } else {
            holder.descTextView.setVisibility( View.GONE );
        }
    }

    @Override
    protected void setNativeAdViewHolder(JieUINativeAdViewHolder holder, int position) {
        super.setNativeAdViewHolder(holder, position);
        // Media
        if( position == getItemListSize()-1 ) {
            holder.enableBottomMedia();
        } else {
            holder.disableMedia();
        }
    }

}
