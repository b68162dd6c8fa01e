/*
 * Registers handlers that read and change the shared Store's JSON lists in place, so each change
 * shows in later calls. A driver's route is the srRoutes entry whose finished value is empty;
 * startRoute, changeStatus and endRoute add stops to it, answering 410 or 409 when the route state
 * does not fit. A request can leave pending only once, and accepting it gives a found child a new
 * idDriver. Room membership rows in roomUsers keep a readCount, which is compared with the room's
 * messages to find unread ones. Users come 10 a page, nearest first, and messages 20 a page,
 * newest first.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend: the endpoints of the school run and its chat.
 * Seed lists (stubs/server/seed-schoolrun.json): srChildren {idChild, name, idParent, idClass, age,
 * idDriver, dateEnd, status}, srRequests, srDriveSettings, srRoutes {idDriver, started, finished,
 * stops [StopRun]}, srPlaces {idUserapp, latitude, longitude}, srClasses, srStops, srRooms
 * {idRoom, isGroup, photo, color, members, name for a group}, and the chat's roomUsers and
 * messages (shared with SocketServers, which stores what the chat socket receives).
 */
final class SchoolRunEndpoints {
    private static final int HISTORY_PAGE = 20;
    private static final int USERS_PAGE = 10;

    private SchoolRunEndpoints() {
    }

    static void register(Router router) {
        router.add("getInfSchoolRun", SchoolRunEndpoints::infoRun);
        router.add("cancelJourney", SchoolRunEndpoints::cancelJourney);
        router.add("startRoute", SchoolRunEndpoints::startRoute);
        router.add("changePassangersStatus", SchoolRunEndpoints::changeStatus);
        router.add("endRoute", SchoolRunEndpoints::endRoute);
        router.add("getInfTracking", SchoolRunEndpoints::infoTracking);
        router.add("getListUsers", SchoolRunEndpoints::listUsers);
        router.add("getSingleData", SchoolRunEndpoints::simpleData);
        router.add("sendRequest", SchoolRunEndpoints::sendRequest);
        router.add("getRequests", SchoolRunEndpoints::requests);
        router.add("changeRequestStatus", SchoolRunEndpoints::changeRequestStatus);
        router.add("setDriveSetting", SchoolRunEndpoints::setDriveSetting);
        router.add("createChat", SchoolRunEndpoints::createChat);
        router.add("getHistorySr", SchoolRunEndpoints::history);
        router.add("createFileSr", SchoolRunEndpoints::uploadFile);
    }

    // ---- school run ----

    /** InfoRun of the signed-in user: passengers (children they drive), pending requests to them, setting. */
    static Reply infoRun(Request r) {
        int me = id(r.account);
        JsonObject info = new JsonObject();
        int pending = 0;
        for (JsonObject q : objects(r.store, "srRequests")) {
            if (q.get("idTo").getAsInt() == me && "pending".equals(q.get("status").getAsString())) pending++;
        }
        info.addProperty("requests", pending);
        info.add("passengers", passengers(r.store, me));
        JsonObject setting = r.store.find("srDriveSettings", "idUserapp", me);
        info.add("driveSetting", setting == null ? JsonNull.INSTANCE : driveSetting(setting));
        info.addProperty("isRouteStarted", activeRoute(r.store, me) != null);
        info.addProperty("isNewMessage", hasUnread(r.store, me, null) ? 1 : 0);
        return Reply.json(info);
    }

    /** idPassenger: the child leaves the signed-in driver's journeys. */
    static Reply cancelJourney(Request r) {
        JsonObject child = r.store.find("srChildren", "idChild", r.integer("idPassenger"));
        if (child == null || !isDriver(child, id(r.account))) return Reply.status(404, "no such passenger");
        child.add("idDriver", JsonNull.INSTANCE);
        child.addProperty("status", "");
        return Reply.ok();
    }

    /** latitude, longitude: starts the driver's route (410 when one is already under way). */
    static Reply startRoute(Request r) {
        int me = id(r.account);
        if (activeRoute(r.store, me) != null) return Reply.status(410, "route already started");
        JsonObject route = new JsonObject();
        route.addProperty("idDriver", me);
        route.addProperty("started", Store.now());
        route.addProperty("finished", "");
        route.add("stops", new JsonArray());
        r.store.list("srRoutes").add(route);
        for (JsonObject child : objects(r.store, "srChildren")) if (isDriver(child, me)) child.addProperty("status", "");
        addStop(route, -1, "start", r.dbl("latitude"), r.dbl("longitude"));
        return Reply.ok();
    }

