/*
 * Chooses the timetable source for the current city, maps arrival status text to a display color,
 * and gives the table's refresh interval. getTable is an instance method that creates a new city
 * table DAO on each call. The refresh interval also depends on the static backupModeCount shared
 * through JieBusInterCityDAO.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.city.interCity.JieBusInterCityDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityTableDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungTableDAO;
import com.evsafen.bus.data.city.keelung.JieBusKeelungTableDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenTableDAO;
import com.evsafen.bus.data.city.lienchiang.JieBusLienchiangTableDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungTableDAO;
import com.evsafen.bus.data.city.tainan.JieBusTainanTableDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiTableDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieColor;

public class JieBusTableDAO {

    /**
     * Each call constructs a fresh city-specific table DAO, so no state carries over between calls
     * within this class. Results come back through response. The default branch serves both
     * intercity and E-Bus.
     */
    public void getTable(JieBusRoute route, JieResponse response){
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
                new JieBusTaipeiTableDAO().getTable(route, response);
                break;
            case "Keelung":// 基隆
                new JieBusKeelungTableDAO().getTable(route, response);
                break;
            case "Taoyuan":// 桃園
                new JieBusTaoyuanTableDAO().getTable(route, response);
                break;
            case "Taichung":// 台中
                new JieBusTaichungTableDAO().getTable(route, response);
                break;
            case "Tainan":// 台南
                new JieBusTainanTableDAO().getTable(route, response);
                break;
            case "Kaohsiung":// 高雄
                new JieBusKaohsiungTableDAO().getTable(route, response);
                break;
            case "KinmenCounty":// 金門
                new JieBusKinmenTableDAO().getTable(route, response);
                break;
            case "LienchiangCounty":// 連江
                new JieBusLienchiangTableDAO().getTable(route, response);
                break;
            default:// 公路客運 & E-BUS
                new JieBusInterCityTableDAO().getTable(route, response);
        }
    }

    /**
     * Order matters. "逾時" is tested before the time check because it also contains "時"; otherwise
     * overdue text would be colored as a time. For example, "5分" gives lightGreen and "逾時" gives
     * grayLight. Text matching none of the checks stays gray.
     */
    public static int getStopStatusColor(String statusText){
        int iconColor = JieColor.gray;
        if (statusText.contains("逾時")){
            iconColor = JieColor.grayLight;
        } else if (statusText.contains("時") || statusText.contains("分") || statusText.contains(":")){
            iconColor = JieColor.lightGreen;
        } else if (statusText.contains("將")){
            iconColor = JieColor.orange;
        } else if (statusText.contains("進")){
            iconColor = JieColor.red;
        } else if (statusText.contains("剛")){
            iconColor = JieColor.pink;
        } else if (statusText.contains("載")){
            iconColor = JieColor.grayLight;
        }
        return iconColor;
    }

    /**
     * Returns seconds. The eight listed cities refresh every 15 seconds; intercity and E-Bus use
     * 20 seconds, or 30 seconds once backupModeCount is nonzero.
     */
    public static int getTableUpdateTime(){
        int second;
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
            case "Keelung":// 基隆
            case "Taoyuan":// 桃園
            case "Taichung":// 台中
            case "Tainan":// 台南
            case "Kaohsiung":// 高雄
            case "KinmenCounty":// 金門
            case "LienchiangCounty":// 連江
                second = 15;
                break;
            default:// 公路客運 & E-Bus
                // Any nonzero backupModeCount, not a particular value, switches to the longer
                // 30-second interval.
                if (JieBusInterCityDAO.backupModeCount == 0){
                    second = 20;
                } else {
                    second = 30;
                }
        }
        return second;
    }
}
