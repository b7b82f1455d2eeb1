/*
 * Stand-in for Kinmen's bus-information server (http://163.29.110.218, reached only through the redirect):
 * /xmlbus3/getestimatetime.json?routeids=<id>,<id>,... answers, for each requested route, every stop of both
 * directions with its estimate computed from the current time and a headway. Its routes and stops are the app's own
 * bundled src/main/assets/KinmenCounty/BusRouteKinmenCounty.json, so ids and names are the app's.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class JieStubKinmen {

    private static final int HEADWAY_MINUTES = 20;

    public static void register() {
        JieStubServer.register("163.29.110.218", request -> {
            if (!request.path.equals("/xmlbus3/getestimatetime.json")) {
                throw new JieStubServer.Status(404);
            }
            String text = new String(Files.readAllBytes(Paths.get("src/main/assets/KinmenCounty/BusRouteKinmenCounty.json")), StandardCharsets.UTF_8);
            JsonArray routes = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("new");
            JsonObject answer = new JsonObject();
            for (String id : request.query.get("routeids").split(",")) {
                JsonArray estimates = new JsonArray();
                for (JsonElement element : routes) {
                    JsonObject route = element.getAsJsonObject();
                    if (route.get("routeId").getAsString().equals(id)) {
                        addStops(estimates, route.getAsJsonArray("goStops"), "1");
                        addStops(estimates, route.getAsJsonArray("backStop"), "2");
                    }
                }
                answer.add(id, estimates);
            }
            return answer.toString();
        });
    }

    /**
     * GoBack 1 is the go direction, 2 the way back. A bus leaves the first stop every HEADWAY_MINUTES: a stop whose
     * next bus is on its way gets Value in minutes and the bus's plate; otherwise Value 未發車 and comeTime HH:mm.
     */
    private static void addStops(JsonArray estimates, JsonArray stops, String goBack) {
        for (int i = 0; i < stops.size(); i++) {
            JsonObject stop = stops.get(i).getAsJsonObject();
            int seconds = JieStubServer.secondsToArrival(i, HEADWAY_MINUTES);
            ZonedDateTime arrival = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).plusSeconds(seconds);
            boolean onItsWay = seconds <= i * 120;
            JsonObject estimate = new JsonObject();
            estimate.addProperty("GoBack", goBack);
            estimate.add("SID", stop.get("stopId"));
            estimate.add("StopName", stop.get("name"));
            estimate.addProperty("seqNo", String.valueOf(i + 1));
            estimate.addProperty("Value", onItsWay ? String.valueOf(seconds / 60) : "未發車");
            estimate.addProperty("comeTime", onItsWay ? "" : arrival.format(DateTimeFormatter.ofPattern("HH:mm")));
            estimate.addProperty("comeCarid", onItsWay ? String.format("KAA-%03d", (arrival.toEpochSecond() - i * 120L) / (HEADWAY_MINUTES * 60L) % 1000) : "");
            estimates.add(estimate);
        }
    }
}
