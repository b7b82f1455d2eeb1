/*
 * Finds Kaohsiung bus stops around a location by posting a near-stations GraphQL query with a
 * fixed radius of 1000. Each returned node becomes a JieBusStop with a distance from the user.
 * When the request or the parse fails, the code falls back to JieBusKaohsiungBackupStopDAO outside
 * Taiwan and reports the error to the caller inside Taiwan.
 */
package com.evsafen.bus.data.city.kaohsiung;

import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIpTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusKaohsiungStopDAO {

    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        String targetUrl = "https://ibus.tbkc.gov.tw/ibus/graphql";
        JiePrint.print(targetUrl + " loaction = " + location.lat + "," + location.lng);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");

        // Latitude and longitude are spliced in as raw numbers, so their string form must be a
        // valid JSON number. The radius is fixed here and not taken from the caller.
        String content = "" +
                "{" +
                "\"operationName\":\"QUERY_NEAR_STATIONS\"," +
                "\"variables\":{" +
                "\"lang\":\"zh\"," +
                "\"location\":{" +
                "\"lat\":" + location.lat + "," +
                "\"lon\":" + location.lng + "," +
                "\"radius\":1000" +
                "}" +
                "}," +
                "\"query\":\"query QUERY_NEAR_STATIONS($location: NearStationInput!, $lang: String!) {\\n  nearStations(location: $location, lang: $lang) {\\n    ...nearStationsFragment\\n    __typename\\n  }\\n}\\n\\nfragment nearStationsFragment on NearStationConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      lat\\n      lon\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"" +
                "}";

        JieHttpClient.postJson(targetUrl, headers, content, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                // The raw reply is logged before parsing, so a parse error can be compared with
                // it.
                JiePrint.print(value);
                try {
                    ArrayList<JieBusStop> stopList = parseNearStopList(value.toString());
                    response.onSuccess(stopList);
                } catch (Exception e) {
                    getNearStopListFailure(e.getLocalizedMessage(), location, response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getNearStopListFailure(reason, location, response);
            }
        }, JieBusKaohsiungDAO.timeOut);
    }

    /**
     * Stop order follows the service's edges; nothing is sorted here. The distance comes from
     * JieLocationTools.getDistanceFromUser, measured from the user's position rather than from the
     * queried location, which may differ.
     */
    private static ArrayList<JieBusStop> parseNearStopList(String valueJSON) throws Exception {
        ArrayList<JieBusStop> stopList = new ArrayList<>();

        JieJSONObject valueObject = new JieJSONObject(valueJSON);
        JieJSONObject dataObject = valueObject.getObject("data");
        JieJSONObject nearStationsObject = dataObject.getObject("nearStations");
        ArrayList<JieJSONObject> edgesArray = nearStationsObject.getJSONArrayList("edges");
        for (JieJSONObject edgeObject: edgesArray) {
            JieJSONObject nodeObject = edgeObject.getObject("node");
            JieBusStop stop = new JieBusStop();
            stop.city = "Kaohsiung";
            stop.id = nodeObject.getString("id");
            stop.name = nodeObject.getString("name");
            stop.lat = nodeObject.getDouble("lat");
            stop.lng = nodeObject.getDouble("lon");
            stop.distance = JieLocationTools.getDistanceFromUser(stop.lat, stop.lng);
            stopList.add(stop);
        }

        return stopList;
    }

    /**
     * Unlike the pass and route failures, no separate backup notice is logged before switching
     * sources.
     */
    private static void getNearStopListFailure(String reason, JieLocation location, JieResponse response) {
        JiePrint.print("無法取得站牌資料：" + reason);
        if (JieIpTools.countryCode.equals(JieIpTools.COUNTRY_CODE_TAIWAN)) {
            response.onFailure("無法取得站牌資料");
        } else {
            JieBusKaohsiungBackupStopDAO.getNearStopList(location, response);
        }
    }
}
