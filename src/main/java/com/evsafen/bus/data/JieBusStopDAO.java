/*
 * Forwards nearby-stop lookups to the stop source for JieBusCityDAO.currentCity and converts stops
 * into map locations. Intercity and E-Bus, like any value that is not listed, share one intercity
 * stop source.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.city.interCity.JieBusInterCityStopDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungStopDAO;
import com.evsafen.bus.data.city.keelung.JieBusKeelungStopDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenStopDAO;
import com.evsafen.bus.data.city.lienchiang.JieBusLienchiangStopDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungStopDAO;
import com.evsafen.bus.data.city.tainan.JieBusTainanStopDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiStopDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanStopDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.R;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieLocation;

public class JieBusStopDAO {

    /**
     * The location is passed unchanged to the city DAO, and results arrive through response. The
     * default branch covers InterCity, the E-Bus value and any unrecognized city string alike.
     */
    public static void getNearStopList(JieLocation location, JieResponse response){
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
                JieBusTaipeiStopDAO.getNearStopList(location, response);
                break;
            case "Keelung":// 基隆
                JieBusKeelungStopDAO.getNearStopList(location, response);
                break;
            case "Taoyuan":// 桃園
                JieBusTaoyuanStopDAO.getNearStopList(location, response);
                break;
            case "Taichung":// 台中
                JieBusTaichungStopDAO.getNearStopList(location, response);
                break;
            case "Tainan":// 台南
                JieBusTainanStopDAO.getNearStopList(location, response);
                break;
            case "Kaohsiung":// 高雄
                JieBusKaohsiungStopDAO.getNearStopList(location, response);
                break;
            case "KinmenCounty":// 金門
                JieBusKinmenStopDAO.getNearStopList(location, response);
                break;
            case "LienchiangCounty":// 連江
                JieBusLienchiangStopDAO.getNearStopList(location, response);
                break;
            default:// 公路客運 & E-Bus
                JieBusInterCityStopDAO.getNearStopList(location, response);
        }
    }

    /**
     * Builds a new JieLocation on each call from the stop's name and coordinates, and sets the bus
     * drawable as its icon resource.
     */
    public static JieLocation getStopLocation(JieBusStop stop){
        JieLocation location = new JieLocation(stop.name, stop.lat, stop.lng);
        location.iconResource = R.drawable.ic_bus;
        return location;
    }
}
