/*
 * Lists the locally stored inter-city queries as recent history. The list is loaded from
 * JieBusQueryDAO as soon as the view is created and again on each update(); an empty history shows
 * a placeholder. Tapping an entry writes its two cities into the host's route form, redraws the
 * form and runs the query again.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusQueryInterCityRouteActivity;
import com.evsafen.bus.data.JieBusQueryDAO;
import com.evsafen.bus.vo.JieBusQuery;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.view.JieUIListItemViewHolder;

import java.util.ArrayList;

/** 搭乘資訊，最近查詢</br>
 * ModelListContent : JieBusQueryInterCityRouteListContent
 *
 */
public class JieBusQueryInterCityRouteListContent extends JieUIListContent{

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Loads the stored history as soon as the view exists.
        update();

    }

    // 利用 Reset Data 更新資料（本地端查詢紀錄）
    public void update() {
        if( isInitView ) {
            ArrayList<JieBusQuery> queryList = JieBusQueryDAO.getQueryList();
            // With no stored queries, the placeholder is shown and updateAllItems is not called.
            if( queryList.size() == 0 ) {
                updateDefaultLayout(R.drawable.ic_update,"最近查詢","目前沒有查詢記錄");
                showDefaultLayout();
            } else {
                hideDefaultLayout();
                // The items are the JieBusQuery objects themselves; setItemViewHolder and
                // clickItemViewHolder cast them back.
                updateAllItems(queryList);
            }
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // Data
        JieBusQuery query = (JieBusQuery) getItem(position);
        // UI
        holder.iconImageView.setImageResource( R.drawable.ic_update );
        holder.iconImageView.setColorFilter( JieColor.gray );
        // A query from city A to city B gets the title "A → B".
        holder.titleTextView.setText( query.fromCity + " → " + query.toCity );
        holder.descTextView.setText( "最近查詢記錄" );
        holder.valueTextView.setVisibility( View.GONE );
        holder.arrowImageView.setVisibility( View.VISIBLE );
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // Data
        JieBusQuery query = (JieBusQuery) getItem(position);
        // The host activity must be a JieBusQueryInterCityRouteActivity, or this cast throws.
        JieBusQueryInterCityRouteActivity interCityActivity = (JieBusQueryInterCityRouteActivity)activity;
        // Data
        interCityActivity.queryInterCityRouteContent.fromCity = query.fromCity;
        interCityActivity.queryInterCityRouteContent.toCity = query.toCity;
        // The form is redrawn with the replayed cities before doQuery() is called.
        interCityActivity.queryInterCityRouteContent.update();
        interCityActivity.doQuery();
    }

}
