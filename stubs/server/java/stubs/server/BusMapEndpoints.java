package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend: the endpoints of the bus map (ui/sbt/MapActivity).
 * getChildrenSbt gives ui/sbt/model/InfoSbt: the rows of the child strip (a parent's children; for
 * uni_passenger one row per route, idStudent = idRoute; for corporate, corporate_passenger and
 * bus_viewer one row per bus, idStudent = idBus), the account's buses (with their route as RouteLower
 * and the last position_bus the socket stand-in relayed for them) and its free points.
 * getRoute gives the school's routes (ui/sbt/model/Route, type "1" AM for Inbound, "2" PM for
 * Outbound, choosenRoute from updateChoosenRoute). Seed lists in seed-busmap.json.
 */
final class BusMapEndpoints {
    private BusMapEndpoints() {
    }

    static void register(Router router) {
        router.add("getChildrenSbt", BusMapEndpoints::childrenSbt);
        router.add("getRoute", BusMapEndpoints::routes);
        router.add("updateChoosenRoute", BusMapEndpoints::updateChoosenRoute);
    }

    static Reply childrenSbt(Request r) {
        Store s = r.store;
        synchronized (s) {
            int me = r.account.get("idUserapp").getAsInt();
            String permission = r.account.get("permission").getAsString();
            JsonArray students = new JsonArray(), buses = new JsonArray(), freePoints = new JsonArray();
            List<Integer> childIds = new ArrayList<>();
            for (JsonElement e : s.list("sbtChildren")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("idUserapp").getAsInt() != me) continue;
                JsonObject row = c.deepCopy();
                row.remove("idUserapp");
                students.add(row);
                childIds.add(c.get("idStudent").getAsInt());
            }
            for (JsonElement e : s.list("sbtBuses")) {
                JsonObject b = e.getAsJsonObject();
                if (!sees(s, r.account, me, permission, b, childIds)) continue;
                JsonObject bus = busJson(s, b);
                buses.add(bus);
                JsonObject route = bus.getAsJsonObject("route");
                if (permission.equals("uni_passenger")) {
                    students.add(row(route.get("name").getAsString(), route.get("idroute").getAsInt(), b));
                } else if (permission.equals("corporate") || permission.equals("corporate_passenger") || permission.equals("bus_viewer")) {
                    students.add(row(b.get("name").getAsString(), b.get("idBus").getAsInt(), b));
                }
            }
            for (JsonElement e : s.list("sbtFreePoints")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("idUserapp").getAsInt() != me) continue;
                JsonObject point = p.deepCopy();
                point.remove("idUserapp");
                freePoints.add(point);
            }
            JsonObject info = new JsonObject();
            info.add("students", students);
            info.add("buses", buses);
            info.add("logFreePoint", freePoints);
            return Reply.json(info);
        }
    }

    /** A parent or student sees the buses carrying their children; admin every bus of its schools; others their sbtBusAccess. */
    private static boolean sees(Store s, JsonObject account, int me, String permission, JsonObject bus, List<Integer> childIds) {
        if (permission.equals("admin")) {
            for (JsonElement school : account.getAsJsonArray("schools")) {
                if (school.getAsInt() == bus.get("idSchool").getAsInt()) return true;
            }
            return false;
        }
        for (JsonElement st : bus.getAsJsonArray("students")) {
            if (childIds.contains(st.getAsJsonObject().get("idStudent").getAsInt())) return true;
        }
        JsonObject access = s.find("sbtBusAccess", "idUserapp", me);
        if (access == null) return false;
        for (JsonElement id : access.getAsJsonArray("buses")) {
            if (id.getAsInt() == bus.get("idBus").getAsInt()) return true;
        }
        return false;
    }

    private static JsonObject row(String name, int id, JsonObject bus) {
        JsonObject row = new JsonObject();
        row.addProperty("name", name);
        row.addProperty("surnames", "");
        row.addProperty("idStudent", id);
        row.addProperty("status", bus.get("movement").getAsBoolean() ? "transit" : "school");
        return row;
    }

    /** The bus as ui/sbt/model/Bus, at the last position_bus relayed for it (Store.socketLog), if any. */
    private static JsonObject busJson(Store s, JsonObject b) {
        JsonObject bus = b.deepCopy();
        bus.remove("idSchool");
        bus.remove("idRoute");
        JsonObject route = s.find("sbtRoutes", "idRoute", b.get("idRoute").getAsInt());
        JsonObject lower = new JsonObject();
        lower.addProperty("name", route.get("name").getAsString());
        lower.addProperty("type", route.get("type").getAsString());
        lower.addProperty("idroute", route.get("idRoute").getAsInt());
        lower.addProperty("color", route.get("color").getAsString());
        lower.addProperty("supervisor", route.get("supervisor").getAsString());
        lower.add("stops", route.get("stops").deepCopy());
        bus.add("route", lower);
        for (JsonObject event : s.socketLog) {
            if (event.get("port").getAsInt() != 3004 || !event.get("event").getAsString().equals("position_bus")) continue;
            JsonElement d = event.get("data");
            if (!d.isJsonObject() || !d.getAsJsonObject().has("idBus")) continue;
            JsonObject p = d.getAsJsonObject();
            if (p.get("idBus").getAsInt() != b.get("idBus").getAsInt()) continue;
            if (p.has("latitude")) bus.add("latitude", p.get("latitude"));
            if (p.has("longitude")) bus.add("longitude", p.get("longitude"));
            if (p.has("speed")) bus.add("speed", p.get("speed"));
        }
        return bus;
    }

    /** The school's routes; choosenRoute marks the account's AM and PM choice. */
    static Reply routes(Request r) {
        Store s = r.store;
        synchronized (s) {
            JsonObject chosen = s.find("sbtChosenRoutes", "idUserapp", r.account.get("idUserapp").getAsInt());
            JsonArray out = new JsonArray();
            for (JsonElement e : s.list("sbtRoutes")) {
                JsonObject route = e.getAsJsonObject();
                if (!inSchool(r.account, route.get("idSchool").getAsInt())) continue;
                int id = route.get("idRoute").getAsInt();
                JsonObject o = new JsonObject();
                o.addProperty("name", route.get("name").getAsString());
                o.addProperty("type", route.get("type").getAsString().equals("Inbound") ? "1" : "2");
                o.addProperty("idRoute", id);
                o.addProperty("color", route.get("color").getAsString());
                o.add("stops", route.get("stops").deepCopy());
                o.addProperty("choosenRoute", chosen != null
                        && (chosen.get("idRouteAM").getAsInt() == id || chosen.get("idRoutePM").getAsInt() == id));
                out.add(o);
            }
            return Reply.json(out);
        }
    }

    /** idRouteAM, idRoutePM: the account's chosen routes (-1 for none). */
    static Reply updateChoosenRoute(Request r) {
        Store s = r.store;
        synchronized (s) {
            int me = r.account.get("idUserapp").getAsInt();
            JsonObject chosen = s.find("sbtChosenRoutes", "idUserapp", me);
            if (chosen == null) {
                chosen = new JsonObject();
                chosen.addProperty("idUserapp", me);
                s.list("sbtChosenRoutes").add(chosen);
            }
            chosen.addProperty("idRouteAM", r.integer("idRouteAM"));
            chosen.addProperty("idRoutePM", r.integer("idRoutePM"));
            return Reply.ok();
        }
    }

    private static boolean inSchool(JsonObject account, int idSchool) {
        for (JsonElement school : account.getAsJsonArray("schools")) {
            if (school.getAsInt() == idSchool) return true;
        }
        return false;
    }
}
