/*
 * Shows route search results as a list and uses placeholder layouts for the loading, prompt and
 * no-result states. initView calls updating, which shows the loading placeholder. The caller then
 * fills routeList and calls update with the search keyword. An empty keyword shows a search
 * prompt. A non-empty keyword binds routeList, inserts ad rows and falls back to a no-result
 * placeholder when the list is empty. Tapping a route opens the timetable screen and passes along
 * the four public scroll and target fields.
 */
package com.evsafen.bus.content;

import android.view.View;

import com.evsafen.bus.activity.JieBusQueryInterCityRouteActivity;
import com.evsafen.bus.activity.JieBusTableActivity;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.R;
import com.evsafen.ui.content.JieUIListContent;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.EvsaFenTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JieTextViewTools;
import com.evsafen.ui.view.JieUIListItemViewHolder;

import java.util.ArrayList;

public class JieBusSearchRouteListContent extends JieUIListContent {
    public ArrayList<JieBusRoute> routeList = new ArrayList<JieBusRoute>();
    /**
     * This field and the three below are not read here except on click, where they are passed
     * unchanged to JieBusTableActivity; -1 and null are their defaults.
     */
    public int scrollDirection = -1;
    public String scrollStopIdOrName = null;
    public String targetStopName = null;
    public String directionDesc = null;

    @Override
    protected void initView(View itemView){
        super.initView(itemView);

        // Running updating here means the first render shows the loading placeholder rather than
        // an empty list.
        updating();
    }

    public void updating() {
        // Before the view is initialised this call does nothing, so nothing is shown until
        // initView has run.
        if(isInitView) {
            updateDefaultLayout(R.drawable.ic_get_app, "正在載入路線中", "請稍候");
            disableDefaultLayoutDescButton();

            showDefaultLayout();
        }
    }

    public void update(String searchKeyword) {
        if(isInitView) {
            // searchKeyword must not be null, because equals is called on it; an empty keyword
            // ignores routeList entirely.
            if (searchKeyword.equals("")) {
                // Only the "InterCity" city gets a button that opens the inter-city query screen;
                // every other city gets the plain prompt with the button disabled.
                if(JieBusCityDAO.currentCity.equals("InterCity")){
                    updateDefaultLayout(R.drawable.ic_bus,
                            JieBusCityDAO.getCurrentCityLabel() + "路線搜尋",
                            "起訖縣市搜尋"
                    );
                    enableDefaultLayoutDescButton(
                            120,
                            42,
                            new JieCallback() {
                        @Override
                        public void onComplete(Object result, JiePassObject passObject) {
                            activity.openActivity(JieBusQueryInterCityRouteActivity.class);
                        }
                    });
                }
                else{
                    updateDefaultLayout(R.drawable.ic_bus,
                            JieBusCityDAO.getCurrentCityLabel() + "路線搜尋",
                            "請輸入公車路線編號"
                    );
                    disableDefaultLayoutDescButton();
                }
                showDefaultLayout();
            } else {
                // routeList is read here, so the caller must fill it before calling update with a
                // keyword.
                updateAllItems(routeList);

                // One route gets a single ad item appended, two or more get repeated ad items
                // inserted and then a refresh, and zero routes get no ad.
                if (routeList.size() > 0) {
                    if (routeList.size() == 1) {
                        addAdItem();
                    } else {
                        insertRepeatAdItem();
                        refreshAllItems();
                    }
                }

                // This runs after the items are bound, so an empty result replaces the blank list
                // with the no-result placeholder.
                checkDefault();
            }
        }
    }

    protected void checkDefault() {
        if (routeList.size() == 0) {
            updateDefaultLayout(R.drawable.ic_bus, "查無此路線", "請輸入其他關鍵字");
            disableDefaultLayoutDescButton();

            showDefaultLayout();
        } else {
            hideDefaultLayout();
        }
    }

    @Override
    protected void setItemViewHolder(JieUIListItemViewHolder holder, int position) {
        JieBusRoute route = (JieBusRoute) getItem(position);

        // Clears any filter left on the holder before the route colour from JieBusRouteDAO is
        // applied.
        holder.iconImageView.clearColorFilter();
        holder.iconImageView.setColorFilter(JieBusRouteDAO.getRouteIconColor(route));
        holder.iconImageView.setImageResource(R.drawable.ic_bus);

        JieTextViewTools.setBold(holder.titleTextView);
        holder.titleTextView.setTextColor(JieColor.grayDark);
        holder.titleTextView.setText(route.name);

        holder.descTextView.setText(route.desc);

        holder.valueTextView.setVisibility(View.VISIBLE);
        holder.valueTextView.setText("動態查詢");
        holder.setValueTextViewBackgroundColor(JieColor.cyan);

        holder.arrowImageView.setVisibility(View.GONE);
    }

    @Override
    protected void clickItemViewHolder(JieUIListItemViewHolder holder, int position) {
        // The chosen route goes to the timetable screen together with the scroll direction, the
        // stop to scroll to, the target stop name and the direction text.
        openActivity(JieBusTableActivity.class, (JieBusRoute) getItem(position), scrollDirection, scrollStopIdOrName, targetStopName, directionDesc);

        // Closes the keyboard left open by the search box once the new screen is launched.
        EvsaFenTools.closeKeyboard();
    }

    @Override
    protected void setAdViewHolder(JieUIListItemViewHolder holder, int position) {
        super.setAdViewHolder(holder, position);

        // After the base ad binding, the title is restyled to match route rows: bold and dark
        // gray.
        JieTextViewTools.setBold(holder.titleTextView);
        holder.titleTextView.setTextColor(JieColor.grayDark);
    }
}