    /** latitude, longitude, idChild, status ("up"/"down"): the passenger's status on the route under way. */
    static Reply changeStatus(Request r) {
        int me = id(r.account);
        JsonObject route = activeRoute(r.store, me);
        JsonObject child = r.store.find("srChildren", "idChild", r.integer("idChild"));
        if (route == null) return Reply.status(409, "no route under way");
        if (child == null || !isDriver(child, me)) return Reply.status(404, "no such passenger");
        String status = r.str("status");
        child.addProperty("status", status);
        addStop(route, child.get("idChild").getAsInt(), "down".equals(status) ? "childDown" : "childUp",
                r.dbl("latitude"), r.dbl("longitude"));
        return Reply.ok();
    }

    /** latitude, longitude: ends the driver's route at the school. */
    static Reply endRoute(Request r) {
        JsonObject route = activeRoute(r.store, id(r.account));
        if (route == null) return Reply.status(409, "no route under way");
        addStop(route, 0, "school", r.dbl("latitude"), r.dbl("longitude"));
        route.addProperty("finished", Store.now());
        return Reply.ok();
    }

    /** InfoTracking of a parent: the drivers of their children, the children, the last route's stops. */
    static Reply infoTracking(Request r) {
        int me = id(r.account);
        JsonArray drivers = new JsonArray(), childs = new JsonArray(), stops = new JsonArray();
        List<Integer> driverIds = new ArrayList<>();
        for (JsonObject child : objects(r.store, "srChildren")) {
            if (child.get("idParent").getAsInt() != me) continue;
            JsonObject c = new JsonObject();
            c.addProperty("idChild", child.get("idChild").getAsInt());
            c.addProperty("name", child.get("name").getAsString());
            c.addProperty("status", child.get("status").getAsString());
            childs.add(c);
            if (!child.get("idDriver").isJsonNull() && !driverIds.contains(child.get("idDriver").getAsInt())) {
                driverIds.add(child.get("idDriver").getAsInt());
            }
        }
        for (int idDriver : driverIds) {
            JsonObject driver = new JsonObject();
            JsonObject account = r.store.account(idDriver);
            JsonObject route = activeRoute(r.store, idDriver), last = lastRoute(r.store, idDriver);
            driver.addProperty("idDriver", idDriver);
            driver.addProperty("nameDriver", fullName(account));
            driver.add("passengers", passengers(r.store, idDriver));
            driver.addProperty("startTimeRoute", route == null ? "" : route.get("started").getAsString());
            drivers.add(driver);
            if (last != null) stops.addAll(last.getAsJsonArray("stops"));
        }
        JsonObject o = new JsonObject();
        o.add("drivers", drivers);
        o.add("childs", childs);
        o.add("lastsStops", stops);
        return Reply.json(o);
    }

    // ---- communications and requests ----

