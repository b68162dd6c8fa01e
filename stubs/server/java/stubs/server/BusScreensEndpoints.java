package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend: the endpoints of the bus screens (alert zones, arriving late and drop-off, assignments, change of route, no-bus attendance).
 * A child's routes are those of the bus map's buses (sbtBuses, seed-busmap.json) that carry it; a
 * parent reaches only its own children (sbtChildren). Seed lists in seed-busscreens.json.
 */
final class BusScreensEndpoints {
    private BusScreensEndpoints() {
    }

    static void register(Router router) {
        router.add("getPointAlertParent", BusScreensEndpoints::alertPoints);
        router.add("setPointAlertParent", BusScreensEndpoints::setAlertPoint);
        router.add("deletePointAlertParent", BusScreensEndpoints::deleteAlertPoint);
        router.add("getArrivinglate", BusScreensEndpoints::arrivingLateRoutes);
        router.add("sendArrivinglate", BusScreensEndpoints::sendArrivingLate);
        router.add("getDropoff", BusScreensEndpoints::dropoffs);
        router.add("saveDropoff", BusScreensEndpoints::saveDropoff);
        router.add("getBookings", BusScreensEndpoints::bookings);
        router.add("deleteBooking", BusScreensEndpoints::deleteBooking);
        router.add("sendTypePassBsg", r -> typePass(r, "current"));
        router.add("sendTypePassNextTermBsg", r -> typePass(r, "next"));
        router.add("getRoutes", BusScreensEndpoints::routes);
        router.add("getRoutesAssignedStudent", BusScreensEndpoints::assignedRoutes);
        router.add("newChangeRoutePetition", BusScreensEndpoints::changeRoutePetition);
        router.add("noBusAttendance", BusScreensEndpoints::noBusAttendance);
    }

    private static int me(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }

