/*
 * Stand-in for Keelung's bus-information server ebus.klcba.gov.tw (/IMP/jsp/rwd_api/): the route list, a route's
 * stops, their arrival statuses and the routes passing a stop name, computed from stubs/data/keelung.json and the
 * current time. Its stop ids are those of the app's src/main/assets/Keelung/BusStopKeelung.json (near stops).
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JieStubKeelung {

    public static void register() {
        JieStubServer.register("ebus.klcba.gov.tw", request -> {
            JsonArray routes = JieStubServer.data("keelung").getAsJsonArray("routes");
            JsonArray answer = new JsonArray();
            String api = request.path.substring(request.path.lastIndexOf('/') + 1);
            if (api.equals("ajax_ParamInfo.jsp")) {
                for (JsonElement element : routes) {
                    JsonObject route = element.getAsJsonObject().deepCopy();
                    route.remove("headway");
                    route.remove("car");
                    route.remove("stops");
                    answer.add(route);
                }
                return answer.toString();
            }
            for (JsonElement element : routes) {
                JsonObject route = element.getAsJsonObject();
                JsonArray stops = route.getAsJsonArray("stops");
                for (int i = 0; i < stops.size(); i++) {
                    JsonObject stop = stops.get(i).getAsJsonObject().deepCopy();
                    int seconds = JieStubServer.secondsToArrival(i, route.get("headway").getAsInt());
                    if (api.equals("ajax_routeFromStopId.jsp")) {
                        if (stop.get("name").getAsString().equals(request.query.get("stopName"))) {
                            JsonObject pass = new JsonObject();
                            pass.add("StopId", stop.get("id"));
                            pass.add("PathId", route.get("id"));
                            pass.addProperty("Time", status(seconds));
                            answer.add(pass);
                        }
                    }
                    else if (route.get("id").getAsString().equals(request.query.get("id"))) {
                        stop.addProperty("stopSeq", i + 1);
                        if (api.equals("ajax_routeinfo_pathattr.jsp")) {
                            stop.addProperty("stopInfo", status(seconds));
                            stop.addProperty("carNo", seconds < 180 ? route.get("car").getAsString() : "");
                        }
                        answer.add(stop);
                    }
                }
            }
            if (api.equals("ajax_routeFromStopId.jsp")) {
                JsonObject data = new JsonObject();
                data.add("pathInfo", answer);
                answer = new JsonArray();
                answer.add(data);
            }
            JsonObject body = new JsonObject();
            body.add("data", answer);
            return body.toString();
        });
    }

    private static String status(int seconds) {
        return seconds < 60 ? "進站中" : seconds < 180 ? "將到站" : seconds / 60 + "分";
    }
}
