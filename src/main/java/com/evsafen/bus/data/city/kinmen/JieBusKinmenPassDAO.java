/*
 * Finds the Kinmen bus routes that pass a given stop and can then attach live estimates to them.
 * getPassList reads the bundled route file through JieBusKinmenRouteDAO.getSourceData and keeps
 * each route whose go or back stop list names the stop. It resolves each such route with
 * JieBusRouteDAO.getRouteById and filters the result by category. The response gets that list
 * first; when withStatus is set, getPassListStatus then requests estimates for those routes and
 * sends a second onSuccess with the same pass objects filled in and ordered by
 * JieBusPassDAO.orderPassList. Parse and network errors map to one generic failure text per stage.
 */
package com.evsafen.bus.data.city.kinmen;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKinmenPassDAO {

    // ==================================================== getPassList

    public static void getPassList(final JieBusStop stop, final String passCategory,
                                   final boolean withStatus, final JieResponse response) {
        // The route data comes from the bundled asset, not the network; the callback has only a
        // completion path, so failures here come from parsing or filtering.
        JieBusKinmenRouteDAO.getSourceData(new JieCallback() {
            @Override
            public void onComplete(final Object object, final JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(stop, object.toString());
                    // Category filtering runs before the first onSuccess and before the status
                    // request, so only the routes kept here are queried for estimates.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(passList);

                    // The status request starts only after the first onSuccess has returned, so
                    // the caller sees the unordered list first and the ordered, status-filled one
                    // later.
                    if (withStatus) getPassListStatus(stop, passList, response);
                }
                catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), response);
                }
            }
        });
    }

    /**
     * {
     *    "new": [
     *      {
     *        "backStop": "[{\"name\":\"鱉鼻下\",\"y\":\"24.464153\",\"x\":\"118.373795\"},{\"name\":\"清水宮\",\"y\":\"24.464981\",\"x\":\"118.369287\"},{\"name\":\"智足園\",\"y\":\"24.47185\",\"x\":\"118.372656\"},{\"name\":\"金門高中\",\"y\":\"24.457754\",\"x\":\"118.364989\"},{\"name\":\"縣立文化中心\",\"y\":\"24.455231\",\"x\":\"118.358634\"},{\"name\":\"立志坊\",\"y\":\"24.455582\",\"x\":\"118.352244\"},{\"name\":\"西堤\",\"y\":\"24.454334\",\"x\":\"118.349933\"},{\"name\":\"水頭\",\"y\":\"24.452263\",\"x\":\"118.341293\"},{\"name\":\"明湖國小\",\"y\":\"24.448709\",\"x\":\"118.334641\"},{\"name\":\"斗門北\",\"y\":\"24.437239\",\"x\":\"118.321038\"},{\"name\":\"前水頭\",\"y\":\"24.420862\",\"x\":\"118.305309\"},{\"name\":\"獅山\",\"y\":\"24.404224\",\"x\":\"118.296977\"},{\"name\":\"高坑\",\"y\":\"24.422765\",\"x\":\"118.280235\"},{\"name\":\"槍山里活動中心\",\"y\":\"24.432096\",\"x\":\"118.264728\"},{\"name\":\"後宅\",\"y\":\"24.429097\",\"x\":\"118.275175\"},{\"name\":\"後宅商店\",\"y\":\"24.427406\",\"x\":\"118.279056\"},{\"name\":\"碧山廟\",\"y\":\"24.419029\",\"x\":\"118.29143\"},{\"name\":\"新市\",\"y\":\"24.424727\",\"x\":\"118.301708\"},{\"name\":\"浦邊活動中心\",\"y\":\"24.429567\",\"x\":\"118.309986\"},{\"name\":\"甲子埕\",\"y\":\"24.441746\",\"x\":\"118.318329\"},{\"name\":\"後浦\",\"y\":\"24.451411\",\"x\":\"118.32838\"},{\"name\":\"後浦商店\",\"y\":\"24.452412\",\"x\":\"118.331762\"},{\"name\":\"義勇國小\",\"y\":\"24.45286\",\"x\":\"118.339023\"},{\"name\":\"環湖西路\",\"y\":\"24.458568\",\"x\":\"118.345345\"},{\"name\":\"民生戲院\",\"y\":\"24.455699\",\"x\":\"118.3496\"},{\"name\":\"民生戲院(關)\",\"y\":\"24.456895\",\"x\":\"118.350134\"},{\"name\":\"西門里活動中心\",\"y\":\"24.457243\",\"x\":\"118.353294\"},{\"name\":\"夏興里活動中心\",\"y\":\"24.458313\",\"x\":\"118.358092\"},{\"name\":\"湯厝\",\"y\":\"24.463461\",\"x\":\"118.366495\"},{\"name\":\"珠山里活動中心\",\"y\":\"24.467403\",\"x\":\"118.369851\"},{\"name\":\"珠山里活動中心(關)\",\"y\":\"24.466784\",\"x\":\"118.369082\"},{\"name\":\"鱉峰街\",\"y\":\"24.466565\",\"x\":\"118.372457\"},{\"name\":\"鱉峰街(關)\",\"y\":\"24.465155\",\"x\":\"118.373414\"}]",
     *        "routeId": "59960",
     *        "goStops": "[{\"name\":\"鱉鼻下\",\"y\":\"24.464153\",\"x\":\"118.373795\"},{\"name\":\"鱉峰街\",\"y\":\"24.466565\",\"x\":\"118.372457\"},{\"name\":\"珠山里活動中心\",\"y\":\"24.467403\",\"x\":\"118.369851\"},{\"name\":\"湯厝\",\"y\":\"24.463461\",\"x\":\"118.366495\"},{\"name\":\"夏興里活動中心(關)\",\"y\":\"24.456895\",\"x\":\"118.350134\"},{\"name\":\"民生戲院(關)\",\"y\":\"24.457243\",\"x\":\"118.353294\"},{\"name\":\"西門里活動中心(關)\",\"y\":\"24.458313\",\"x\":\"118.358092\"},{\"name\":\"夏興里活動中心\",\"y\":\"24.456895\",\"x\":\"118.350134\"},{\"name\":\"民生戲院\",\"y\":\"24.457243\",\"x\":\"118.353294\"},{\"name\":\"西門里活動中心\",\"y\":\"24.458313\",\"x\":\"118.358092\"},{\"name\":\"環湖西路\",\"y\":\"24.45286\",\"x\":\"118.339023\"},{\"name\":\"義勇國小\",\"y\":\"24.452412\",\"x\":\"118.331762\"},{\"name\":\"後浦商店\",\"y\":\"24.451411\",\"x\":\"118.32838\"},{\"name\":\"後浦\",\"y\":\"24.441746\",\"x\":\"118.318329\"},{\"name\":\"甲子埕\",\"y\":\"24.429567\",\"x\":\"118.309986\"},{\"name\":\"浦邊活動中心\",\"y\":\"24.424727\",\"x\":\"118.301708\"},{\"name\":\"新市\",\"y\":\"24.419029\",\"x\":\"118.29143\"},{\"name\":\"碧山廟\",\"y\":\"24.427406\",\"x\":\"118.279056\"},{\"name\":\"後宅商店\",\"y\":\"24.429097\",\"x\":\"118.275175\"},{\"name\":\"後宅\",\"y\":\"24.432096\",\"x\":\"118.264728\"},{\"name\":\"槍山里活動中心\",\"y\":\"24.422765\",\"x\":\"118.280235\"},{\"name\":\"高坑\",\"y\":\"24.404224\",\"x\":\"118.296977\"},{\"name\":\"獅山\",\"y\":\"24.420862\",\"x\":\"118.305309\"},{\"name\":\"前水頭\",\"y\":\"24.437239\",\"x\":\"118.321038\"},{\"name\":\"斗門北\",\"y\":\"24.448709\",\"x\":\"118.334641\"},{\"name\":\"明湖國小\",\"y\":\"24.452263\",\"x\":\"118.341293\"},{\"name\":\"水頭\",\"y\":\"24.454334\",\"x\":\"118.349933\"},{\"name\":\"立志坊\",\"y\":\"24.455231\",\"x\":\"118.358634\"},{\"name\":\"縣立文化中心\",\"y\":\"24.455582\",\"x\":\"118.352244\"},{\"name\":\"金門高中\",\"y\":\"24.457754\",\"x\":\"118.364989\"},{\"name\":\"智足園\",\"y\":\"24.47185\",\"x\":\"118.372656\"},{\"name\":\"清水宮\",\"y\":\"24.464981\",\"x\":\"118.369287\"}]",
     *        "routeName": "59960 (往金門高中)",
     *        "intervalAvg": "",
     *        "routeEName": "59960 ()",
     *        "intervalAvg_zh_TW": "",
     *        "intervalAvg_en_US": "",
     *        "intervalAvg_ja_JP": "",
     *        "realData": "Y",
     *        "routeID": "59960",
     *        "serviceProvider": "",
     *          ...
     *      },
     *      ...
     *   ],
     *   "part2": [
     *      {}
     *   ],
     *   "part3": [
     *      {}
     *   ]
     * }
     */
    private static ArrayList<JieBusPass> parsePassList(final JieBusStop stop, String data) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject json = new JieJSONObject(data);
        for (JieJSONObject busObject : json.getJSONArrayList("new")) {
            // This is a plain text search inside the embedded stop-list string. The pattern ends
            // with a quote, so the name must match exactly: stop 民生戲院 matches "name":"民生戲院" but
            // not "name":"民生戲院(關)".
            if (busObject.getString("goStops").contains("\"name\":\"" + stop.name + "\"")) {
                // Routes that getRouteById cannot resolve are dropped without any message.
                JieBusRoute route = JieBusRouteDAO.getRouteById(busObject.getString("routeId"));
                if (route != null) passList.add(parsePass(0, route));
            }

            // Checked independently of goStops, so a route that serves the stop both ways yields
            // two passes, one with direction 0 and one with direction 1.
            if (busObject.getString("backStop").contains("\"name\":\"" + stop.name + "\"")) {
                JieBusRoute route = JieBusRouteDAO.getRouteById(busObject.getString("routeId"));
                if (route != null) passList.add(parsePass(1, route));
            }
        }
        return passList;
    }

    private static JieBusPass parsePass(final int stopDirection, final JieBusRoute route) {
        JieBusPass pass = new JieBusPass();
        pass.route = route;
        pass.stopDirection = stopDirection;
        return pass;
    }

    private static void getPassListFailure(final String failureMsg,final JieResponse response) {
        JiePrint.print("無法取得路線資料：" + failureMsg);
        response.onFailure("無法取得路線資料");
    }

    // ==================================================== getPassListStatus

    private static void getPassListStatus(final JieBusStop stop, final ArrayList<JieBusPass> passList,
                                          final JieResponse response) {
        // Same trailing-comma id list as for favorites; a route kept in both directions appears
        // twice, e.g. "59960,59960,".
        String ids = "";
        for (JieBusPass pass : passList) {
            ids = ids + pass.route.id + ",";
        }

        String url = "http://163.29.110.218/xmlbus3/getestimatetime.json?routeids=" + ids;
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                   // The passes are edited in place, so the list given to the first onSuccess also
                   // ends up carrying the new statuses.
                   ArrayList<JieBusPass> resultList = parsePassListStatus(stop, passList, object.toString());
                   response.onSuccess(resultList);
                }
                catch (Exception e) {
                    getPassListStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String failureMsg, JiePassObject passObject) {
                getPassListStatusFailure(failureMsg, response);
            }
        });
    }

    /**
     * [
     *    "59960": [
     *       {
     *          "Value": "未發車",
     *          "comeTime": "18:15",
     *          "seqNo": "2",
     *          "StopName": "陽明國小"
     *      },
     *      ...
     * ]
     */
    private static ArrayList<JieBusPass> parsePassListStatus(JieBusStop stop,final ArrayList<JieBusPass> passList,String data) throws Exception {
        JieJSONObject json = new JieJSONObject(data);

        for (int i = 0; i < passList.size(); i ++) {
            JieBusPass pass = passList.get(i);
            pass = updatePassStopStatus(stop, pass, json);
            passList.set(i, pass);
        }
        // The final order comes from JieBusPassDAO.orderPassList, and its return value is what the
        // caller receives.
        return JieBusPassDAO.orderPassList(passList);
    }

    /**
     *  {
     *      "Value": "28",
     *      "comeTime": "18:15",
     *      "seqNo": "2",
     *      "StopName": "陽明國小"
     *  }
     */
    private static JieBusPass updatePassStopStatus(JieBusStop stop, JieBusPass pass, JieJSONObject statusJson) throws Exception {
        // Estimates are looked up under the pass's route id. A usable entry must carry this stop's
        // name and, once GoBack 1 is mapped to 0 and any other value to 1, the pass's direction.
        ArrayList<JieJSONObject> jsonList = statusJson.getJSONArrayList(pass.route.id);

        for (JieJSONObject json : jsonList) {
            if (!stop.name.equals(json.getString("StopName"))) continue;
            if (pass.stopDirection != (json.getInt("GoBack") == 1 ? 0 : 1)) continue;

            // seqNo is stored as the stop's position on the route; it is set only when an entry
            // matches.
            pass.stopSequence = json.getInt("seqNo");

            // A numeric Value is an integer code converted by JieBusKinmenTableDAO.getStatus.
            // Otherwise comeTime is used, with a fixed not-departed text when it is empty.
            if (JieObjectTools.isNumeric(json.getString("Value"))) {
                int status = json.getInt("Value");
                pass.stopStatus = JieBusKinmenTableDAO.getStatus(status);

            } else {
                pass.stopStatus = json.getString("comeTime");
                if (pass.stopStatus.equals("")) pass.stopStatus = "未發車";
            }
            // The first matching entry wins; a pass with no match keeps whatever stopSequence and
            // stopStatus it already had.
            break;
        }

        return pass;
    }

    private static void getPassListStatusFailure(String failureMsg, JieResponse response) {
        JiePrint.print("無法取得路線動態：" + failureMsg);
        response.onFailure("無法取得路線動態");
    }
}
