/*
 * Shows the bus routes that pass a stop, each row with a colored arrival-status badge. The owner
 * fills the public passList, and update() copies it into the list. resumeUpdating() and
 * timeOutUpdating() overwrite every pass's stopStatus and redraw. Every public method does nothing
 * until the view has been initialised. Tapping a row hands that pass to the hosting
 * JieBusPassActivity.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusPassActivity;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.view.JieUINativeAdViewHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class JieBusPassListContent extends JieUIListContent {

    // Data
    public ArrayList<JieBusPass> passList = new ArrayList<>(); // Data

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Default
        updateDefaultLayout(R.drawable.ic_bus,"正在載入路線中","請稍候");
        // The loading placeholder is set up before any data arrives; update() hides it once the
        // passes are pushed.
        showDefaultLayout(false);
    }

    // 資料重撿：更新路線中
    public void resumeUpdating() {
        // Before initView has run, the call is skipped completely, so the passes' statuses are not
        // touched either.
        if( isInitView ) {
            Iterator<JieBusPass> iterator = passList.iterator();
            while( iterator.hasNext() ) {
                // Changes the shared JieBusPass objects in place; setItemViewHolder reads
                // stopStatus for both the badge text and its color.
                iterator.next().stopStatus = "載入中";
            }
            updateAllItems(passList);
        }
    }

    // 資料等待逾時
    public void timeOutUpdating() {
        if( isInitView ) {
            Iterator<JieBusPass> iterator = passList.iterator();
            while( iterator.hasNext() ) {
                iterator.next().stopStatus = "連線逾時";
            }
            updateAllItems(passList);
        }
    }

    // 資料重撿：更新路線中 / 更新路線（Reset Data）
    public void update() {
        if( isInitView ) {
            hideDefaultLayout();
            updateAllItems(passList);
            // Runs after updateAllItems, so an empty passList swaps the loading placeholder for
            // the no-routes message instead of leaving a blank list.
            checkDefault();
        }
    }

    // 檢查目前表格是否為空
    private void checkDefault() {
        if( passList.size() == 0 ) {
            updateDefaultLayout(R.drawable.ic_bus,"查無路線","目前時間沒有路線經過");
            showDefaultLayout();
        } else {
            hideDefaultLayout();
        }
    }


    @Override
    protected void setItemViewHolder( JieUIListItemViewHolder holder , int position ) {
        // Data
        JieBusPass data = (JieBusPass) getItem(position); // Data
        // UI
        holder.iconImageView.setImageResource( R.drawable.ic_bus );
        // The icon tint comes from the pass's route, so different routes can show different
        // colors.
        holder.iconImageView.setColorFilter( JieBusRouteDAO.getRouteIconColor( data.route ) ); // Color
        holder.titleTextView.setText( data.route.name ); // Title
        holder.descTextView.setText( JieBusPassDAO.getPassCategory(data) ); // Desc
        holder.valueTextView.setText( data.stopStatus );
        // The badge color comes from the same stopStatus string as its text, so the two stay in
        // step.
        holder.setValueTextViewBackgroundColor( JieBusTableDAO.getStopStatusColor( data.stopStatus ) );
        holder.valueTextView.setVisibility( View.VISIBLE );
        holder.arrowImageView.setVisibility( View.GONE );
    }

    @Override
    protected void clickItemViewHolder( JieUIListItemViewHolder holder , int position ) {
        // Data
        JieBusPass data = (JieBusPass) getItem(position); // Data
        // Click
        ((JieBusPassActivity)activity).openTableActivity(data);
    }

    @Override
    protected void setNativeAdViewHolder( JieUINativeAdViewHolder holder , int position ) {
        super.setNativeAdViewHolder( holder , position );
        // Media
        if( position == getItemListSize()-1 ) {
            holder.enableBottomMedia();
        } else {
            holder.disableMedia();
        }
    }

}
