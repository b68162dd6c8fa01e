package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app's backend: the endpoints of the late route (ui/late/LateRouteActivity).
 * Seed lists "lateStudents" {idUserapp, idStudent, name, idRouteLate (0: none)}, "lateRoutes"
 * (ui/sbt/model/Route with its stops) and "lateAssignments" {idStudent, idRoute, idStopUp,
 * idStopDown, dateStart, dateEnd, weekDays}.
 */
final class LateRouteEndpoints {
    private LateRouteEndpoints() {
    }

    static void register(Router router) {
        router.add("getInfoLateRoute", LateRouteEndpoints::info);
        router.add("assignStudentLateRoute", LateRouteEndpoints::assign);
        router.add("unassignStudentLateRoute", LateRouteEndpoints::unassign);
    }

    /** The account's children (a student: itself) and the late routes (ui/sbt/model/InfoLate). */
    static Reply info(Request r) {
        JsonArray students = new JsonArray();
        for (JsonElement e : r.store.list("lateStudents")) {
            if (e.getAsJsonObject().get("idUserapp").getAsInt() == r.account.get("idUserapp").getAsInt()) students.add(e);
        }
        JsonObject info = new JsonObject();
        info.add("students", students);
        info.add("lateRoutes", r.store.list("lateRoutes"));
        return Reply.json(info);
    }

    static Reply assign(Request r) {
        JsonObject student = student(r);
        JsonObject route = r.store.find("lateRoutes", "idRoute", r.integer("idRoute"));
        if (student == null || route == null) return message(false, "Unknown student or route");
        if (!hasStop(route, r.integer("idStopUp")) || !hasStop(route, r.integer("idStopDown")))
            return message(false, "Choose the pick-up and drop-off stops of this route");
        if (r.str("weekDays") == null || r.str("weekDays").isEmpty()) return message(false, "Choose at least one weekday");
        JsonObject assignment = new JsonObject();
        for (String field : new String[]{"idStudent", "idRoute", "idStopUp", "idStopDown"}) assignment.addProperty(field, r.integer(field));
        for (String field : new String[]{"dateStart", "dateEnd", "weekDays"}) assignment.addProperty(field, r.str(field));
        synchronized (r.store) {
            remove(r.store.list("lateAssignments"), student.get("idStudent").getAsInt());
            r.store.list("lateAssignments").add(assignment);
            student.addProperty("idRouteLate", r.integer("idRoute"));
        }
        return message(true, "The late route is booked");
    }

    static Reply unassign(Request r) {
        JsonObject student = student(r);
        if (student == null || student.get("idRouteLate").getAsInt() != r.integer("idRoute"))
            return message(false, "This late route is not booked for the student");
        synchronized (r.store) {
            remove(r.store.list("lateAssignments"), student.get("idStudent").getAsInt());
            student.addProperty("idRouteLate", 0);
        }
        return message(true, "The late route is cancelled");
    }

    /** The request's student, when it belongs to the signed-in account. */
    private static JsonObject student(Request r) {
        JsonObject student = r.store.find("lateStudents", "idStudent", r.integer("idStudent"));
        if (student == null || student.get("idUserapp").getAsInt() != r.account.get("idUserapp").getAsInt()) return null;
        return student;
    }

    private static boolean hasStop(JsonObject route, int idStop) {
        for (JsonElement stop : route.getAsJsonArray("stops")) {
            if (stop.getAsJsonObject().get("idStop").getAsInt() == idStop) return true;
        }
        return false;
    }

    private static void remove(JsonArray assignments, int idStudent) {
        for (int i = assignments.size() - 1; i >= 0; i--) {
            if (assignments.get(i).getAsJsonObject().get("idStudent").getAsInt() == idStudent) assignments.remove(i);
        }
    }

    private static Reply message(boolean success, String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success ? "true" : "false");
        reply.addProperty("message", text);
        return Reply.json(reply);
    }
}
