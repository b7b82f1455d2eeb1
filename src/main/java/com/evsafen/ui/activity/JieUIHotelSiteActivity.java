/*
 * Builds the hotel-search page for JieUIWebActivity from a location. It uses the pass object's
 * first entry if present, otherwise the current user location. The name is URL-encoded as the
 * search text, and the coordinates are appended as query parameters.
 */
package com.evsafen.ui.activity;

import android.net.Uri;

import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;
import com.evsafen.ui.vo.JieWeb;

/**
 * 預訂飯店住宿：以傳入的位置（沒有時為使用者位置）搜尋附近飯店的網頁，不帶聯盟代碼。
 */
public class JieUIHotelSiteActivity extends JieUIWebActivity {

    @Override
    protected JieWeb getWeb(JiePassObject passObject) {
        JieLocation location = passObject.contains(0) ? (JieLocation) passObject.getObject(0) : JieLocationTools.userLocation;
        return new JieWeb("預訂飯店住宿", location.name, "https://www.booking.com/searchresults.zh-tw.html?ss=" + Uri.encode(location.name)
                + "&latitude=" + location.lat + "&longitude=" + location.lng, "");
    }
}
