/*
 * Fetches every route passing a given stop, with each route's live status at that stop. The worker
 * either queries a relay URL by stop name, or gets a TDX token and filters the
 * EstimatedTimeOfArrival endpoint by the stop's Chinese name, retrying once with a forced token on
 * a 401. Both paths parse the JSON into JieBusPass objects with parsePassList. They then narrow
 * the list with JieBusPassDAO.getPassListByCategory using passCategory and deliver it through
 * response.onSuccess. Any failure ends in getPassListFailure.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.util.JieTDXTools;

import java.util.ArrayList;

public class JieBusTDXPassDAO {
    /**
     * Defaults to the direct token path.
     */
    public static void getPassList(String city, JieBusStop stop, String passCategory, JieResponse response) {
        getPassList(city, stop, passCategory, response, false);
    }

    public static void getPassList(String city, JieBusStop stop, String passCategory, JieResponse response, boolean byHeroku) {
        getPassList(city, stop, passCategory, response, byHeroku, false);
    }

    /**
     * forceUpdateToken reaches JieTDXTools.getToken and is true only on the 401 retry.
     */
    private static void getPassList(String city, JieBusStop stop, String passCategory, JieResponse response, boolean byHeroku, boolean forceUpdateToken) {
        if (byHeroku) {
            // The query is *@ followed by the URL-encoded stop name, so the stop is looked up by
            // name rather than by id.
            String url = "https://transit-relay.example/TDX_BUS.php?city=" + city + "&query=*@" + JieStringTools.encodeURL(stop.name);
            JiePrint.print(url);
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        ArrayList<JieBusPass> passList = parsePassList(obj.toString());
                        // Category filtering runs after parsing and ordering, so it works on the
                        // already ordered list.
                        ArrayList<JieBusPass> checkedPassList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                        response.onSuccess(checkedPassList);
                    } catch (Exception e) {
                        getPassListFailure(e.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String msg, JiePassObject passObject) {
                    getPassListFailure(msg, response);
                }
            }, 5000);
        }
        else {
            JieTDXTools.getToken(new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    String token = obj.toString();

                    String url = "https://tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/" + city +
                            "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                            "&$filter=StopName%2FZh_tw%20eq%20%27" + JieStringTools.encodeURL(stop.name) +
                            "%27&$orderby=EstimateTime%20asc" +
                            "&$top=999999" +
                            "&$format=JSON";
                    JiePrint.print(url);

                    JieHttpClient.get(url, JieTDXTools.getHeadersMap(token), new JieResponse() {
                        @Override
                        public void onSuccess(Object obj, JiePassObject passObject) {
                            try {
                                ArrayList<JieBusPass> passList = parsePassList(obj.toString());
                                ArrayList<JieBusPass> checkedPassList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                                response.onSuccess(checkedPassList);
                            } catch (Exception e) {
                                getPassListFailure(e.getLocalizedMessage(), response);
                            }
                        }

                        @Override
                        public void onFailure(String msg, JiePassObject passObject) {
                            // 401 Unauthorized Token 錯誤，強制更新 token
                            if (msg.contains("401")) {
                                // A 401 triggers one rerun with a forced token unless
                                // JieTDXTools.alreadyUpdatedToken is already set, in which case it
                                // is reported as a failure.
                                if (!JieTDXTools.alreadyUpdatedToken) {
                                    getPassList(city, stop, passCategory, response, byHeroku, true);
                                }
                                else {
                                    getPassListFailure(msg, response);
                                }
                            }
                            else {
                                getPassListFailure(msg, response);
                            }
                        }
                    }, 5000);
                }

                @Override
                public void onFailure(String msg, JiePassObject passObject) {
                    getPassListFailure(msg, response);
                }
            }, forceUpdateToken);
        }
    }

    /**
     * Builds one JieBusPass per record and sets status in this order: EstimateTime through
     * getStatus when present, else the StopStatus text, then NextBusTime as HH:mm, then 末班已過 when
     * IsLastBus is true, each later check overriding the earlier ones.
     */
    private static ArrayList<JieBusPass> parsePassList(String result) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject jo = new JieJSONObject(result);
        ArrayList<JieJSONObject> joa = jo.getJSONArrayList();
        for (JieJSONObject obj : joa) {
            JieBusPass pass = new JieBusPass();

            // A null result from getRouteById skips the record entirely, so passes appear only for
            // routes that lookup knows.
            pass.route = JieBusRouteDAO.getRouteById(obj.getString("RouteID"));

            if (pass.route != null) {
                pass.stopDirection = obj.getInt("Direction");

                pass.stopSequence = obj.getInt("StopSequence");

                if (obj.contains("EstimateTime")) {
                    int etaInt = obj.getInt("EstimateTime");
                    pass.stopStatus = JieBusTDXTableDAO.getStatus(etaInt);
                }
                else {
                    // 無預估時間時依站牌狀態顯示
                    pass.stopStatus = "未發車";
                    if (obj.contains("StopStatus")) {
                        int stopStatus = obj.getInt("StopStatus");
                        // Values 1 to 4 map to not departed, traffic control no stop, last bus
                        // passed and not in service; other values keep the default.
                        if (stopStatus == 1) {
                            pass.stopStatus = "未發車";
                        } else if (stopStatus == 2) {
                            pass.stopStatus = "交管不停";
                        } else if (stopStatus == 3) {
                            pass.stopStatus = "末班已過";
                        } else if (stopStatus == 4) {
                            pass.stopStatus = "未營運";
                        }
                    }
                    if (obj.contains("NextBusTime")) {
                        // 下一班車時間
                        String nextBusTimeStr = obj.getString("NextBusTime");
                        // Parses the yyyy-MM-dd'T'HH:mm:ss text and keeps only hours and minutes,
                        // e.g. a value ending T06:30:00 shows 06:30.
                        pass.stopStatus = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(nextBusTimeStr, "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                    }
                    if (obj.contains("IsLastBus")) {
                        if (obj.getBoolean("IsLastBus")) {
                            pass.stopStatus = "末班已過";
                        }
                    }
                }

                passList.add(pass);
            }
        }

        // Final ordering comes from JieBusPassDAO.orderPassList rather than from the EstimateTime
        // order of the request.
        passList = JieBusPassDAO.orderPassList(passList);

        return passList;
    }

    /**
     * Callers see only the fixed text 無法取得路線資料 (cannot get route data); the detail goes to the
     * log.
     */
    private static void getPassListFailure(String msg, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + msg);
        response.onFailure("無法取得路線資料");
    }
}