    /** The account's children's ids (sbtChildren). */
    private static List<Integer> children(Request r) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : r.store.list("sbtChildren")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("idUserapp").getAsInt() == me(r)) ids.add(c.get("idStudent").getAsInt());
        }
        return ids;
    }

    /** The buses that carry the child. */
    private static List<JsonObject> buses(Store s, int idStudent) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("sbtBuses")) {
            JsonObject bus = e.getAsJsonObject();
            for (JsonElement st : bus.getAsJsonArray("students")) {
                if (st.getAsJsonObject().get("idStudent").getAsInt() == idStudent) {
                    out.add(bus);
                    break;
                }
            }
        }
        return out;
    }

    private static JsonObject route(Store s, JsonObject bus) {
        return s.find("sbtRoutes", "idRoute", bus.get("idRoute").getAsInt());
    }

    private static JsonObject alertPoint(Store s, int idUserapp, int idRoute) {
        for (JsonElement e : s.list("busAlertPoints")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("idUserapp").getAsInt() == idUserapp && p.get("idRoute").getAsInt() == idRoute) return p;
        }
        return null;
    }

    /** idStudent: the child's routes as model/RoutePoint, with the parent's point (0, 0 and radius 80 when none); -1 for every child. */
    static Reply alertPoints(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent");
        List<Integer> kids = children(r);
        if (idStudent != -1 && !kids.contains(idStudent)) return Reply.status(404, "no such child");
        List<Integer> seen = new ArrayList<>();
        JsonArray out = new JsonArray();
        for (int kid : kids) {
            if (idStudent != -1 && kid != idStudent) continue;
            for (JsonObject bus : buses(s, kid)) {
                JsonObject route = route(s, bus);
                int idRoute = route.get("idRoute").getAsInt();
                if (seen.contains(idRoute)) continue;
                seen.add(idRoute);
                JsonObject point = alertPoint(s, me(r), idRoute);
                JsonObject o = new JsonObject();
                o.addProperty("idRoute", idRoute);
                o.addProperty("name", route.get("name").getAsString());
                o.addProperty("radius", point == null ? 80 : point.get("radius").getAsInt());
                o.addProperty("latitude", point == null ? 0.0 : point.get("latitude").getAsDouble());
                o.addProperty("longitude", point == null ? 0.0 : point.get("longitude").getAsDouble());
                o.add("stops", route.get("stops").deepCopy());
                out.add(o);
            }
        }
        return Reply.json(out);
    }

    /** idRoute, latitude, longitude, radius: the parent's alert point on that route, new or moved. */
    static Reply setAlertPoint(Request r) {
        Store s = r.store;
        int idRoute = r.integer("idRoute");
        if (s.find("sbtRoutes", "idRoute", idRoute) == null) return Reply.status(404, "no such route");
        JsonObject point = alertPoint(s, me(r), idRoute);
        if (point == null) {
            point = new JsonObject();
            point.addProperty("idUserapp", me(r));
            point.addProperty("idRoute", idRoute);
            s.list("busAlertPoints").add(point);
        }
        point.addProperty("latitude", r.dbl("latitude"));
        point.addProperty("longitude", r.dbl("longitude"));
        point.addProperty("radius", r.integer("radius"));
        return Reply.ok();
    }

    /** idStudent, idRoute: removes the parent's point on a route of that child. */
    static Reply deleteAlertPoint(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent"), idRoute = r.integer("idRoute");
        if (idStudent != -1 && !children(r).contains(idStudent)) return Reply.status(404, "no such child");
        JsonObject point = alertPoint(s, me(r), idRoute);
        if (point == null) return Reply.status(404, "no alert point");
        s.list("busAlertPoints").remove(point);
        return Reply.ok();
    }

    /** The child's routes running now (their bus in movement), as model/BusRoute. */
    private static JsonArray activeRoutes(Store s, int idStudent) {
        JsonArray out = new JsonArray();
        for (JsonObject bus : buses(s, idStudent)) {
            if (!bus.get("movement").getAsBoolean()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("route", route(s, bus).get("name").getAsString());
            o.addProperty("idRoute", bus.get("idRoute").getAsInt());
            o.addProperty("idBus", bus.get("idBus").getAsInt());
            out.add(o);
        }
        return out;
    }

    static Reply arrivingLateRoutes(Request r) {
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        return Reply.json(activeRoutes(r.store, idStudent));
    }

    /** idStudent, idRoute: the child will arrive late at its stop; 410 when the route is not running, 411 when already sent today. */
    static Reply sendArrivingLate(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent"), idRoute = r.integer("idRoute");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        boolean running = false;
        for (JsonElement e : activeRoutes(s, idStudent)) running |= e.getAsJsonObject().get("idRoute").getAsInt() == idRoute;
        if (!running) return Reply.status(410, "route not running");
        String today = Store.now().substring(0, 10);
        for (JsonElement e : s.list("busArrivingLate")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("idStudent").getAsInt() == idStudent && a.get("idRoute").getAsInt() == idRoute
                    && a.get("date").getAsString().startsWith(today)) return Reply.status(411, "already sent");
        }
        JsonObject a = new JsonObject();
        a.addProperty("idUserapp", me(r));
        a.addProperty("idStudent", idStudent);
        a.addProperty("idRoute", idRoute);
        a.addProperty("date", Store.now());
        s.list("busArrivingLate").add(a);
        return Reply.ok();
    }

    /** The child's routes as model/RouteDropOff, with its drop-off on each (idDropoff 0 and empty dates when none). */
    static Reply dropoffs(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        JsonArray out = new JsonArray();
        for (JsonObject bus : buses(s, idStudent)) {
            int idRoute = bus.get("idRoute").getAsInt();
            JsonObject drop = null;
            for (JsonElement e : s.list("busDropoffs")) {
                JsonObject d = e.getAsJsonObject();
                if (d.get("idStudent").getAsInt() == idStudent && d.get("idRoute").getAsInt() == idRoute) drop = d;
            }
            JsonObject o = new JsonObject();
            o.addProperty("route", route(s, bus).get("name").getAsString());
            o.addProperty("idRoute", idRoute);
            o.addProperty("idBus", bus.get("idBus").getAsInt());
            o.addProperty("dateStart", drop == null ? "" : drop.get("dateStart").getAsString());
            o.addProperty("dateEnd", drop == null ? "" : drop.get("dateEnd").getAsString());
            o.addProperty("idDropoff", drop == null ? 0 : drop.get("idDropoff").getAsInt());
            out.add(o);
        }
        return Reply.json(out);
    }

    /** status 2 with idStudent, idRoute, startDate, endDate ("" for open-ended): a new drop-off; status 1 with idDropoff: removes it. */
    static Reply saveDropoff(Request r) {
        Store s = r.store;
        int status = r.integer("status");
        List<Integer> kids = children(r);
        if (status == 1) {
            JsonObject drop = s.find("busDropoffs", "idDropoff", r.integer("idDropoff"));
            if (drop == null || !kids.contains(drop.get("idStudent").getAsInt())) return Reply.status(404, "no such drop-off");
            s.list("busDropoffs").remove(drop);
            return Reply.ok();
        }
        int idStudent = r.integer("idStudent");
        if (!kids.contains(idStudent)) return Reply.status(404, "no such child");
        JsonObject drop = new JsonObject();
        drop.addProperty("idDropoff", s.nextId("busDropoffs", "idDropoff"));
        drop.addProperty("idStudent", idStudent);
        drop.addProperty("idRoute", r.integer("idRoute"));
        drop.addProperty("dateStart", r.str("startDate"));
        drop.addProperty("dateEnd", r.str("endDate"));
        s.list("busDropoffs").add(drop);
        return Reply.ok();
    }

    /** The bookings of the account's children (or, for a student, its own), as model/StudentRoute. */
    static Reply bookings(Request r) {
        List<Integer> kids = children(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("busBookings")) {
            if (kids.contains(e.getAsJsonObject().get("idStudent").getAsInt())) out.add(e.deepCopy());
        }
        return Reply.json(out);
    }

    /** idException: removes a booking of the account's children. */
    static Reply deleteBooking(Request r) {
        JsonObject booking = r.store.find("busBookings", "idException", r.integer("idException"));
        if (booking == null || !children(r).contains(booking.get("idStudent").getAsInt())) return Reply.status(404, "no such booking");
        r.store.list("busBookings").remove(booking);
        return Reply.ok();
    }

    /**
     * typePass, idStudent: the child's travel pass, this term (its bookings change now) or next term
     * (kept as a request; 410 when the school has no next term in busTerms).
     */
    static Reply typePass(Request r, String term) {
        Store s = r.store;
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        String typePass = r.str("typePass");
        if (term.equals("next")) {
            int idSchool = r.account.getAsJsonArray("schools").get(0).getAsInt();
            if (s.find("busTerms", "idSchool", idSchool) == null) return Reply.status(410, "no calendar for next term");
        } else {
            for (JsonElement e : s.list("busBookings")) {
                JsonObject b = e.getAsJsonObject();
                if (b.get("idStudent").getAsInt() == idStudent) b.addProperty("typePass", typePass);
            }
        }
        JsonObject req = new JsonObject();
        req.addProperty("idStudent", idStudent);
        req.addProperty("typePass", typePass);
        req.addProperty("term", term);
        req.addProperty("date", Store.now());
        s.list("busPassRequests").add(req);
        return Reply.ok();
    }

    /** A route as ui/sbt/model/Route. */
    private static JsonObject routeJson(JsonObject route) {
        JsonObject o = new JsonObject();
        o.addProperty("name", route.get("name").getAsString());
        o.addProperty("type", route.get("type").getAsString().equals("Inbound") ? "1" : "2");
        o.addProperty("idRoute", route.get("idRoute").getAsInt());
        o.addProperty("color", route.get("color").getAsString());
        o.add("stops", route.get("stops").deepCopy());
        o.addProperty("choosenRoute", false);
        return o;
    }

    /** The routes as model/RouteChange: inbound and outbound lists. */
    private static JsonObject routeChange(List<JsonObject> routes) {
        JsonArray inbound = new JsonArray(), outbound = new JsonArray();
        for (JsonObject route : routes) {
            (route.get("type").getAsString().equals("Inbound") ? inbound : outbound).add(routeJson(route));
        }
        JsonObject o = new JsonObject();
        o.add("inbound", inbound);
        o.add("outbound", outbound);
        return o;
    }

    /** Every route of the account's school. */
    static Reply routes(Request r) {
        int idSchool = r.account.getAsJsonArray("schools").get(0).getAsInt();
        List<JsonObject> routes = new ArrayList<>();
        for (JsonElement e : r.store.list("sbtRoutes")) {
            if (e.getAsJsonObject().get("idSchool").getAsInt() == idSchool) routes.add(e.getAsJsonObject());
        }
        return Reply.json(routeChange(routes));
    }

    /** idStudent: the routes the child rides now. */
    static Reply assignedRoutes(Request r) {
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        List<JsonObject> routes = new ArrayList<>();
        for (JsonObject bus : buses(r.store, idStudent)) {
            JsonObject route = route(r.store, bus);
            if (!routes.contains(route)) routes.add(route);
        }
        return Reply.json(routeChange(routes));
    }

    /** A petition to change the child's route, for dates (exception 1) or permanently (exception 0, dateEnd 0000-00-00). */
    static Reply changeRoutePetition(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        if (s.find("sbtRoutes", "idRoute", r.integer("idNewRoute")) == null) return Reply.status(404, "no such route");
        JsonObject p = new JsonObject();
        p.addProperty("idPetition", s.nextId("busChangeRoutePetitions", "idPetition"));
        p.addProperty("idUserapp", me(r));
        p.addProperty("idStudent", idStudent);
        for (String f : new String[]{"idNewRoute", "idOldRoute", "idStopUp", "idStopDown", "exception"}) p.addProperty(f, r.integer(f));
        for (String f : new String[]{"dateStart", "dateEnd", "weekDays", "reason"}) p.addProperty(f, r.str(f));
        p.addProperty("status", "pending");
        s.list("busChangeRoutePetitions").add(p);
        return Reply.ok();
    }

    /** idStudent, startDate, endDate, inbound, outbound (1 or 0), message: days the child won't ride. */
    static Reply noBusAttendance(Request r) {
        Store s = r.store;
        int idStudent = r.integer("idStudent");
        if (!children(r).contains(idStudent)) return Reply.status(404, "no such child");
        JsonObject n = new JsonObject();
        n.addProperty("idUserapp", me(r));
        n.addProperty("idStudent", idStudent);
        n.addProperty("startDate", r.str("startDate"));
        n.addProperty("endDate", r.str("endDate"));
        n.addProperty("inbound", r.integer("inbound"));
        n.addProperty("outbound", r.integer("outbound"));
        n.addProperty("message", r.str("message"));
        s.list("busNoAttendance").add(n);
        return Reply.ok();
    }
}
