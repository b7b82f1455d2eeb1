/*
 * Stand-in for Taichung's bus-information server citybus.taichung.gov.tw, from stubs/data/taichung.json:
 * POST /ebus/graphql with only a query text, whose shape tells the request apart (station(id: S) → the station's
 * routes with their estimates there; a route's stations; otherwise route(xno: R) estimate times), and
 * POST /ebus/strapi/graphql (routeMaps: the route's map image). The ids are pasted in the query text.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JieStubTaichung {

    public static void register() {
        JieStubServer.register("citybus.taichung.gov.tw", request -> {
            JsonObject data = JieStubServer.data("taichung");
            String query = JsonParser.parseString(request.body).getAsJsonObject().get("query").getAsString();
            Matcher matcher = Pattern.compile("(xno|id|route_Id): (\\d+)").matcher(query);
            matcher.find();
            String id = matcher.group(2);
            JsonObject answer = new JsonObject();
            if (request.path.startsWith("/ebus/strapi/")) {
                JsonObject route = JieStubTaoyuan.route(data, id), map = new JsonObject();
                map.addProperty("route_Id", Integer.parseInt(id));
                map.addProperty("title", route.get("name").getAsString() + "路線圖");
                map.add("source", JieStubTaoyuan.object("url", new JsonPrimitive("uploads/route_" + id + ".jpg")));
                JsonArray maps = new JsonArray();
                maps.add(map);
                answer.add("routeMaps", maps);
            }
            else if (query.contains("station(id: ")) {
                JsonArray routes = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("routes")) {
                    JsonObject route = element.getAsJsonObject();
                    JsonArray estimates = new JsonArray();
                    for (int goBack = 1; goBack <= 2; goBack++) {
                        if (JieStubTaoyuan.stops(route, goBack).contains(new JsonPrimitive(id))) {
                            estimates.add(JieStubTaoyuan.estimate(route, goBack, id, true));
                        }
                    }
                    if (estimates.size() > 0) {
                        JsonObject node = JieStubTaoyuan.node(route);
                        node.add("estimateTimes", JieStubTaoyuan.edges(estimates));
                        routes.add(node);
                    }
                }
                JsonObject station = JieStubTaoyuan.station(data, id);
                station.add("routes", JieStubTaoyuan.edges(routes));
                answer.add("station", station);
            }
            else if (query.contains("stations {")) {
                answer.add("route", JieStubTaoyuan.object("stations", JieStubTaoyuan.stations(data, JieStubTaoyuan.route(data, id))));
            }
            else {
                answer.add("route", JieStubTaoyuan.object("estimateTimes", JieStubTaoyuan.estimates(JieStubTaoyuan.route(data, id), true)));
            }
            return JieStubTaoyuan.object("data", answer).toString();
        });
    }
}
