/*
 * Finds bus stops near a location by posting a hand-built GraphQL request to the Taoyuan city bus
 * service and turning the reply's edges into JieBusStop objects. getNearStopList sends the request
 * and parseNearStopList converts the reply. When the request fails or the reply cannot be parsed,
 * the same location and response are handed to JieBusTaoyuanBackupStopDAO.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaoyuanStopDAO {
    
    /**
     * The answer arrives asynchronously: the caller gets either the parsed list through onSuccess
     * or whatever the backup DAO reports, and this method never calls response.onFailure itself.
     */
    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        JiePrint.print("https://ebus.tycg.gov.tw/ebus/graphql" + " loaction = "
                + location.lat + "," + location.lng);
        
        final HashMap<String, String> header = new HashMap<>();
        header.put("content-type", "application/json");
        
        // The body is built by concatenation, so lat and lng go in as Java's default double text.
        // The radius is fixed at 1000, and the service's lon field is fed from location.lng.
        String payload = "{"
                + "\"operationName\":\"QUERY_NEAR_STATIONS\","
                + "\"variables\":{"
                    + "\"lang\":\"zh\","
                    + "\"location\":{"
                        + "\"lat\":" + location.lat + ","
                        + "\"lon\":" + location.lng + ","
                        + "\"radius\":1000"
                    + "}"
                + "},"
                + "\"query\":\"query QUERY_NEAR_STATIONS($location: NearStationInput!, $lang: String!) {\\n  nearStations(location: $location, lang: $lang) {\\n    ...nearStationsFragment\\n    __typename\\n  }\\n}\\n\\nfragment nearStationsFragment on NearStationConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      lat\\n      lon\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\""
            + "}";
        
        JieHttpClient.postJson("https://ebus.tycg.gov.tw/ebus/graphql", header, payload, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                // Any exception in this try lands in the catch and starts the backup lookup,
                // including one thrown by the caller's own onSuccess.
                try {
                    ArrayList<JieBusStop> stopList = parseNearStopList(object.toString());
                    
                    response.onSuccess(stopList);
                } catch (Exception e) {
                    // JSON 格式有異常
                    getNearStopListFailure(e.getLocalizedMessage(), location, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getNearStopListFailure(message, location, response);
            }
        }, 3000);
    }
    
    /**
     * Builds one stop per node under data.nearStations.edges, in reply order. An empty edges array
     * gives an empty list, and errors from reading the expected keys propagate to the caller's
     * catch.
     */
    private static ArrayList<JieBusStop> parseNearStopList(String text) throws Exception {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        
        JieJSONObject json = new JieJSONObject(text);
        
        JieJSONObject data = json.getObject("data");        
        JieJSONObject nearStations = data.getObject("nearStations");        
        ArrayList<JieJSONObject> edges = nearStations.getJSONArrayList("edges");
        for (int i = 0; i < edges.size(); i++) {
            JieJSONObject edge = edges.get(i);
                    
            JieJSONObject node = edge.getObject("node");
            
            JieBusStop stop = new JieBusStop();
            stop.city = "Taoyuan";
            stop.id = node.getString("id");
            stop.name = node.getString("name");
            stop.lat = node.getDouble("lat");
            stop.lng = node.getDouble("lon");
            // Distance is computed from the stop's own coordinates by JieLocationTools, not read
            // from the reply.
            stop.distance = JieLocationTools.getDistanceFromUser(stop.lat, stop.lng);
            stopList.add(stop);
        }
        
        return stopList;
    }
    
    // 以下為 Private Function
    
    private static void getNearStopListFailure(String message, JieLocation location, JieResponse response) {
        JiePrint.print("無法取得站牌資料：" + message);
        
        JiePrint.print("無法查詢附近站牌，使用備用站。");
        JieBusTaoyuanBackupStopDAO.getNearStopList(location, response);
    }
    
}
