/*
 * Stand-in for Tainan's bus-information server 2384.tainan.gov.tw (/NewTNBusAPI_V2/API/): the route list, a route's
 * stops both ways with their minutes to arrival, and the routes crossing a stop name, computed from
 * stubs/data/tainan.json and the current time. Its ids are those of the app's src/main/assets/Tainan files, which the
 * app's TDX fallback and JieStubTdx read.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JieStubTainan {

    public static void register() {
        JieStubServer.register("2384.tainan.gov.tw", request -> {
            JsonArray routes = JieStubServer.data("tainan").getAsJsonArray("routes");
            JsonArray answer = new JsonArray();
            String api = request.path.substring(request.path.lastIndexOf('/') + 1);
            for (JsonElement element : routes) {
                JsonObject route = element.getAsJsonObject();
                if (api.equals("PathListV2.ashx")) {
                    JsonObject item = route.deepCopy();
                    item.remove("headway");
                    item.remove("car");
                    item.remove("stops");
                    answer.add(item);
                    continue;
                }
                for (int goBack = 0; goBack < 2; goBack++) {
                    JsonArray stops = route.getAsJsonArray("stops").get(goBack).getAsJsonArray();
                    for (int i = 0; i < stops.size(); i++) {
                        JsonObject stop = stops.get(i).getAsJsonObject();
                        int seconds = JieStubServer.secondsToArrival(i, route.get("headway").getAsInt());
                        JsonObject item = new JsonObject();
                        if (api.equals("CrossRoutesV2.ashx") && stop.get("name").getAsString().equals(request.query.get("stopnamecht"))) {
                            item.add("RouteID", route.get("id"));
                            item.addProperty("GoBack", goBack);
                            item.add("StopName", stop.get("name"));
                            item.addProperty("TimeId", String.valueOf(seconds / 60));
                            answer.add(item);
                        }
                        else if (api.equals("GoAndBackWithTimeV2.ashx") && route.get("id").getAsString().equals(request.query.get("id"))) {
                            item.addProperty("GoBack", goBack);
                            item.add("LocationId", stop.get("id"));
                            item.add("StopName", stop.get("name"));
                            item.add("Lat", stop.get("lat"));
                            item.add("Lon", stop.get("lon"));
                            item.addProperty("TimeId", String.valueOf(seconds / 60));
                            item.addProperty("CarId", seconds < 240 ? route.get("car").getAsString() : "");
                            answer.add(item);
                        }
                    }
                }
            }
            if (api.equals("CrossRoutesV2.ashx")) {
                JsonObject stop = new JsonObject();
                stop.add("info", answer);
                answer = new JsonArray();
                answer.add(stop);
            }
            return answer.toString();
        });
    }
}
