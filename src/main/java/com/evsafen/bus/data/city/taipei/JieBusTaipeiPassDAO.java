/*
 * Lists the routes that pass a given stop from the Taipei e-bus site, optionally followed by each
 * route's live status at that stop. getPassList fetches the stop page, pulls out its embedded
 * route JSON and filters it by category. When status is requested it then makes a second POST
 * whose result is written into the same pass objects, ordered, and delivered through the same
 * response. Errors whose message contains "500" are retried up to twice after a delay. A failed
 * route list falls back to the backup pass DAO, but a failed status request only reports
 * onFailure.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDelayCall;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaipeiPassDAO {
    /**
     * Each counter covers one request kind and is shared across all calls of that kind.
     */
    private static int getPassListRetryCount = 0;
    private static int getPassListStatusRetryCount = 0;


    public static void getPassList(final JieBusStop stop, final String passCategory, final boolean withPassStatus, final JieResponse response) {
        if (!JieBusTaipeiDAO.isBackupMode()) {
            String url = "https://ebus.gov.taipei/Stop/RoutesOfStop?stopid=" + stop.id;
            JiePrint.print(url);
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object data, JiePassObject _passObject) {
                    try {
                        ArrayList<JieBusPass> parsedArray = parsePassList(data.toString());
                        // The caller gets two onSuccess calls when withPassStatus is true: first
                        // the filtered list, then the same objects again after status is added and
                        // the list is ordered.
                        ArrayList<JieBusPass> filteredArray = JieBusPassDAO.getPassListByCategory(passCategory, parsedArray);
                        response.onSuccess(filteredArray);
                        getPassListRetryCount = 0;

                        if (withPassStatus) {
                            getPassListStatus(stop, filteredArray, response);
                        }
                    } catch (Exception ex) {
                        // A parse error, or an exception thrown by the response handler, goes to
                        // the backup source without retrying.
                        getPassListFailure(ex.getLocalizedMessage(), stop, passCategory, withPassStatus, response);
                    }
                }

                @Override
                public void onFailure(String errorMessage, JiePassObject _passObject) {
                    getPassListRetry(errorMessage, stop, passCategory, withPassStatus, response);
                }
            }, JieBusTaipeiDAO.timeOut);
        } else {
            JieBusTaipeiBackupPassDAO.getPassList(stop, passCategory, withPassStatus, response);
        }
    }
    /**
     * Builds one JieBusPass per route entry under "RoutesNumber", with the city fixed to "Taipei".
     */
    private static ArrayList<JieBusPass> parsePassList(String data) throws Exception {
        ArrayList<JieBusPass> array = new ArrayList<JieBusPass>();

        // The JSON is taken from the page's script, between the JSON.stringify( call and its
        // closing ");".
        String json = JieStringTools.substringAfterFromTo(data, "var myJsonString = JSON.stringify(", ");");
        JieJSONObject jsonObj = new JieJSONObject(json);
        ArrayList<JieJSONObject> jsonArray = jsonObj.getJSONArrayList("RoutesNumber");

        for (JieJSONObject obj : jsonArray) {
            JieBusPass pass = new JieBusPass();
            pass.route = new JieBusRoute();
            pass.route.city = "Taipei";
            pass.route.id = obj.getString("UniRouteId");
            // Entries whose route id is not exactly ten characters long are dropped.
            if (pass.route.id.length() == 10) {
                pass.route.name = obj.getString("Name");
                pass.route.departureStopName = obj.getString("BeginStop");
                pass.route.destinationStopName = obj.getString("LastStop");
                // The description joins both terminal stops, e.g. "A - B".
                pass.route.desc = pass.route.departureStopName + " - " + pass.route.destinationStopName;
                pass.stopDirection = obj.getInt("StopDirection");
                array.add(pass);
            }
        }

        return array;
    }
    private static void getPassListRetry(String errorMessage, final JieBusStop stop, final String passCategory, final boolean withPassStatus, final JieResponse response) {
        // Only a message containing "500" is retried, and only while fewer than two retries have
        // run; the retry re-enters getPassList, so backup mode is checked again.
        if (errorMessage.contains("500") && getPassListRetryCount < 2) {
            getPassListRetryCount++;
            JiePrint.print("錯誤500，嘗試重新連線..." + getPassListRetryCount);
            JieDelayCall.delay(1, new JieCallback() {
                @Override
                public void onComplete(Object _data, JiePassObject _passObject) {
                    JieBusTaipeiPassDAO.getPassList(stop, passCategory, withPassStatus, response);
                }
            });
        } else {
            getPassListRetryCount = 0;
            getPassListFailure(errorMessage, stop, passCategory, withPassStatus, response);
        }
    }
    private static void getPassListFailure(String errorMessage, final JieBusStop stop, final String passCategory, final boolean withPassStatus, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + errorMessage);

        JieBusTaipeiDAO.backupModeCount++;
        JiePrint.print("使用備用站 (backupModeCount = " + JieBusTaipeiDAO.backupModeCount + ")");
        JieBusTaipeiBackupPassDAO.getPassList(stop, passCategory, withPassStatus, response);
    }


    /**
     * The stop id goes in the URL, so the POST body is empty.
     */
    private static void getPassListStatus(final JieBusStop stop, final ArrayList<JieBusPass> passList, final JieResponse response) {
        String url = "https://ebus.gov.taipei/Stop/StopStatusOfStop?stopid=" + stop.id;
        JiePrint.print(url);

        HashMap<String, String> postDataMap = new HashMap<String, String>();

        JieBusTaipeiPostClient postClient = new JieBusTaipeiPostClient(url);
        postClient.start(postDataMap, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject _passObject) {

                try {
                    ArrayList<JieBusPass> dataArray = parsePassListStatus(passList, data.toString());
                    ArrayList<JieBusPass> orderedArray = JieBusPassDAO.orderPassList(dataArray);
                    response.onSuccess(orderedArray);
                    getPassListStatusRetryCount = 0;
                } catch (Exception ex) {
                    // Unlike the route list, a status failure does not switch to the backup
                    // source.
                    getPassListStatusFailure(ex.getLocalizedMessage(), response);
                }

            }

            @Override
            public void onFailure(String errorMessage, JiePassObject _passObject) {
                getPassListStatusRetry(errorMessage, stop, passList, response);
            }
        });
    }
    private static ArrayList<JieBusPass> parsePassListStatus(ArrayList<JieBusPass> passList, String data) throws Exception {
        // Same unwrapping as for favourites: backslashes removed and the quoted array unquoted
        // before parsing.
        String json = data.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
        JieJSONObject statusJSONObject = new JieJSONObject(json);
        ArrayList<JieJSONObject> statusList = statusJSONObject.getJSONArrayList();
        for (int i = 0; i < passList.size(); i++) {
            JieBusPass pass = passList.get(i);
            pass = updatePassStopStatus(pass, statusList);
            passList.set(i, pass);
        }
        return passList;
    }
    /**
     * Takes the first entry for the pass's route whose direction is -1 or equals the pass's
     * stopDirection; -1 matches either direction.
     */
    private static JieBusPass updatePassStopStatus(JieBusPass pass, ArrayList<JieJSONObject> statusList) throws Exception {
        for (JieJSONObject json : statusList) {
            if (json.getString("UniRouteId").equals(pass.route.id)) {
                int direction = json.getInt("RouteDirect");
                if (direction == -1) {
                    pass.stopStatus = JieBusTaipeiTableDAO.getStatus(json.getInt("ETA"));
                    break;
                } else if (direction == pass.stopDirection) {
                    pass.stopStatus = JieBusTaipeiTableDAO.getStatus(json.getInt("ETA"));
                    break;
                }
            }
        }
        // No matching entry leaves the loading text "載入中", which is shown as "尚未發車" (not yet
        // departed).
        if (pass.stopStatus.equals("載入中")) {
            pass.stopStatus = "尚未發車";
        }
        return pass;
    }
    private static void getPassListStatusRetry(String errorMessage, final JieBusStop stop, final ArrayList<JieBusPass> passList, final JieResponse response) {
        // Retries call getPassListStatus directly, reusing the already parsed pass list.
        if (errorMessage.contains("500") && getPassListStatusRetryCount < 2) {
            getPassListStatusRetryCount++;
            JiePrint.print("錯誤500，嘗試重新連線..." + getPassListStatusRetryCount);
            JieDelayCall.delay(1, new JieCallback() {
                @Override
                public void onComplete(Object _data, JiePassObject _passObject) {
                    JieBusTaipeiPassDAO.getPassListStatus(stop, passList, response);
                }
            });
        } else {
            getPassListStatusRetryCount = 0;
            getPassListStatusFailure(errorMessage, response);
        }
    }
    private static void getPassListStatusFailure(String errorMessage, JieResponse response) {
        JiePrint.print("無法取得路線動態：" + errorMessage);
        // The caller gets a fixed message; the underlying error is only printed.
        response.onFailure("無法取得路線動態");
    }
}