    /**
     * name, page, class, distance (miles, 0 = any; users with no known place are left out by a
     * distance), ageChild (0 = any): the other school-run users, by name, nearest first, 10 a
     * page, as ResultDriver.
     */
    static Reply listUsers(Request r) {
        int me = id(r.account);
        String name = r.str("name") == null ? "" : r.str("name").toLowerCase();
        int page = r.integer("page"), idClass = r.integer("class"), distance = r.integer("distance"), age = r.integer("ageChild");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : objects(r.store, "accounts")) {
            int other = id(a);
            if (other == me || !hasModule(a, 13) || !fullName(a).toLowerCase().contains(name)) continue;
            double miles = miles(r.store, me, other);
            if (distance > 0 && (miles < 0 || miles > distance)) continue;
            if ((idClass > 0 || age > 0) && !hasChild(r.store, other, idClass, age)) continue;
            JsonObject d = new JsonObject();
            d.addProperty("idUser", other);
            d.addProperty("name", fullName(a));
            d.addProperty("distance", Math.max(0, miles));
            JsonObject room = privateRoom(r.store, me, other);
            d.addProperty("isNewMessage", room != null && hasUnread(r.store, me, room.get("idRoom").getAsString()) ? 1 : 0);
            found.add(d);
        }
        found.sort((x, y) -> Double.compare(x.get("distance").getAsDouble(), y.get("distance").getAsDouble()));
        JsonArray out = new JsonArray();
        for (int i = page * USERS_PAGE; i < Math.min(found.size(), (page + 1) * USERS_PAGE); i++) out.add(found.get(i));
        return Reply.json(out);
    }

    /** SimpleDataRun: the classes, the signed-in user's children and the stops, as {id, name}. */
    static Reply simpleData(Request r) {
        JsonObject o = new JsonObject();
        o.add("classes", idNames(objects(r.store, "srClasses"), "id", "name"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject c : objects(r.store, "srChildren")) if (c.get("idParent").getAsInt() == id(r.account)) mine.add(c);
        o.add("children", idNames(mine, "idChild", "name"));
        o.add("stops", idNames(objects(r.store, "srStops"), "id", "name"));
        return Reply.json(o);
    }

    /** idPassenger (a child, or the user), idUserDriver, dateStart, dateEnd, weekdays, typeTravel, idStop. */
    static Reply sendRequest(Request r) {
        if (r.store.account(r.integer("idUserDriver")) == null) return Reply.status(404, "no such user");
        JsonObject q = new JsonObject();
        q.addProperty("idRequest", r.store.nextId("srRequests", "idRequest"));
        q.addProperty("idFrom", id(r.account));
        q.addProperty("idTo", r.integer("idUserDriver"));
        q.addProperty("idPassenger", r.integer("idPassenger"));
        q.addProperty("status", "pending");
        q.addProperty("dateStart", r.str("dateStart"));
        q.addProperty("dateEnd", r.str("dateEnd"));
        q.add("weekdays", csv(r.str("weekdays")));
        q.addProperty("typeTravel", r.str("typeTravel"));
        q.addProperty("idStop", r.integer("idStop"));
        q.addProperty("created", Store.now());
        r.store.list("srRequests").add(q);
        return Reply.ok();
    }

    /** The requests the signed-in user sent or received that are still pending or accepted. */
    static Reply requests(Request r) {
        int me = id(r.account);
        JsonArray out = new JsonArray();
        for (JsonObject q : objects(r.store, "srRequests")) {
            String status = q.get("status").getAsString();
            boolean mine = q.get("idFrom").getAsInt() == me;
            if (!mine && q.get("idTo").getAsInt() != me || !("pending".equals(status) || "accepted".equals(status))) continue;
            JsonObject child = r.store.find("srChildren", "idChild", q.get("idPassenger").getAsInt());
            JsonObject stop = r.store.find("srStops", "id", q.get("idStop").getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("idRequest", q.get("idRequest").getAsInt());
            o.addProperty("status", status);
            o.addProperty("dateStart", q.get("dateStart").getAsString());
            o.addProperty("dateEnd", q.get("dateEnd").getAsString().isEmpty() ? "0000-00-00" : q.get("dateEnd").getAsString());
            o.add("weekdays", q.get("weekdays"));
            o.addProperty("typeTravel", q.get("typeTravel").getAsString());
            o.addProperty("parentName", fullName(r.store.account(q.get(mine ? "idTo" : "idFrom").getAsInt())));
            o.addProperty("studentName", child != null ? child.get("name").getAsString()
                    : fullName(r.store.account(q.get("idPassenger").getAsInt())));
            o.addProperty("nameStop", stop == null ? "" : stop.get("name").getAsString());
            o.addProperty("isMine", mine);
            o.addProperty("created", q.get("created").getAsString());
            out.add(o);
        }
        return Reply.json(out);
    }

    /**
     * idRequest, status: the sender may cancel ("cancelled"), the receiver accept or reject. An
     * accepted request puts the child in the journeys of whichever side is not the child's parent.
     */
    static Reply changeRequestStatus(Request r) {
        int me = id(r.account);
        JsonObject q = r.store.find("srRequests", "idRequest", r.integer("idRequest"));
        String status = r.str("status");
        if (q == null) return Reply.status(404, "no such request");
        boolean sender = q.get("idFrom").getAsInt() == me, receiver = q.get("idTo").getAsInt() == me;
        if (!"pending".equals(q.get("status").getAsString())) return Reply.status(409, "request already answered");
        if ("cancelled".equals(status) ? !sender : !receiver || !("accepted".equals(status) || "rejected".equals(status))) {
            return Reply.status(403, "not allowed");
        }
        q.addProperty("status", status);
        JsonObject child = r.store.find("srChildren", "idChild", q.get("idPassenger").getAsInt());
        if ("accepted".equals(status) && child != null) {
            int from = q.get("idFrom").getAsInt();
            child.addProperty("idDriver", child.get("idParent").getAsInt() == from ? q.get("idTo").getAsInt() : from);
            child.addProperty("dateEnd", q.get("dateEnd").getAsString().isEmpty() ? "0000-00-00" : q.get("dateEnd").getAsString());
        }
        return Reply.ok();
    }

    /** Multipart transport settings; postalCode is required (412). A signImage part is kept as signed. */
    static Reply setDriveSetting(Request r) {
        String postalCode = r.str("postalCode");
        if (postalCode == null || postalCode.trim().isEmpty()) return Reply.status(412, "postcode required");
        int me = id(r.account);
        JsonObject s = r.store.find("srDriveSettings", "idUserapp", me);
        if (s == null) {
            s = new JsonObject();
            s.addProperty("idUserapp", me);
            r.store.list("srDriveSettings").add(s);
        }
        s.add("transportType", csv(r.str("transportType")));
        s.addProperty("postalCode", postalCode);
        s.addProperty("isTracking", r.integer("isTracking") == 1);
        s.addProperty("dateStart", r.str("dateStart"));
        s.addProperty("dateEnd", r.str("dateEnd"));
        s.add("weekdays", csv(r.str("weekdays")));
        JsonObject car = new JsonObject();
        car.addProperty("make", r.str("carMake"));
        car.addProperty("model", r.str("carModel"));
        car.addProperty("plate", r.str("carPlate"));
        car.addProperty("year", r.str("carYear"));
        car.addProperty("fuelType", r.str("carFuelType"));
        car.addProperty("capacity", r.integer("carCapacity"));
        s.add("car", car);
        s.addProperty("isShare", r.integer("isShare") == 1);
        Request.Part sign = r.files.get("signImage");
        if (sign != null) s.addProperty("signatureBytes", sign.body.length);
        JsonObject place = r.store.find("srPlaces", "idUserapp", me);
        if (place != null) place.addProperty("postalCode", postalCode);
        return Reply.ok();
    }

    // ---- chat ----

    /**
     * idOtherUser: the private room of the two users (made when missing); -1 is the room of the
     * user's postcode, which the user joins.
     */
    static Reply createChat(Request r) {
        int me = id(r.account), other = r.integer("idOtherUser");
        JsonObject room;
        if (other == -1) {
            JsonObject place = r.store.find("srPlaces", "idUserapp", me);
            String postalCode = place == null ? "" : place.get("postalCode").getAsString();
            String idRoom = "sr-postal-" + postalCode.replace(" ", "").toLowerCase();
            room = r.store.find("srRooms", "idRoom", idRoom);
            if (room == null) {
                room = newRoom(r.store, idRoom, 1);
                room.addProperty("name", "Postcode " + postalCode);
            }
        } else {
            if (r.store.account(other) == null) return Reply.status(404, "no such user");
            room = privateRoom(r.store, me, other);
            if (room == null) {
                room = newRoom(r.store, "sr-" + (r.store.list("srRooms").size() + 1), 0);
                join(r.store, room, other);
            }
        }
        join(r.store, room, me);
        return Reply.json(roomJson(r.store, room, me));
    }

    /** idRoom, page: the room's messages, newest first, 20 a page; page 0 marks the room read. */
    static Reply history(Request r) {
        int me = id(r.account), page = r.integer("page");
        String idRoom = r.str("idRoom");
        JsonObject member = member(r.store, idRoom, me);
        if (member == null) return Reply.status(403, "not a member of this room");
        List<JsonObject> all = roomMessages(r.store, idRoom);
        if (page == 0) member.addProperty("readCount", all.size());
        JsonArray out = new JsonArray();
        for (int i = all.size() - 1 - page * HISTORY_PAGE; i >= 0 && i > all.size() - 1 - (page + 1) * HISTORY_PAGE; i--) {
            JsonObject m = all.get(i), o = new JsonObject();
            for (String k : new String[]{"from", "text", "type", "idFile", "created", "nameFile", "idUserapp"}) o.add(k, m.get(k));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** Multipart "file": kept in srFiles; the FileUpload {idFile, name, url} it answers. */
    static Reply uploadFile(Request r) {
        Request.Part part = r.files.get("file");
        if (part == null || part.body.length == 0) return Reply.status(400, "no file");
        JsonObject f = new JsonObject();
        int idFile = r.store.nextId("srFiles", "idFile");
        f.addProperty("idFile", idFile);
        f.addProperty("name", part.filename);
        f.addProperty("url", "https://media.example/files/" + idFile + "/" + part.filename);
        JsonObject kept = f.deepCopy();
        kept.addProperty("idUserapp", id(r.account));
        kept.addProperty("contentType", part.contentType);
        kept.addProperty("size", part.body.length);
        r.store.list("srFiles").add(kept);
        return Reply.json(f);
    }

    // ---- helpers ----

    private static int id(JsonObject account) {
        return account.get("idUserapp").getAsInt();
    }

    private static String fullName(JsonObject account) {
        if (account == null) return "";
        String surname = account.has("surname1") ? account.get("surname1").getAsString() : "";
        return (account.get("name").getAsString() + " " + surname).trim();
    }

    private static List<JsonObject> objects(Store store, String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.list(list)) out.add(e.getAsJsonObject());
        return out;
    }

    private static boolean isDriver(JsonObject child, int idDriver) {
        return !child.get("idDriver").isJsonNull() && child.get("idDriver").getAsInt() == idDriver;
    }

    private static boolean hasModule(JsonObject account, int moduleId) {
        for (JsonElement e : account.getAsJsonArray("modules")) if (e.getAsInt() == moduleId) return true;
        return false;
    }

    private static boolean hasChild(Store store, int idParent, int idClass, int age) {
        for (JsonObject c : objects(store, "srChildren")) {
            if (c.get("idParent").getAsInt() == idParent && (idClass == 0 || c.get("idClass").getAsInt() == idClass)
                    && (age == 0 || c.get("age").getAsInt() == age)) return true;
        }
        return false;
    }

    /** The children a driver carries, as the app's Passenger (parents as Parent). */
    private static JsonArray passengers(Store store, int idDriver) {
        JsonArray out = new JsonArray();
        for (JsonObject child : objects(store, "srChildren")) {
            if (!isDriver(child, idDriver)) continue;
            JsonObject p = new JsonObject();
            p.addProperty("idPassenger", child.get("idChild").getAsInt());
            p.addProperty("name", child.get("name").getAsString());
            p.addProperty("dateEnd", child.get("dateEnd").getAsString());
            p.addProperty("status", child.get("status").getAsString());
            JsonArray parents = new JsonArray();
            JsonObject parent = new JsonObject();
            parent.addProperty("idParent", child.get("idParent").getAsInt());
            parent.addProperty("parentName", fullName(store.account(child.get("idParent").getAsInt())));
            parents.add(parent);
            p.add("parents", parents);
            p.addProperty("created", "2026-09-07T08:00:00Z");
            p.addProperty("isUploading", false);
            out.add(p);
        }
        return out;
    }

    private static JsonObject driveSetting(JsonObject s) {
        JsonObject o = s.deepCopy();
        o.remove("idUserapp");
        o.remove("signatureBytes");
        return o;
    }

    private static JsonObject activeRoute(Store store, int idDriver) {
        for (JsonObject route : objects(store, "srRoutes")) {
            if (route.get("idDriver").getAsInt() == idDriver && route.get("finished").getAsString().isEmpty()) return route;
        }
        return null;
    }

    private static JsonObject lastRoute(Store store, int idDriver) {
        JsonObject last = null;
        for (JsonObject route : objects(store, "srRoutes")) if (route.get("idDriver").getAsInt() == idDriver) last = route;
        return last;
    }

    private static void addStop(JsonObject route, int idStop, String name, double latitude, double longitude) {
        JsonObject stop = new JsonObject();
        stop.addProperty("idStop", idStop);
        stop.addProperty("latitude", latitude);
        stop.addProperty("longitude", longitude);
        stop.addProperty("name", name);
        stop.addProperty("date", Store.now());
        route.getAsJsonArray("stops").add(stop);
    }

    /** Great-circle distance in miles between where two users live (-1 when either is unknown). */
    private static double miles(Store store, int a, int b) {
        JsonObject p = store.find("srPlaces", "idUserapp", a), q = store.find("srPlaces", "idUserapp", b);
        if (p == null || q == null) return -1;
        double la1 = Math.toRadians(p.get("latitude").getAsDouble()), la2 = Math.toRadians(q.get("latitude").getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(q.get("longitude").getAsDouble() - p.get("longitude").getAsDouble());
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return Math.round(3958.8 * 2 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    private static JsonArray idNames(List<JsonObject> rows, String idKey, String nameKey) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("id", row.get(idKey).getAsInt());
            o.addProperty("name", row.get(nameKey).getAsString());
            out.add(o);
        }
        return out;
    }

    private static JsonArray csv(String text) {
        JsonArray out = new JsonArray();
        if (text != null) for (String s : text.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static JsonObject member(Store store, String idRoom, int idUserapp) {
        for (JsonObject m : objects(store, "roomUsers")) {
            if (m.get("idRoom").getAsString().equals(idRoom) && m.get("idUserapp").getAsInt() == idUserapp) return m;
        }
        return null;
    }

    private static JsonObject privateRoom(Store store, int a, int b) {
        for (JsonObject room : objects(store, "srRooms")) {
            String idRoom = room.get("idRoom").getAsString();
            if (room.get("isGroup").getAsInt() == 0 && member(store, idRoom, a) != null && member(store, idRoom, b) != null) return room;
        }
        return null;
    }

    private static JsonObject newRoom(Store store, String idRoom, int isGroup) {
        JsonObject room = new JsonObject();
        room.addProperty("idRoom", idRoom);
        room.addProperty("isGroup", isGroup);
        room.addProperty("photo", "");
        room.addProperty("color", isGroup == 1 ? "#1E88E5" : "#43A047");
        store.list("srRooms").add(room);
        return room;
    }

    private static void join(Store store, JsonObject room, int idUserapp) {
        String idRoom = room.get("idRoom").getAsString();
        if (member(store, idRoom, idUserapp) != null) return;
        JsonObject m = new JsonObject();
        m.addProperty("idRoomUser", store.nextId("roomUsers", "idRoomUser"));
        m.addProperty("idRoom", idRoom);
        m.addProperty("idUserapp", idUserapp);
        m.addProperty("readCount", roomMessages(store, idRoom).size());
        store.list("roomUsers").add(m);
    }

    private static List<JsonObject> roomMessages(Store store, String idRoom) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : objects(store, "messages")) {
            if (m.has("idRoom") && !m.get("idRoom").isJsonNull() && m.get("idRoom").getAsString().equals(idRoom)) out.add(m);
        }
        return out;
    }

    /** Whether a room of the user (or the given room) holds messages of others after what they last read. */
    private static boolean hasUnread(Store store, int me, String onlyRoom) {
        for (JsonObject m : objects(store, "roomUsers")) {
            if (m.get("idUserapp").getAsInt() != me || onlyRoom != null && !onlyRoom.equals(m.get("idRoom").getAsString())) continue;
            List<JsonObject> messages = roomMessages(store, m.get("idRoom").getAsString());
            int read = m.has("readCount") ? m.get("readCount").getAsInt() : 0;
            for (int i = read; i < messages.size(); i++) if (messages.get(i).get("idUserapp").getAsInt() != me) return true;
        }
        return false;
    }

    private static JsonObject roomJson(Store store, JsonObject room, int me) {
        String idRoom = room.get("idRoom").getAsString();
        JsonObject o = new JsonObject();
        JsonArray members = new JsonArray();
        String otherName = "";
        for (JsonObject m : objects(store, "roomUsers")) {
            if (!m.get("idRoom").getAsString().equals(idRoom)) continue;
            JsonObject account = store.account(m.get("idUserapp").getAsInt());
            JsonObject u = new JsonObject();
            u.addProperty("idUser", id(account));
            u.addProperty("name", fullName(account));
            u.addProperty("photoProfile", account.has("img") ? account.get("img").getAsString() : "");
            u.addProperty("token", "");
            u.addProperty("keyRooms", idRoom);
            members.add(u);
            if (id(account) != me) otherName = fullName(account);
        }
        List<JsonObject> messages = roomMessages(store, idRoom);
        JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        o.addProperty("idRoom", idRoom);
        o.addProperty("name", room.has("name") ? room.get("name").getAsString() : otherName);
        o.addProperty("isGroup", room.get("isGroup").getAsInt());
        o.addProperty("photo", room.get("photo").getAsString());
        o.addProperty("color", room.get("color").getAsString());
        o.addProperty("idRoomUser", member(store, idRoom, me).get("idRoomUser").getAsInt());
        o.addProperty("textLastMessage", last == null ? "" : last.get("text").getAsString());
        o.addProperty("fromLastMessage", last == null ? "" : last.get("from").getAsString());
        o.addProperty("typeLastMessage", last == null ? 0 : last.get("type").getAsInt());
        o.add("members", members);
        return o;
    }
}
