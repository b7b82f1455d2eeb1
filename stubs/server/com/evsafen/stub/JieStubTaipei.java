/*
 * Stand-in for Taipei's bus-information servers, computed from stubs/data/taipei.json:
 * ebus.gov.taipei (the primary: route query, stops by coordinates, stops and statuses of a route, routes and
 * statuses of a stop, favourite statuses) and pda5284.gov.taipei/MQS (the backup: route list, route page and its
 * statuses, stop page and its statuses). The backup site numbers its stops per route stop:
 * sid = 38000 + 100 * route index + 50 * direction + stop index.
 */
package com.evsafen.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JieStubTaipei {

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static void register() {
        JieStubServer.register("ebus.gov.taipei", JieStubTaipei::ebus);
        JieStubServer.register("pda5284.gov.taipei", JieStubTaipei::pda);
    }

    private static String ebus(JieStubServer.Request request) throws Exception {
        JsonObject data = JieStubServer.data("taipei");
        JsonArray routes = data.getAsJsonArray("routes");
        Map<String, String> form = request.form();
        String html = "";
        JsonArray list = new JsonArray();
        switch (request.path) {
            case "/Query/QBusRoute":
                for (JsonElement e : routes) {
                    JsonObject route = e.getAsJsonObject();
                    if (text(route, "name").contains(form.get("QueryModel.QueryString"))) {
                        html += "<li><a href=/Route/StopsOfRoute?routeid=" + text(route, "id") + " class=\"auto-list-link\"><p class=\"auto-list-findroute-bus\">"
                                + text(route, "name") + "</p><p class=\"auto-list-findroute-place\">" + terminal(data, route, 0) + " - " + terminal(data, route, 1) + "</p></a></li>";
                    }
                }
                return "<ul>" + html + "</ul>";
            case "/Route/StopsOfRoute": {
                JsonObject route = route(data, "id", request.query.get("routeid"));
                JsonObject table = obj("BeginStop", terminal(data, route, 0), "LastStop", terminal(data, route, 1), "RouteMapUrl", "../MapOverview?nid=" + text(route, "id"));
                for (int d = 0; d < 2; d++) {
                    JsonArray stops = new JsonArray();
                    for (JsonElement id : stopIds(route, d)) {
                        JsonObject stop = stop(data, id.getAsString());
                        stops.add(obj("UniStopId", text(stop, "id"), "Name", text(stop, "name"), "Latitude", stop.get("lat"), "Longitude", stop.get("lng")));
                    }
                    table.add(d == 0 ? "GoDirStops" : "BackDirStops", stops);
                }
                return "<script>var routeJsonString = JSON.stringify(" + gson.toJson(table) + ");var objArr = [];</script>";
            }
            case "/Route/StopStatusOfRoute": {
                JsonObject route = route(data, "id", request.query.get("routeid"));
                for (int d = 0; d < 2; d++) {
                    JsonArray ids = stopIds(route, d);
                    for (int i = 0; i < ids.size(); i++) {
                        int eta = eta(route, i);
                        JsonObject item = obj("UniStationId", ids.get(i).getAsString(), "ETA", eta);
                        if (eta < 120) {
                            JsonArray vehicles = new JsonArray();
                            vehicles.add(obj("BusLicence", text(route, "plate")));
                            item.add("Vehicles", vehicles);
                        }
                        list.add(item);
                    }
                }
                return gson.toJson(list);
            }
            case "/Stop/RoutesOfStop":
                for (int[] pass : passes(data, text(stop(data, request.query.get("stopid")), "name"))) {
                    JsonObject route = routes.get(pass[0]).getAsJsonObject();
                    list.add(obj("UniRouteId", text(route, "id"), "Name", text(route, "name"), "BeginStop", terminal(data, route, 0),
                            "LastStop", terminal(data, route, 1), "StopDirection", pass[1]));
                }
                return "<script>var myJsonString = JSON.stringify(" + gson.toJson(obj("RoutesNumber", list)) + ");</script>";
            case "/Stop/StopStatusOfStop":
                for (int[] pass : passes(data, text(stop(data, request.query.get("stopid")), "name"))) {
                    JsonObject route = routes.get(pass[0]).getAsJsonObject();
                    list.add(obj("UniRouteId", text(route, "id"), "RouteDirect", pass[1], "ETA", eta(route, pass[2])));
                }
                return gson.toJson(list);
            case "/Stop/StatusOfRutStp":
                for (JsonElement e : JsonParser.parseString(form.get("models")).getAsJsonArray()) {
                    JsonObject model = e.getAsJsonObject();
                    JsonObject route = find(routes, "id", text(model, "UniRouteId"));
                    int index = route == null ? -1 : stopIds(route, model.get("RouteDirect").getAsInt()).asList().indexOf(model.get("UniStationId"));
                    if (index >= 0) {
                        list.add(obj("UniRouteId", text(route, "id"), "UniStationId", text(model, "UniStationId"), "ETA", eta(route, index)));
                    }
                }
                return gson.toJson(list);
            case "/Query/StopsByCoords": {
                double lat = Double.parseDouble(form.get("lat")), lng = Double.parseDouble(form.get("lng"));
                Map<String, JsonObject> nearest = new LinkedHashMap<>();
                for (JsonElement e : data.getAsJsonArray("stops")) {
                    JsonObject stop = e.getAsJsonObject();
                    double distance = JieStubServer.distance(lat, lng, stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble());
                    JsonObject near = nearest.get(text(stop, "name"));
                    if (distance <= Double.parseDouble(form.get("range")) && (near == null || distance < near.get("distance").getAsDouble())) {
                        nearest.put(text(stop, "name"), obj("StopId", text(stop, "id"), "StopName", text(stop, "name"), "StopLat", stop.get("lat"),
                                "StopLng", stop.get("lng"), "distance", distance));
                    }
                }
                List<JsonObject> stops = new ArrayList<>(nearest.values());
                stops.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
                for (int i = 0; i < stops.size(); i++) {
                    stops.get(i).remove("distance");
                    stops.get(i).addProperty("Seq", i);
                    list.add(stops.get(i));
                    html += "<li data-marker-index=\"" + i + "\"><a><span class=\"auto-list-nearbybus-place\">" + text(stops.get(i), "StopName") + "</span></a></li>";
                }
                return "<div data-untrustedinput=\"" + gson.toJson(list).replace("\"", "&quot;") + "\"></div><ul>" + html + "</ul>";
            }
            default:
                throw new JieStubServer.Status(404);
        }
    }

    private static String pda(JieStubServer.Request request) throws Exception {
        JsonObject data = JieStubServer.data("taipei");
        JsonArray routes = data.getAsJsonArray("routes");
        String html = "";
        JsonArray list = new JsonArray();
        switch (request.path) {
            case "/MQS/routelist.jsp":
                for (JsonElement e : routes) {
                    JsonObject route = e.getAsJsonObject();
                    html += "<option value=\"" + text(route, "rid") + "\">" + text(route, "name") + " " + terminal(data, route, 0) + "→" + terminal(data, route, 1) + "</option>";
                }
                return "<select>" + html + "</select>";
            case "/MQS/route.jsp": {
                JsonObject route = route(data, "rid", request.query.get("rid"));
                int r = routes.asList().indexOf(route);
                for (int d = 0; d < 2; d++) {
                    JsonArray ids = stopIds(route, d);
                    for (int i = 0; i < ids.size(); i++) {
                        html += "<tr class=\"" + (d == 0 ? "ttego" : "tteback") + (i % 2 + 1) + "\"><td><a href=\"stop.jsp?sid=" + sid(r, d, i) + "\">"
                                + text(stop(data, ids.get(i).getAsString()), "name") + "</a></td></tr>";
                    }
                }
                //the app reads the destination after "返程 (往" in the go title and the departure after "去程 (往" in the back title
                return "<table><tr><td class=\"ttegotitle\">返程 (往" + terminal(data, route, 1) + ")</td><td class=\"ttebacktitle\">去程 (往"
                        + terminal(data, route, 0) + ")</td></tr>" + html + "</table>";
            }
            case "/MQS/RouteDyna": {
                JsonObject route = route(data, "rid", request.query.get("routeid"));
                int r = routes.asList().indexOf(route);
                JsonArray buses = new JsonArray();
                for (int d = 0; d < 2; d++) {
                    for (int i = 0; i < stopIds(route, d).size(); i++) {
                        list.add(dyna(route, r, d, i));
                        if (eta(route, i) < 120) {
                            buses.add(obj("num", text(route, "plate"), "a2", "A2," + text(route, "rid") + ",1,1,0,0,1," + sid(r, d, i)));
                        }
                    }
                }
                return gson.toJson(obj("Stop", list, "Bus", buses));
            }
            case "/MQS/stop.jsp":
            case "/MQS/StopDyna": {
                int sid = Integer.parseInt(request.path.endsWith("jsp") ? request.query.get("sid") : request.query.get("stopid")) - 38000;
                JsonObject at = routes.get(sid / 100).getAsJsonObject();
                String name = text(stop(data, stopIds(at, sid % 100 / 50).get(sid % 50).getAsString()), "name");
                for (int[] pass : passes(data, name)) {
                    JsonObject route = routes.get(pass[0]).getAsJsonObject();
                    html += "<tr><td><a href=\"route.jsp?rid=" + text(route, "rid") + "\">" + text(route, "name") + "</a></td><td>" + (pass[1] == 0 ? "去程" : "返程")
                            + "</td><td><a href=\"stop.jsp?from=sl&sid=" + sid(pass[0], pass[1], pass[2]) + "\">" + name + "</a></td></tr>";
                    list.add(dyna(route, pass[0], pass[1], pass[2]));
                }
                if (request.path.endsWith("jsp")) {
                    return "<table>" + html + "</table><script>var u='StopDyna?stopid=" + (sid + 38000) + "';</script>";
                }
                return gson.toJson(obj("Stop", list));
            }
            default:
                throw new JieStubServer.Status(404);
        }
    }

    /** The backup site's status of one route stop: n1 field 7 is the arrival estimate in seconds. */
    private static JsonObject dyna(JsonObject route, int r, int d, int i) {
        return obj("id", sid(r, d, i), "n1", "N1," + sid(r, d, i) + "," + text(route, "rid") + ",-1,,,," + eta(route, i) + ",,2,2");
    }

    private static String sid(int r, int d, int i) {
        return String.valueOf(38000 + 100 * r + 50 * d + i);
    }

    /** Every route stop named name, as {route index, direction, stop index}. */
    private static List<int[]> passes(JsonObject data, String name) {
        List<int[]> passes = new ArrayList<>();
        JsonArray routes = data.getAsJsonArray("routes");
        for (int r = 0; r < routes.size(); r++) {
            for (int d = 0; d < 2; d++) {
                JsonArray ids = stopIds(routes.get(r).getAsJsonObject(), d);
                for (int i = 0; i < ids.size(); i++) {
                    if (text(stop(data, ids.get(i).getAsString()), "name").equals(name)) {
                        passes.add(new int[] {r, d, i});
                    }
                }
            }
        }
        return passes;
    }

    private static int eta(JsonObject route, int index) {
        return JieStubServer.secondsToArrival(index, route.get("headway").getAsInt());
    }

    /** The name of the first (end 0) or last (end 1) stop of the go direction. */
    private static String terminal(JsonObject data, JsonObject route, int end) {
        JsonArray ids = stopIds(route, 0);
        return text(stop(data, ids.get(end == 0 ? 0 : ids.size() - 1).getAsString()), "name");
    }

    private static JsonArray stopIds(JsonObject route, int direction) {
        return route.getAsJsonArray(direction == 0 ? "go" : "back");
    }

    private static JsonObject route(JsonObject data, String key, String value) {
        return found(find(data.getAsJsonArray("routes"), key, value));
    }

    private static JsonObject stop(JsonObject data, String id) {
        return found(find(data.getAsJsonArray("stops"), "id", id));
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (text(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject found(JsonObject object) {
        if (object == null) {
            throw new JieStubServer.Status(404);
        }
        return object;
    }

    private static String text(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }
}
