/*
 * Stand-in for TDX (tdx.transportdata.tw): its sign-in (the OAuth token endpoint hands any client a fresh token and
 * remembers it) and the bus EstimatedTimeOfArrival of City/<City> and InterCity, which refuses with 401 a token it
 * did not issue, applies the $filter it is sent and computes each stop's estimate from the current time and a
 * headway. Its stops are the app's own bundled StopOfRoute files: src/main/assets/<City>/BusStop<City>.json.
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JieStubTdx {

    private static final int HEADWAY_MINUTES = 15;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void register() {
        JieStubServer.register("tdx.transportdata.tw", JieStubTdx::answer);
    }

    /** Forgets every issued token, so the next data request with the app's cached token is refused with 401. */
    public static void forgetTokens() {
        tokens.clear();
    }

    private static String answer(JieStubServer.Request request) throws Exception {
        if (request.path.equals("/auth/realms/TDXConnect/protocol/openid-connect/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return "{\"access_token\":\"" + token + "\",\"expires_in\":86400,\"token_type\":\"Bearer\"}";
        }
        String prefix = "/api/basic/v2/Bus/EstimatedTimeOfArrival/";
        if (!request.path.startsWith(prefix)) {
            throw new JieStubServer.Status(404);
        }
        if (!tokens.contains(request.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""))) {
            throw new JieStubServer.Status(401);
        }
        String city = request.path.substring(prefix.length()).replaceFirst("^City/", "");
        String text = new String(Files.readAllBytes(Paths.get("src/main/assets", city, "BusStop" + city + ".json")), StandardCharsets.UTF_8);
        String filter = request.query.get("$filter");
        JsonArray answer = new JsonArray();
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject route = element.getAsJsonObject();
            JsonArray stops = route.getAsJsonArray("Stops");
            for (int i = 0; i < stops.size(); i++) {
                JsonObject stop = stops.get(i).getAsJsonObject();
                JsonObject eta = new JsonObject();
                eta.add("RouteID", route.get("RouteID"));
                eta.add("SubRouteID", route.get("SubRouteID"));
                eta.add("StopID", stop.get("StopID"));
                eta.add("StopName", stop.get("StopName"));
                eta.add("Direction", route.get("Direction"));
                eta.add("StopSequence", stop.get("StopSequence"));
                if (matches(filter, eta)) {
                    estimate(eta, i);
                    answer.add(eta);
                }
            }
        }
        return answer.toString();
    }

    /** The OData filters the app sends: terms "Field eq value" joined by and, clauses joined by or. */
    private static boolean matches(String filter, JsonObject eta) {
        for (String clause : filter.trim().split(" or ")) {
            boolean all = true;
            for (String term : clause.split(" and ")) {
                String[] parts = term.split(" eq ", 2);
                JsonElement value = parts[0].equals("StopName/Zh_tw") ? eta.getAsJsonObject("StopName").get("Zh_tw") : eta.get(parts[0]);
                all &= value.getAsString().equals(parts[1].replaceAll("^'|'$", ""));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * A bus leaves the first stop every HEADWAY_MINUTES: a stop whose next bus is on its way gets EstimateTime (seconds)
     * and the bus's plate; one whose next bus has not left yet gets StopStatus 1 (未發車) and NextBusTime.
     */
    private static void estimate(JsonObject eta, int stopIndex) {
        int seconds = JieStubServer.secondsToArrival(stopIndex, HEADWAY_MINUTES);
        ZonedDateTime arrival = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).plusSeconds(seconds);
        if (seconds <= stopIndex * 120) {
            long departure = arrival.toEpochSecond() - stopIndex * 120L;
            eta.addProperty("PlateNumb", String.format("EAL-%04d", departure / (HEADWAY_MINUTES * 60L) % 10000));
            eta.addProperty("EstimateTime", seconds);
        }
        else {
            eta.addProperty("StopStatus", 1);
            eta.addProperty("NextBusTime", arrival.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
        }
    }
}
