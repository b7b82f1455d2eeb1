/*
 * Result list for inter-city route searches. update() ignores its keyword and shows routeList,
 * placing ads according to how many routes there are. checkDefault() additionally turns the body
 * banner ad on when no routes are found and off otherwise.
 */
package com.evsafen.bus.content;

/** 搭乘資訊，跨縣市公車</br>
 * ModelListContent : JieBusQueryInterCityRouteResultListContent
 *
 */

public class JieBusQueryInterCityRouteResultListContent extends JieBusSearchRouteListContent {

    @Override
    public void update(String keyword) {
        if( isInitView ) {
            updateAllItems(routeList);
            if( routeList.size() > 0 ) {
                // A single route gets one ad appended; two or more get repeated ads inserted,
                // followed by a full refresh.
                if( routeList.size() == 1 ) {
                    addAdItem();
                } else {
                    insertRepeatAdItem();
                    refreshAllItems();
                }
            }
            checkDefault();
        }
    }

    @Override
    protected void checkDefault() {
        super.checkDefault();
        if( routeList.size() == 0 ) {
            activity.enableBodyBannerAd(1);
        } else {
            activity.disableBodyBannerAd();
        }
    }
}
