/*
 * Stand-in for Taoyuan's bus-information server ebus.tycg.gov.tw: POST /ebus/graphql, operations told apart by
 * operationName, answered from stubs/data/taoyuan.json (route list, near stations, a route's stations, estimate
 * times, a station's routes and their estimates). Kaohsiung's ibus (JieStubKaohsiung) has the same operations and
 * Taichung's citybus (JieStubTaichung) the same shapes, so both answer through the helpers here.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Comparator;

public class JieStubTaoyuan {

    public static void register() {
        JieStubServer.register("ebus.tycg.gov.tw", request -> graphql(JieStubServer.data("taoyuan"), request.body));
    }

    /** Answers one ebus/ibus GraphQL request (Taoyuan, Kaohsiung) from a city's data set. */
    static String graphql(JsonObject data, String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject variables = request.getAsJsonObject("variables");
        // The query text is only searched for busId, which decides whether estimates carry a
        // busId. The rest of the selection set is ignored and each operation returns a fixed
        // shape, whereas a GraphQL server returns only the fields a query selects.
        boolean busId = request.get("query").getAsString().contains("busId");
        JsonObject answer = new JsonObject();
        switch (request.get("operationName").getAsString()) {
            case "QUERY_ROUTES":
            case "QUERY_SIDE_ROUTES":
                JsonArray routes = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("routes")) {
                    JsonObject node = node(element.getAsJsonObject());
                    node.add("description", element.getAsJsonObject().get("description"));
                    node.addProperty("opType", 0);
                    routes.add(node);
                }
                answer.add("routes", edges(routes));
                break;
            case "QUERY_NEAR_STATIONS":
                JsonObject location = variables.getAsJsonObject("location");
                double lat = location.get("lat").getAsDouble(), lon = location.get("lon").getAsDouble();
                JsonArray near = new JsonArray();
                data.getAsJsonObject("stations").keySet().stream()
                        .map(id -> station(data, id))
                        .filter(s -> distance(s, lat, lon) <= location.get("radius").getAsDouble())
                        .sorted(Comparator.comparingDouble(s -> distance(s, lat, lon)))
                        .forEach(near::add);
                answer.add("nearStations", edges(near));
                break;
            case "QUERY_ROUTE_FOR_MAP_CONTENT":
                answer.add("route", object("stations", stations(data, route(data, variables.get("routeId").getAsString()))));
                break;
            case "QUERY_ESTIMATE_TIMES":
                answer.add("route", object("estimateTimes", estimates(route(data, variables.get("routeId").getAsString()), busId)));
                break;
            case "QUERY_STATION":
                String id = variables.get("stationId").getAsString();
                JsonArray passing = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("routes")) {
                    JsonObject route = element.getAsJsonObject();
                    for (int goBack = 1; goBack <= 2; goBack++) {
                        if (stops(route, goBack).contains(new JsonPrimitive(id))) {
                            JsonObject edge = object("node", node(route));
                            edge.addProperty("goBack", goBack);
                            passing.add(edge);
                        }
                    }
                }
                JsonObject station = station(data, id);
                station.add("routes", object("edges", passing));
                answer.add("station", station);
                break;
            case "QUERY_PASSED_ROUTES_ESTIMATE_TIMES":
                JsonArray estimates = new JsonArray();
                for (JsonElement element : variables.getAsJsonArray("targets")) {
                    JsonObject target = element.getAsJsonObject();
                    estimates.add(estimate(route(data, target.get("xno").getAsString()), target.get("goBack").getAsInt(),
                            target.get("stationId").getAsString(), busId));
                }
                answer.add("stationEstimates", edges(estimates));
                break;
        }
        // An operationName not listed here yields an empty data object with no error, whereas a
        // GraphQL server runs whatever operation the document defines under that name.
        return object("data", answer).toString();
    }

    /** A route's stations as edges {goBack (1 go, 2 back), orderNo, node}. */
    static JsonObject stations(JsonObject data, JsonObject route) {
        JsonArray edges = new JsonArray();
        for (int goBack = 1; goBack <= 2; goBack++) {
            JsonArray ids = stops(route, goBack);
            for (int i = 0; i < ids.size(); i++) {
                JsonObject edge = object("node", station(data, ids.get(i).getAsString()));
                edge.addProperty("goBack", goBack);
                edge.addProperty("orderNo", i + 1);
                edges.add(edge);
            }
        }
        return object("edges", edges);
    }

    /** The estimates of every station of a route, both directions. */
    static JsonObject estimates(JsonObject route, boolean busId) {
        JsonArray nodes = new JsonArray();
        for (int goBack = 1; goBack <= 2; goBack++) {
            for (JsonElement id : stops(route, goBack)) {
                nodes.add(estimate(route, goBack, id.getAsString(), busId));
            }
        }
        return edges(nodes);
    }

    /** The next bus of the route at a station: its minutes from the headway and the station's place on the route. */
    static JsonObject estimate(JsonObject route, int goBack, String id, boolean busId) {
        int index = stops(route, goBack).asList().indexOf(new JsonPrimitive(id));
        int headway = route.get("headway").getAsInt();
        int seconds = JieStubServer.secondsToArrival(index, headway);
        JsonObject eta = new JsonObject();
        eta.addProperty("etaTime", seconds / 60);
        if (busId) {
            long trip = (System.currentTimeMillis() / 1000 + seconds - index * 120L) / (headway * 60L);
            eta.addProperty("busId", String.format("KKA-%04d", (trip * 2 + goBack) % 10000));
        }
        JsonArray etas = new JsonArray();
        etas.add(eta);
        JsonObject node = new JsonObject();
        node.addProperty("id", id);
        node.addProperty("goBack", goBack);
        node.addProperty("comeTime", "");
        node.addProperty("isSuspended", false);
        node.addProperty("isOperationDay", true);
        node.add("etas", etas);
        return node;
    }

    static JsonObject route(JsonObject data, String id) {
        for (JsonElement route : data.getAsJsonArray("routes")) {
            if (route.getAsJsonObject().get("id").getAsString().equals(id)) {
                return route.getAsJsonObject();
            }
        }
        return null;
    }

    /** A route as a GraphQL node {id, name}. */
    static JsonObject node(JsonObject route) {
        JsonObject node = new JsonObject();
        node.add("id", route.get("id"));
        node.add("name", route.get("name"));
        return node;
    }

    static JsonArray stops(JsonObject route, int goBack) {
        return route.getAsJsonArray(goBack == 1 ? "go" : "back");
    }

    /** A station as a GraphQL node {id, name, lat, lon}. */
    static JsonObject station(JsonObject data, String id) {
        JsonObject station = data.getAsJsonObject("stations").getAsJsonObject(id).deepCopy();
        station.addProperty("id", id);
        return station;
    }

    static double distance(JsonObject station, double lat, double lon) {
        return JieStubServer.distance(lat, lon, station.get("lat").getAsDouble(), station.get("lon").getAsDouble());
    }

    static JsonObject edges(JsonArray nodes) {
        JsonArray edges = new JsonArray();
        nodes.forEach(node -> edges.add(object("node", node)));
        return object("edges", edges);
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }
}
