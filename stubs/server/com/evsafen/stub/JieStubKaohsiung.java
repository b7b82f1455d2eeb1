/*
 * Stand-in for Kaohsiung's bus-information server ibus.tbkc.gov.tw: POST /ibus/graphql (the same operations as
 * Taoyuan's ebus, answered by JieStubTaoyuan.graphql) and POST /ibus/strapi/graphql (QUERY_STOP_TIME_TABLE, each
 * route's timetable link), from stubs/data/kaohsiung.json.
 */
package com.evsafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JieStubKaohsiung {

    public static void register() {
        JieStubServer.register("ibus.tbkc.gov.tw", request -> {
            JsonObject data = JieStubServer.data("kaohsiung");
            if (!request.path.startsWith("/ibus/strapi/")) {
                return JieStubTaoyuan.graphql(data, request.body);
            }
            JsonArray tables = new JsonArray();
            for (JsonElement route : data.getAsJsonArray("routes")) {
                JsonObject table = new JsonObject();
                String id = route.getAsJsonObject().get("id").getAsString();
                table.addProperty("routeId", id);
                table.addProperty("url", "https://ibus.tbkc.gov.tw/ibus/strapi/uploads/timetable_" + id + ".pdf");
                tables.add(table);
            }
            return JieStubTaoyuan.object("data", JieStubTaoyuan.object("stopTimeTables", tables)).toString();
        });
    }
}
