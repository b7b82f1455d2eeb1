/*
 * Builds and orders the list of routes that pass a stop. getPassList sends the request to the
 * city-specific pass DAO chosen by JieBusCityDAO.currentCity. The other methods work on the
 * resulting JieBusPass list. getPassCategory derives a direction heading for each pass, and
 * getPassCategoryMap and getPassListByCategory group or filter by that heading. orderPassList
 * sorts passes by the text of their stop status.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.city.interCity.JieBusInterCityPassDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungPassDAO;
import com.evsafen.bus.data.city.keelung.JieBusKeelungPassDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenPassDAO;
import com.evsafen.bus.data.city.lienchiang.JieBusLienchiangPassDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungPassDAO;
import com.evsafen.bus.data.city.tainan.JieBusTainanPassDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiPassDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanPassDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusPassDAO {

    /**
     * Tags without a case fall back to the inter-city DAO. The Taichung, Tainan, Keelung and
     * Lienchiang DAOs take no accurate flag, so it has no effect for those cities.
     */
    public static void getPassList(JieBusStop stop, String page, boolean accurate, final JieResponse response){
        switch(JieBusCityDAO.currentCity){
            case JieBusCityDAO.TAIPEI:
                JieBusTaipeiPassDAO.getPassList(stop, page, accurate, response);
                break;
            case JieBusCityDAO.TAOYUAN:
                JieBusTaoyuanPassDAO.getPassList(stop, page, accurate, response);
                break;
            case JieBusCityDAO.TAICHUNG:
                JieBusTaichungPassDAO.getPassList(stop, page, response);
                break;
            case JieBusCityDAO.TAINAN:
                JieBusTainanPassDAO.getPassList(stop, page, response);
                break;
            case JieBusCityDAO.KAOHSIUNG:
                JieBusKaohsiungPassDAO.getPassList(stop, page, accurate, response);
                break;
            case JieBusCityDAO.KEELUNG:
                JieBusKeelungPassDAO.getPassList(stop, page, response);
                break;
            case JieBusCityDAO.KINMEN_COUNTY:
                JieBusKinmenPassDAO.getPassList(stop, page, accurate, response);
                break;
            case JieBusCityDAO.LIENCHIANG_COUNTY:
                JieBusLienchiangPassDAO.getPassList(stop, page, response);
                break;
            case JieBusCityDAO.INTER_CITY:
                JieBusInterCityPassDAO.getPassList(stop, page, accurate, response);
                break;
            default:
                JieBusInterCityPassDAO.getPassList(stop, page, accurate, response);
                break;
        }
    }

    /**
     * Keeps passes whose heading from getPassCategory contains key. An empty key returns every
     * pass in input order. key must not be null.
     */
    public static ArrayList<JieBusPass> getPassListByCategory(String key, ArrayList<JieBusPass> passList){
        ArrayList<JieBusPass> resultList = new ArrayList<>();
        for(JieBusPass p : passList){
            if(!key.equals("")){
                if(getPassCategory(p).contains(key)){
                    resultList.add(p);
                }
            }else{
                resultList.add(p);
            }
        }
        return resultList;
    }

    //由於header與item一對多，故將header:item對應關係存入HashMap
    public static HashMap<String, String> getPassCategoryMap(ArrayList<JieBusPass> passList) {
        // Keys are headings cut at "[" with substringTo. Values are route names, each cut at "(",
        // joined with ", ". A name already in the value is not added again, so routes "307",
        // "299", "307" under one heading give "307, 299".
        HashMap<String, String> passCategoryMap = new HashMap<>();
        for(JieBusPass p : passList) {
            String category = getPassCategory(p);
            if (category.contains("[")){
                category = JieStringTools.substringTo(category, "[");
            }

            String routeName = p.route.name;
            if(routeName.contains("(")) routeName = JieStringTools.substringTo(routeName, "(");

            if(passCategoryMap.get(category) != null) {
                String routeNameList = passCategoryMap.get(category);
                //route name 重複檢查
                if(!JieArrayListTools.arrayToList(routeNameList.split(", ")).contains(routeName)) routeName = routeNameList + ", " + routeName;
                else routeName = routeNameList;
            }
            // The first pass under a heading stores its route name alone; later passes store the
            // merged string.
            passCategoryMap.put(category, routeName);
        }
        return passCategoryMap;
    }

    /**
     * Direction 0 gives the heading toward the destination stop and 1 the heading toward the
     * departure stop. Any other value uses the route description unchanged.
     */
    public static String getPassCategory(JieBusPass p){
        //相反頭尾站名
        String tDestinationStopName = "往" + p.route.destinationStopName;
        // Any part of desc from "[" on, taken with substringFrom, is appended to a heading only if
        // that heading has no "[" yet.
        String tDepartureStopName = "往" + p.route.departureStopName;
        String etcStr = "";
        if(p.route.desc.contains("[")){
            etcStr = JieStringTools.substringFrom(p.route.desc, "[");
        }
        if(!tDestinationStopName.contains("[")){ //存在簡易字串（單次）就不再加入
            tDestinationStopName = tDestinationStopName + etcStr;
        }
        if(!tDepartureStopName.contains("[")){ //存在簡易字串（單次）就不再加入
            tDepartureStopName = tDepartureStopName + etcStr;
        }
        //無站名時改用路線說明
        if(p.route.destinationStopName.equals("")){
            // An empty stop name would leave only "往", so the route description replaces the
            // heading built above.
            tDestinationStopName = p.route.desc;
        }
        if(p.route.departureStopName.equals("")){
            tDepartureStopName = p.route.desc;
        }
        //去返程部份
        String category = "";
        if(p.stopDirection == 0){
            category = tDestinationStopName;
        } else if(p.stopDirection == 1){
            category = tDepartureStopName;
        } else {
            category = p.route.desc;
        }

        return category;
    }

    /**
     * Sorts within the minute, clock and hour groups.
     */
    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList){
        return orderPassList(passList, true);
    }

    /**
     * Splits passes into groups by the text of stopStatus, then joins the groups in a fixed
     * priority order. With orderByStatus false, each group keeps its input order.
     */
    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList, boolean orderByStatus){
        //初始化區域
        ArrayList<JieBusPass> loadingList = new ArrayList<>();
        ArrayList<JieBusPass> inProgressList = new ArrayList<>();
        ArrayList<JieBusPass> comeList = new ArrayList<>();
        ArrayList<JieBusPass> minuteList = new ArrayList<>();
        HashMap<Integer, ArrayList<JieBusPass>> hourMap = new HashMap<>();
        // One list for each hour 0 to 23, used for statuses written as hour:minute.
        for(int i = 0; i < 24; i++){
            ArrayList<JieBusPass> hourList = new ArrayList<>();
            hourMap.put(i, hourList);
        }
        ArrayList<JieBusPass> clockList = new ArrayList<>();
        ArrayList<JieBusPass> otherList = new ArrayList<>();
        ArrayList<JieBusPass> lastBusList = new ArrayList<>();
        ArrayList<JieBusPass> notOperatingList = new ArrayList<>();
        ArrayList<JieBusPass> trafficControlList = new ArrayList<>();

        //分配區域
        for(JieBusPass p : passList) {
            // Check order matters. "載入中" contains "中" and "連線逾時" contains "時", so both must be
            // caught here before the in-progress and clock checks. A status containing both "時"
            // and "分" goes to clockList.
            if(p.stopStatus.contains("載入中") || p.stopStatus.contains("連線逾時")){
                loadingList.add(p);
            }else if(p.stopStatus.contains("中")) {
                inProgressList.add(p);
            }else if(p.stopStatus.contains("將")){
                comeList.add(p);
            }else if(p.stopStatus.contains("時")) {
                clockList.add(p);
            }else if(p.stopStatus.contains("分")) {
                minuteList.add(p);
            }else if(p.stopStatus.contains(":")) {
                // The text before the first ":" is the hour, e.g. "08:30" goes to hour 8. An hour
                // outside 0 to 23 has no list, so that pass is left out of the result.
                int h = Integer.parseInt(p.stopStatus.split(":")[0]);
                ArrayList<JieBusPass> tList = hourMap.get(h);
                if(tList != null) tList.add(p);
            }else if(p.stopStatus.contains("末班")){
                lastBusList.add(p);
            }else if(p.stopStatus.contains("未營運")){
                notOperatingList.add(p);
            }else if(p.stopStatus.contains("交管")){
                trafficControlList.add(p);
            }else {
                otherList.add(p);
            }
        }

        //各區域排序 - 分鐘、整點
        if(orderByStatus){
            // Only the minute, clock and hour groups are sorted, by stopStatus through
            // orderByKeyList with these marker strings.
            String[] removeStrings = {":", "時", "分", "鐘", "發車"};
            minuteList = JieArrayListTools.orderByKeyList("stopStatus", removeStrings, minuteList);
            clockList = JieArrayListTools.orderByKeyList("stopStatus", removeStrings, clockList);
            for(Integer key : hourMap.keySet()) hourMap.put(key, JieArrayListTools.orderByKeyList("stopStatus", removeStrings, hourMap.get(key)));
        }

        //總排序
        ArrayList<JieBusPass> returnList = new ArrayList<>();
        // Final order: inProgressList, comeList, minuteList, clockList, the hour groups,
        // otherList, lastBusList, notOperatingList, trafficControlList, and loading or timed-out
        // passes last.
        returnList.addAll(inProgressList);
        returnList.addAll(comeList);
        returnList.addAll(minuteList);
        returnList.addAll(clockList);
        // Hour groups are appended in the HashMap's key iteration order.
        for(Integer key : hourMap.keySet()){
            ArrayList<JieBusPass> tList = hourMap.get(key);
            if(tList != null){
                returnList.addAll(tList);
            }
        }
        returnList.addAll(otherList);
        returnList.addAll(lastBusList);
        returnList.addAll(notOperatingList);
        returnList.addAll(trafficControlList);
        returnList.addAll(loadingList);

        return returnList;
    }

    /**
     * Same values as the favorite refresh time: 15 for cities with their own DAO, 20 for the rest.
     */
    public static int getPassUpdateTime(){
        switch(JieBusCityDAO.currentCity){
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
