/*
 * Stand-in for the eBUS server of 公路客運, www.taiwanbus.tw/eBUSPage/Query/ws, which the InterCity and E-Bus DAOs
 * (data/city/interCity) call: getData.ashx type=41 (the routes serving two counties, key "<from>_,0_,<to>_,0"; the
 * same code twice lists one county's routes), type=1 (routes whose number or name holds the key) and getRData.ashx
 * type=4 (one direction's stops, key "<rno><1 go|2 back>", each with its arrival status from the headway), all from
 * stubs/data/taiwanbus.json.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class JieStubTaiwanBus {

    public static void register() {
        JieStubServer.register("www.taiwanbus.tw", JieStubTaiwanBus::answer);
    }

    private static String answer(JieStubServer.Request request) throws Exception {
        JsonArray routes = JieStubServer.data("taiwanbus").getAsJsonArray("routes");
        String key = request.query.getOrDefault("key", "");
        JsonArray answer = new JsonArray();
        if (request.path.equals("/eBUSPage/Query/ws/getData.ashx")) {
            String[] cities = key.split("_,");
            for (JsonElement element : routes) {
                JsonObject route = element.getAsJsonObject();
                JsonArray served = route.getAsJsonArray("cities");
                boolean match;
                if (request.query.get("type").equals("1")) {
                    match = route.get("srno").getAsString().contains(key) || route.get("name").getAsString().contains(key);
                }
                else {
                    match = served.contains(new JsonPrimitive(cities[0])) && served.contains(new JsonPrimitive(cities[2]));
                }
                if (match) {
                    JsonObject item = new JsonObject();
                    for (String name : new String[]{"rno", "srno", "name", "attrname"}) {
                        item.add(name, route.get(name));
                    }
                    answer.add(item);
                }
            }
            return answer.toString();
        }
        else if (!request.path.equals("/eBUSPage/Query/ws/getRData.ashx")) {
            throw new JieStubServer.Status(404);
        }
        String rno = key.substring(0, key.length() - 1);
        for (JsonElement element : routes) {
            JsonObject route = element.getAsJsonObject();
            if (route.get("rno").getAsString().equals(rno)) {
                int headway = route.get("headway").getAsInt();
                JsonArray stops = route.getAsJsonArray(key.endsWith("1") ? "go" : "back");
                for (int i = 0; i < stops.size(); i++) {
                    JsonArray stop = stops.get(i).getAsJsonArray();
                    answer.add(stop(stop, i, headway));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("data", answer);
        return data.toString();
    }

    /** A stop {sid, na, lat, lon, ptime, car}: 進站中, 將進站, N分 or the arrival's HH:mm, and the plate of a bus near it. */
    private static JsonObject stop(JsonArray stop, int index, int headway) {
        int seconds = JieStubServer.secondsToArrival(index, headway);
        ZonedDateTime arrival = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).plusSeconds(seconds);
        JsonObject item = new JsonObject();
        item.add("sid", stop.get(0));
        item.add("na", stop.get(1));
        item.addProperty("lat", stop.get(2).getAsString());
        item.addProperty("lon", stop.get(3).getAsString());
        if (seconds < 60) {
            item.addProperty("ptime", "進站中");
        }
        else if (seconds < 180) {
            item.addProperty("ptime", "將進站");
        }
        else if (seconds < 3600) {
            item.addProperty("ptime", seconds / 60 + "分");
        }
        else {
            item.addProperty("ptime", arrival.format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        long trip = (arrival.toEpochSecond() - index * 120L) / (headway * 60L);
        item.addProperty("car", seconds < 180 ? String.format("KKA-%04d", trip % 10000) : "");
        return item;
    }
}
