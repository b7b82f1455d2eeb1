/*
 * Loads the LienchiangCounty route list through the shared TDX route DAO and caches it in a static
 * field. Each route gets a fixed JSON info string of map and timetable image links. The
 * asynchronous getRouteList fills the cache once. The synchronous overload only reads the cache.
 * queryRouteList loads the list and then filters it with JieBusRouteDAO.queryRouteList.
 */
package com.evsafen.bus.data.city.lienchiang;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.city.tdx.JieBusTDXRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusLienchiangRouteDAO {

    /**
     * Returns null, after logging, until an asynchronous load has succeeded.
     */
    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) {
            JiePrint.print("尚未初始化完成");
        }
        return routeList;
    }

    public static void getRouteList(final JieResponse response) {
        // A cached list is returned at once. After a failed load nothing is cached, so the next
        // call asks the TDX DAO again.
        if (routeList != null) {
            response.onSuccess(routeList);
            return;
        }
        JieBusTDXRouteDAO.getRouteList(_CITY, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                routeList = (ArrayList<JieBusRoute>) data;
                // Every route receives the same info string, which replaces whatever info it had.
                for (JieBusRoute route : routeList) {
                    route.info = "{\"南竿路線簡圖\":\"http://www.matsu-ebus.tw/Gio.ebus.web/content/images/%E5%8D%97%E7%AB%BF%E8%B7%AF%E7%B7%9A.jpg\",\"北竿路線簡圖\":\"http://www.matsu-ebus.tw/Gio.ebus.web/content/images/%E5%8C%97%E7%AB%BF%E8%B7%AF%E7%B7%9A.jpg\",\"南竿班車時刻表\":\"http://www.matsu-ebus.tw/images/2/%E5%8D%97%E7%AB%BF%E7%8F%AD%E8%BB%8A%E6%99%82%E5%88%BB109%2010%2028.jpg\",\"北竿班車時刻表\":\"http://www.matsu-ebus.tw/images/2/%E5%8C%97%E7%AB%BF%E5%85%AC%E8%BB%8A%E6%99%82%E5%88%BB%E8%A1%A8112%2008%2001.jpg\"}";
                }
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }

    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) data;
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }

    /**
     * Shared static cache. It is set only by a successful load.
     */
    private static ArrayList<JieBusRoute> routeList;

    final private static String _CITY = "LienchiangCounty";

}
