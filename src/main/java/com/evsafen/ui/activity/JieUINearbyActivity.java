/*
 * Lists map services for one location: the passed location at index 0, or the user location when
 * none is given. A five-row table of title, description and target URI drives the list. The header
 * shows the place name and coordinates. Each row gets the same tinted icon, and tapping a row
 * sends an ACTION_VIEW intent for its URI so another app or the browser handles it.
 */
package com.evsafen.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIHeaderContent;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIListItemViewHolder;
import com.evsafen.ui.vo.JieLocation;

import java.util.Arrays;

/**
 * 導航/街景與周邊服務（路線規劃）：對傳入的位置（沒有時為使用者位置）開啟地圖的路線規劃、導航、街景與周邊搜尋。
 */
public class JieUINearbyActivity extends JieUIActivity {

    private JieLocation location = null;

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        // Kept in the field so openHotelSiteActivity below searches around this place rather than
        // around the user.
        location = passObject.contains(0) ? (JieLocation) passObject.getObject(0) : JieLocationTools.userLocation;
        // Coordinates as "lat,lng" in Double's default string form, e.g. 25.0375,121.5637; this
        // string is reused in every URI below.
        final String point = location.lat + "," + location.lng;
        // Each row is {title, description, URI}, and list positions index this array directly, so
        // its order is the on-screen order. The first three are web map URLs for transit
        // directions, driving navigation and street view. The last two are geo: URIs with a
        // URL-encoded search term for any installed map app.
        final String[][] services = {
                {"大眾運輸路線規劃", "搭乘大眾運輸前往此地點的建議路線", "https://www.google.com/maps/dir/?api=1&travelmode=transit&destination=" + point},
                {"開車導航", "導航前往此地點", "https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate&destination=" + point},
                {"街景服務", "查看此地點的街景", "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + point},
                {"周邊美食", "搜尋此地點附近的餐廳", "geo:" + point + "?q=" + Uri.encode("餐廳")},
                {"周邊景點", "搜尋此地點附近的景點", "geo:" + point + "?q=" + Uri.encode("景點")}};
        setTitle("導航/街景與周邊服務");
        setSubtitle(location.name);
        // Header height is the toolbar height plus 100 dp, leaving room for the icon, title and
        // coordinate line.
        updateHeaderContentHeight(getToolbarHeight() + EvsaFenTools.dpToPx(100));
        addHeaderContent(new JieUIHeaderContent() {
            @Override
            protected void initView(View view) {
                super.initView(view);
                headerIconImageView.setImageResource(R.drawable.ic_place);
                headerTitleTextView.setText(location.name);
                headerDescTextView.setText("緯度 " + location.lat + "，經度 " + location.lng);
            }
        });
        addBodyContent(new JieUIListContent() {
            @Override
            protected void initView(View view) {
                super.initView(view);
                // The rows are stored as items only to set the list size; setItemViewHolder reads
                // the services array by position rather than through getItem.
                addAllItems(Arrays.asList(services));
            }

            @Override
            protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
                holder.iconImageView.setImageResource(R.drawable.ic_directions);
                holder.iconImageView.setColorFilter(JieColor.purple);
                holder.titleTextView.setText(services[position][0]);
                holder.descTextView.setText(services[position][1]);
                holder.valueTextView.setVisibility(View.GONE);
            }

            @Override
            protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
                // Uri.parse does not validate the string; if no installed app can handle the URI,
                // startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(services[position][2])));
            }
        });
    }

    @Override
    public void openHotelSiteActivity(JieLocation userLocation) {
        super.openHotelSiteActivity(location);
    }
}
