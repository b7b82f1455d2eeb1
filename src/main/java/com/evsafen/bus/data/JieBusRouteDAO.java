/*
 * Sends bus-route requests to a per-city data source chosen by the shared string
 * JieBusCityDAO.currentCity. Any value outside the listed cities falls through to the E-Bus
 * source. Asynchronous lookups pass a JieResponse to the city class, while getRouteById reads the
 * city's list directly through the private overload. The list-based queryRouteList ranks matches
 * by name prefix, then other name matches, then description matches, and drops repeats. The
 * remaining methods turn a route's name and JSON info into an icon color, a short title, and a web
 * page or a choice dialog. Each call reads currentCity at that moment, so changing it redirects
 * every later lookup.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.city.interCity.JieBusInterCityRouteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityRouteEBusDAO;
import com.evsafen.bus.data.city.kaohsiung.JieBusKaohsiungRouteDAO;
import com.evsafen.bus.data.city.keelung.JieBusKeelungRouteDAO;
import com.evsafen.bus.data.city.kinmen.JieBusKinmenRouteDAO;
import com.evsafen.bus.data.city.lienchiang.JieBusLienchiangRouteDAO;
import com.evsafen.bus.data.city.taichung.JieBusTaichungRouteDAO;
import com.evsafen.bus.data.city.tainan.JieBusTainanRouteDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiRouteDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.activity.JieUIWebActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieAlert;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieColor;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieTips;
import com.evsafen.ui.vo.JieWeb;

import java.util.ArrayList;
import java.util.Iterator;

public class JieBusRouteDAO {

    /**
     * Synchronous counterpart used only by getRouteById. Taipei yields a new empty list here, so
     * getRouteById never finds a Taipei route. Every other city returns whatever its DAO's
     * getRouteList returns.
     */
    private static ArrayList<JieBusRoute> getRouteList(){
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
                return new ArrayList<JieBusRoute>();
            case "Keelung":// 基隆
                return JieBusKeelungRouteDAO.getRouteList();
            case "Taoyuan":// 桃園
                return JieBusTaoyuanRouteDAO.getRouteList();
            case "Taichung":// 台中
                return JieBusTaichungRouteDAO.getRouteList();
            case "Tainan":// 台南
                return JieBusTainanRouteDAO.getRouteList();
            case "Kaohsiung":// 高雄
                return JieBusKaohsiungRouteDAO.getRouteList();
            case "KinmenCounty":// 金門
                return JieBusKinmenRouteDAO.getRouteList();
            case "LienchiangCounty":// 連江
                return JieBusLienchiangRouteDAO.getRouteList();
            case "InterCity":// 公路客運
                return JieBusInterCityRouteDAO.getRouteList();
            default:// E-Bus
                return JieBusInterCityRouteEBusDAO.getRouteList();
        }
    }

    /**
     * Results reach the caller through response from the city DAO rather than as a return value.
     * Unlike the private overload, Taipei has its own asynchronous source here.
     */
    public static void getRouteList(JieResponse response){
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
                JieBusTaipeiRouteDAO.getRouteList(response);
                break;
            case "Keelung":// 基隆
                JieBusKeelungRouteDAO.getRouteList(response);
                break;
            case "Taoyuan":// 桃園
                JieBusTaoyuanRouteDAO.getRouteList(response);
                break;
            case "Taichung":// 台中
                JieBusTaichungRouteDAO.getRouteList(response);
                break;
            case "Tainan":// 台南
                JieBusTainanRouteDAO.getRouteList(response);
                break;
            case "Kaohsiung":// 高雄
                JieBusKaohsiungRouteDAO.getRouteList(response);
                break;
            case "KinmenCounty":// 金門
                JieBusKinmenRouteDAO.getRouteList(response);
                break;
            case "LienchiangCounty":// 連江
                JieBusLienchiangRouteDAO.getRouteList(response);
                break;
            case "InterCity":// 公路客運
                JieBusInterCityRouteDAO.getRouteList(response);
                break;
            default:// E-Bus
                JieBusInterCityRouteEBusDAO.getRouteList(response);
        }
    }

    /**
     * An empty word answers success with an empty list at once and queries no city source. Because
     * equals is called on word, a null word is not accepted.
     */
    public static void queryRouteList(final String word, JieResponse response){
        if (word.equals("")){
            response.onSuccess(new ArrayList<>());
            return;
        }
        switch (JieBusCityDAO.currentCity){
            case "Taipei":// 台北
                JieBusTaipeiRouteDAO.queryRouteList(word, response);
                break;
            case "Keelung":// 基隆
                JieBusKeelungRouteDAO.queryRouteList(word, response);
                break;
            case "Taoyuan":// 桃園
                JieBusTaoyuanRouteDAO.queryRouteList(word, response);
                break;
            case "Taichung":// 台中
                JieBusTaichungRouteDAO.queryRouteList(word, response);
                break;
            case "Tainan":// 台南
                JieBusTainanRouteDAO.queryRouteList(word, response);
                break;
            case "Kaohsiung":// 高雄
                JieBusKaohsiungRouteDAO.queryRouteList(word, response);
                break;
            case "KinmenCounty":// 金門
                JieBusKinmenRouteDAO.queryRouteList(word, response);
                break;
            case "LienchiangCounty":// 連江
                JieBusLienchiangRouteDAO.queryRouteList(word, response);
                break;
            case "InterCity":// 公路客運
                JieBusInterCityRouteDAO.queryRouteList(word, response);
                break;
            default:// E-Bus
                JieBusInterCityRouteEBusDAO.queryRouteList(word, response);
        }
    }

    /**
     * Ranking search over an already loaded list. Names returned by the name search that start
     * with the word come first, then the other name matches, then description matches, each group
     * sorted by name. For a numeric word the last two groups are skipped. For example, with word
     * "12", a name-search hit "312" is dropped because it does not start with "12", so typing a
     * route number lists only names beginning with it.
     */
    public static ArrayList<JieBusRoute> queryRouteList(String word, ArrayList<JieBusRoute> list){
        // Only the word is uppercased; route names are compared as stored, so the prefix test
        // matches letters only where the stored name is also upper case.
        String mWord = word.toUpperCase();
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        // A null list gives an empty result rather than an exception.
        if (null == list) return routeList;
        ArrayList<JieBusRoute> insert = new ArrayList<>();
        ArrayList<JieBusRoute> quick = new ArrayList<>();
        ArrayList<JieBusRoute> slow = new ArrayList<>();
        ArrayList<JieBusRoute> searchList = JieArrayListTools.searchObjectArrayListByKey("name", mWord, list);
        for (JieBusRoute route : searchList){
            if (route.name.indexOf(mWord) == 0) {
                quick.add(route);
            } else if (!JieObjectTools.isNumeric(mWord)) {
                slow.add(route);
            }
        }
        // Each group is sorted separately, so prefix matches always precede the other matches
        // regardless of alphabetical order.
        quick = JieArrayListTools.orderByKeyList("name", quick);
        slow = JieArrayListTools.orderByKeyList("name", slow);
        insert.addAll(quick);
        insert.addAll(slow);
        // Description matches are appended after the name matches. They may repeat routes already
        // added, and the loop below filters those repeats.
        if (!JieObjectTools.isNumeric(mWord)){
            searchList = JieArrayListTools.searchObjectArrayListByKey("desc", mWord, list);
            searchList = JieArrayListTools.orderByKeyList("name", searchList);
            insert.addAll(searchList);
        }
        // A route is skipped when routeList already holds a route with its name whose desc is
        // equal, compared against the route getObjectByKey returns for that name. A route found
        // both by name and by description therefore appears once, while two routes that share a
        // name but differ in desc both stay.
        for (JieBusRoute route : insert){
            JieBusRoute theSame = (JieBusRoute)JieArrayListTools.getObjectByKey("name", route.name, routeList);
            if (null != theSame){
                if (!route.desc.equals(theSame.desc)) routeList.add(route);
            } else {
                routeList.add(route);
            }
        }
        return routeList;
    }

    /**
     * Linear scan of the current city's synchronous list. Returns null when no id matches or when
     * the list is null, and always for Taipei.
     */
    public static JieBusRoute getRouteById(String id){
        ArrayList<JieBusRoute> list = getRouteList();
        if (list != null){
            for (JieBusRoute route : list){
                if (route.id.equals(id)) return route;
            }
        }
        return null;
    }

    /**
     * Picks a color by the first keyboard label the name contains, testing indices 0, 1, 5, 6, 10
     * and 11 in that order. A name containing both label 0 and label 1 gets red because label 0 is
     * tested first. A name containing none of them keeps grayDark. The label array needs at least
     * 12 entries.
     */
    public static int getRouteIconColor(JieBusRoute route){
        int iconColor = JieColor.grayDark;
        if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[0])){
            iconColor = JieColor.red;
        } else if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[1])){
            iconColor = JieColor.blueDark;
        } else if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[5])){
            iconColor = JieColor.greenDark;
        } else if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[6])){
            iconColor = JieColor.brown;
        } else if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[10])){
            iconColor = JieColor.orange;
        } else if (route.name.contains(JieBusKeyboardDAO.getKeyboardLabelArray()[11])){
            iconColor = JieColor.yellowDark;
        }
        return iconColor;
    }

    /**
     * Joins the top-level keys of the info JSON with "/" in getKeyList order, so keys "A" and "B"
     * give "A/B". A parse error is only printed and leaves whatever title was built so far.
     */
    public static String getRouteInfoTitle(String info){
        String title = "";
        if (!info.equals("")){
            try {
                JieJSONObject jsonObject = new JieJSONObject(info);
                Iterator<String> it = jsonObject.getKeyList().iterator();
                while (it.hasNext()){
                    title = title + it.next() + "/";
                }
                // Strips the trailing separator. The contains check prevents substring from
                // receiving -1 when the JSON has no keys.
                if (title.contains("/")) title = title.substring(0, title.lastIndexOf("/"));
            } catch (Exception e){
                JiePrint.print(e.getLocalizedMessage());
            }
        } else {
            title = "";
        }
        // Falls back to the default title for empty info, for JSON with no keys, or for a long
        // result. For example, three four-character keys join to 14 characters, which exceeds 12.
        if (title.equals("") || title.length() > 12) title = "路線時刻表資訊";
        return title;
    }

    /**
     * Treats route.info as JSON mapping a label to a URL string. A single entry opens the web
     * activity directly, and several entries show a chooser first. Empty info shows a red tip, and
     * an object with no keys does nothing.
     */
    public static void openInfo(final JieUIActivity activity, final JieBusRoute route){
        if (!route.info.equals("")){
            try {
                final JieJSONObject jsonObject = new JieJSONObject(route.info);
                // Parallel lists: the same index links a label to its URL, and the chooser index
                // relies on that.
                final ArrayList<String> itemsList = new ArrayList<>();
                final ArrayList<String> urlsList = new ArrayList<>();
                for (String key : jsonObject.getKeyList()){
                    itemsList.add(key);
                    urlsList.add(jsonObject.getString(key));
                }
                if (itemsList.size() > 0){
                    if (itemsList.size() == 1){
                        // The page is titled with the key and the route name, with network image
                        // blocking and ads turned off.
                        JieWeb web = new JieWeb(itemsList.get(0), route.name, urlsList.get(0), "");
                        web.loadingBlockNetworkImage = false;
                        web.showAd = false;
                        activity.openActivity(JieUIWebActivity.class, web);
                    } else {
                        JieAlert.showItems("請選擇", JieArrayListTools.listToStringArray(itemsList), new JieCallback() {
                            @Override
                            public void onComplete(Object data, JiePassObject passObject) {
                                // The chooser returns the selected index as text. A negative index
                                // means no item was chosen, and an interstitial ad is shown
                                // instead.
                                int cell = Integer.parseInt(data.toString());
                                if (cell >= 0){
                                    JieWeb web = new JieWeb(itemsList.get(cell), route.name, urlsList.get(cell), "");
                                    web.loadingBlockNetworkImage = false;
                                    web.showAd = false;
                                    activity.openActivity(JieUIWebActivity.class, web);
                                } else {
                                    activity.showInterstitialAd();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e){
                // A JSON or getString failure is only printed, so the user sees no message.
                JiePrint.print(e.getLocalizedMessage());
            }
        } else {
            JieTips.show("查無路線時刻表資訊", JieColor.red);
        }
    }
}
