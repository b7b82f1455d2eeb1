/*
 * City picker for inter-city queries. It fills the list from JieBusInterCityDAO when the view is
 * created, chooses at random between a banner ad and in-list ads, and returns the tapped city's
 * name together with mode to the activity that opened it.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieRandomTools;
import com.evsafen.ui.view.JieUIListItemViewHolder;

/** 搭乘資訊，跨縣市選擇器</br>
 *  ModelList : JieBusQueryInterCitySelectorListContent
 *
 */

public class JieBusQueryInterCitySelectorListContent extends JieUIListContent {

    // Data
    public int mode = 0; // Data

    @Override
    protected void initView(View view) {
        super.initView(view);
        addAllItems( JieBusInterCityDAO.getCityList() ); // Data
        setUpAdItem(); // AD
    }

    // 廣告區塊
    private void setUpAdItem() {
        // Random
        if( JieRandomTools.getHalfProbability() ) {
            activity.enableHeaderOrBodyBannerAd();
        } else {
            insertRepeatAdItem();
            refreshAllItems();
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
        //UI
        holder.iconImageView.setImageResource( R.drawable.ic_place );
        holder.iconImageView.setColorFilter( JieColor.green );
        holder.titleTextView.setText( getItem(position).toString() );
        holder.descTextView.setVisibility( View.GONE );
        holder.valueTextView.setText( "選擇此縣市" );
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // The city is read back from the row title, which setItemViewHolder set from
        // getItem(position).toString(), so the returned text matches the list entry.
        returnActivity( mode , holder.titleTextView.getText().toString() );
    }

}
