/*
 * Stores bus-stop favorites per city and sends live-status requests to the city-specific favorite
 * DAO. Every storage call first resolves the JieLocalData for JieBusCityDAO.currentCity. So the
 * list that is read, changed or cleared always belongs to the city selected at that moment.
 * contains and remove both compare route ID first, then either stop ID or stop name together with
 * direction.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.city.interCity.JieBusInterCityFavoriteDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungFavoriteDAO;
import com.evsafen.bus.data.city.keelung.JieBusKeelungFavoriteDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenFavoriteDAO;
import com.evsafen.bus.data.city.lienchiang.JieBusLienchiangFavoriteDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungFavoriteDAO;
import com.evsafen.bus.data.city.tainan.JieBusTainanFavoriteDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiFavoriteDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieLocalData;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusFavoriteDAO {

    /**
     * One local store per city tag, created on first use and then reused for the rest of the
     * process.
     */
    private static final HashMap<String, JieLocalData> favoriteDataMap = new HashMap<>();

    /**
     * The file name is the city tag plus "Favorite.data", e.g. "TaipeiFavorite.data" when
     * currentCity is TAIPEI.
     */
    private static JieLocalData getFavoriteData() {
        if (!favoriteDataMap.containsKey(JieBusCityDAO.currentCity)) {
            favoriteDataMap.put(JieBusCityDAO.currentCity, new JieLocalData(JieBusCityDAO.currentCity + "Favorite.data"));
        }
        return favoriteDataMap.get(JieBusCityDAO.currentCity);
    }

    public static ArrayList<JieBusFavorite> getList() {
        return getFavoriteData().getDataList(JieBusFavorite.class);
    }

    /**
     * A stored favorite matches when it has the same routeId and either the same stopId, or the
     * same stopName and stopDirection. When the given favorite's routeCity is KEELUNG, the
     * name-and-direction rule is skipped, so only a stop ID match counts. An empty list gives
     * false.
     */
    public static boolean contains(JieBusFavorite favorite) {
        boolean match = false;
        for(JieBusFavorite f : getList()) {
            if (f.routeId.equals(favorite.routeId)){
                if (f.stopId.equals(favorite.stopId)){
                    match = true;
                    break;
                } else if (f.stopName.equals(favorite.stopName) && f.stopDirection == favorite.stopDirection){
                    //基隆遇站名方向相同不算符合，繼續比對下一筆
                    if(favorite.routeCity.equals(JieBusCityDAO.KEELUNG)){
                        // Moves on to later entries instead of reporting this one as a match.
                        continue;
                    }
                    match = true;
                    break;
                }
            }
        }
        return match;
    }

    public static void insert(JieBusFavorite favorite) {
        getFavoriteData().insert(favorite);
    }

    public static void remove(JieBusFavorite favorite) {
        // The caller's object is changed too, before it is compared with the stored entries.
        favorite.stopStatus = "載入中";
        // If the store's own contains finds the object, it is removed directly. Otherwise the
        // first entry matching the route-and-stop rules is removed by position. Unlike contains
        // above, this path has no Keelung exception.
        if(getFavoriteData().contains(favorite)){ //唯一符合
            JiePrint.print("符合全部條件直接刪除");
            getFavoriteData().remove(favorite);
        }else{ //計算部分符合
            ArrayList<JieBusFavorite> list = getList();
            int removeIndex = -1;
            for(int i = 0; i < list.size(); i++){
                JieBusFavorite f = list.get(i);
                if(f.routeId.equals(favorite.routeId)){
                    if(f.stopId.equals(favorite.stopId)){ //部分條件A：同一站牌ID停靠的路線
                        JiePrint.print("符合部份條件A刪除");
                        removeIndex = i;
                        break;
                    }else if(f.stopName.equals(favorite.stopName) && f.stopDirection == favorite.stopDirection){ //部分條件B：同一行駛方向的站牌(可能重複)
                        JiePrint.print("符合部份條件B刪除");
                        removeIndex = i;
                        break;
                    }
                }
            }
            // When nothing matches, the list is left unchanged.
            if(removeIndex != -1){
                getFavoriteData().remove(removeIndex);
            }
        }
    }

    /**
     * Positions refer to the current city's list in getList order.
     */
    public static void swap(int from, int to) {
        getFavoriteData().swap(from, to);
    }

    public static void clear() {
        getFavoriteData().clear();
    }

    /**
     * Results come back through response from the city's own DAO. Tags without a case here, such
     * as HSINCHU or YILAN_COUNTY, use the inter-city DAO.
     */
    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        switch (JieBusCityDAO.currentCity) {
            case JieBusCityDAO.TAIPEI:
                JieBusTaipeiFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.TAOYUAN:
                JieBusTaoyuanFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.TAICHUNG:
                JieBusTaichungFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.TAINAN:
                JieBusTainanFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.KAOHSIUNG:
                JieBusKaohsiungFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.KEELUNG:
                JieBusKeelungFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.KINMEN_COUNTY:
                JieBusKinmenFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.LIENCHIANG_COUNTY:
                JieBusLienchiangFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            case JieBusCityDAO.INTER_CITY:
                JieBusInterCityFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
            default:
                JieBusInterCityFavoriteDAO.getFavoriteStatus(favoriteList, response);
                break;
        }
    }

    /**
     * Returns 15 for cities with their own favorite DAO and 20 for inter-city and every other tag.
     * The unit is not fixed here.
     */
    public static int getFavoriteUpdateTime() {
        switch (JieBusCityDAO.currentCity) {
            case JieBusCityDAO.TAIPEI:
            case JieBusCityDAO.TAOYUAN:
            case JieBusCityDAO.TAICHUNG:
            case JieBusCityDAO.TAINAN:
            case JieBusCityDAO.KAOHSIUNG:
            case JieBusCityDAO.KEELUNG:
            case JieBusCityDAO.KINMEN_COUNTY:
            case JieBusCityDAO.LIENCHIANG_COUNTY:
                return 15;
            case JieBusCityDAO.INTER_CITY:
            default:
                return 20;
        }
    }

}
