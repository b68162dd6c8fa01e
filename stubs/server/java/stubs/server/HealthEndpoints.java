package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Stand-in for the app's backend: the endpoints of health (ui/health/HealthActivity and its
 * listeners). Seed lists (seed-health.json): "healthChildren" {idStudent, idParent, name, surname1,
 * surname2, healthConsent, consentDate, emergencyNumber, dateOfBirth (yyyy-MM-dd)} and
 * "healthNotes" {idHealthNote, idStudent, idHealthNoteSeverity 1-3, idHealthNoteType 1-5, title,
 * content, phone}. A parent reaches the children whose idParent is the account; a teacher the
 * students of the classes (seed-newsnotes.json's "classes") whose idTeacher is the account.
 * Replies are shaped as the app's ui/health/model/ChildHealth and HealthNote read them.
 */
final class HealthEndpoints {
    private HealthEndpoints() {
    }

    static void register(Router router) {
        router.add("getChildrenHealthParent", HealthEndpoints::childrenOfParent);
        router.add("editChildHealth", HealthEndpoints::editChild);
        router.add("addHealthNote", HealthEndpoints::addNote);
        router.add("editHealthNote", HealthEndpoints::editNote);
        router.add("deleteHealthNote", HealthEndpoints::deleteNote);
        router.add("giveChildHealthConsent", r -> consent(r, true));
        router.add("removeChildHealthConsent", r -> consent(r, false));
        router.add("getChildrenHealthDropdown", HealthEndpoints::childrenOfClass);
        router.add("getChildHealthTeacher", HealthEndpoints::notesForTeacher);
    }

    /** The account's children, each with its notes. */
    static Reply childrenOfParent(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("healthChildren")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("idParent").getAsInt() == id(r)) out.add(childJson(r, c, c, true));
        }
        return Reply.json(out);
    }

    /** idStudent, emergencyNumber, dateOfBirth (yyyy-MM-dd, or empty when none is known, as it is sent). */
    static Reply editChild(Request r) {
        JsonObject child = ownChild(r);
        if (child == null) return Reply.status(403, "not your child");
        String date = r.str("dateOfBirth");
        if (date == null || !date.isEmpty() && !validDate(date)) return Reply.status(400, "dateOfBirth must be yyyy-MM-dd");
        child.addProperty("emergencyNumber", String.valueOf(r.str("emergencyNumber")));
        child.addProperty("dateOfBirth", date);
        return Reply.ok();
    }

    /** idStudent, idHealthNoteSeverity, idHealthNoteType, title, content, phone. */
    static Reply addNote(Request r) {
        JsonObject child = ownChild(r);
        if (child == null) return Reply.status(403, "not your child");
        String invalid = invalidNote(r);
        if (invalid != null) return Reply.status(400, invalid);
        JsonObject note = new JsonObject();
        note.addProperty("idHealthNote", r.store.nextId("healthNotes", "idHealthNote"));
        note.addProperty("idStudent", child.get("idStudent").getAsInt());
        fill(note, r);
        r.store.list("healthNotes").add(note);
        return Reply.ok();
    }

    /** idStudent, idHealthNote and the note's new fields. */
    static Reply editNote(Request r) {
        JsonObject note = ownNote(r);
        if (note == null) return Reply.status(404, "no such note of your child");
        String invalid = invalidNote(r);
        if (invalid != null) return Reply.status(400, invalid);
        fill(note, r);
        return Reply.ok();
    }

    /** idStudent, idHealthNote. */
    static Reply deleteNote(Request r) {
        JsonObject note = ownNote(r);
        if (note == null) return Reply.status(404, "no such note of your child");
        r.store.list("healthNotes").remove(note);
        return Reply.ok();
    }

    /** idStudent: gives (with the time) or removes the parent's consent. */
    static Reply consent(Request r, boolean given) {
        JsonObject child = ownChild(r);
        if (child == null) return Reply.status(403, "not your child");
        child.addProperty("healthConsent", given);
        child.addProperty("consentDate", given ? Store.now() : "");
        return Reply.ok();
    }

    /** idClass: the class's students as ChildHealth, without notes (getChildHealthTeacher gives them). */
    static Reply childrenOfClass(Request r) {
        JsonObject c = ownClass(r, r.integer("idClass"));
        if (c == null) return Reply.status(403, "not your class");
        JsonArray out = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("students")) {
            JsonObject student = e.getAsJsonObject();
            JsonObject health = r.store.find("healthChildren", "idStudent", student.get("idStudent").getAsInt());
            out.add(childJson(r, student, health, false));
        }
        return Reply.json(out);
    }

    /** idStudent: the notes of a student of one of the teacher's classes. */
    static Reply notesForTeacher(Request r) {
        int idStudent = r.integer("idStudent");
        boolean taught = false;
        for (JsonElement e : r.store.list("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("idTeacher") || c.get("idTeacher").getAsInt() != id(r)) continue;
            for (JsonElement s : c.getAsJsonArray("students")) {
                if (s.getAsJsonObject().get("idStudent").getAsInt() == idStudent) taught = true;
            }
        }
        if (!taught) return Reply.status(403, "not a student of your classes");
        return Reply.json(notes(r, idStudent));
    }

    /** Names from person, health fields from health (null: none recorded yet). */
    private static JsonObject childJson(Request r, JsonObject person, JsonObject health, boolean withNotes) {
        int idStudent = person.get("idStudent").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("idStudent", idStudent);
        out.addProperty("name", person.get("name").getAsString());
        out.addProperty("surname1", person.get("surname1").getAsString());
        out.addProperty("surname2", person.has("surname2") ? person.get("surname2").getAsString() : "");
        out.addProperty("healthConsent", health != null && health.get("healthConsent").getAsBoolean());
        out.addProperty("emergencyNumber", health == null ? "" : health.get("emergencyNumber").getAsString());
        out.addProperty("dateOfBirth", health == null ? "" : health.get("dateOfBirth").getAsString());
        out.add("healthNotes", withNotes ? notes(r, idStudent) : new JsonArray());
        return out;
    }

    private static JsonArray notes(Request r, int idStudent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("healthNotes")) {
            if (e.getAsJsonObject().get("idStudent").getAsInt() == idStudent) out.add(e.deepCopy());
        }
        return out;
    }

    private static void fill(JsonObject note, Request r) {
        note.addProperty("idHealthNoteSeverity", r.integer("idHealthNoteSeverity"));
        note.addProperty("idHealthNoteType", r.integer("idHealthNoteType"));
        note.addProperty("title", r.str("title"));
        note.addProperty("content", r.str("content"));
        note.addProperty("phone", r.str("phone"));
    }

    private static String invalidNote(Request r) {
        if (!r.has("idHealthNoteSeverity") || r.integer("idHealthNoteSeverity") < 1 || r.integer("idHealthNoteSeverity") > 3) {
            return "idHealthNoteSeverity must be 1 to 3";
        }
        if (!r.has("idHealthNoteType") || r.integer("idHealthNoteType") < 1 || r.integer("idHealthNoteType") > 5) {
            return "idHealthNoteType must be 1 to 5";
        }
        for (String field : new String[] {"title", "content", "phone"}) {
            if (r.str(field) == null || r.str(field).isEmpty()) return field + " is needed";
        }
        return null;
    }

    /** The child of the idStudent field, if the account is its parent. */
    private static JsonObject ownChild(Request r) {
        if (!r.has("idStudent")) return null;
        JsonObject child = r.store.find("healthChildren", "idStudent", r.integer("idStudent"));
        return child != null && child.get("idParent").getAsInt() == id(r) ? child : null;
    }

    /** The note of the idHealthNote field, if it belongs to the idStudent child of the account. */
    private static JsonObject ownNote(Request r) {
        JsonObject child = ownChild(r);
        if (child == null || !r.has("idHealthNote")) return null;
        for (Iterator<JsonElement> it = r.store.list("healthNotes").iterator(); it.hasNext(); ) {
            JsonObject n = it.next().getAsJsonObject();
            if (n.get("idHealthNote").getAsInt() == r.integer("idHealthNote")
                    && n.get("idStudent").getAsInt() == child.get("idStudent").getAsInt()) return n;
        }
        return null;
    }

    private static JsonObject ownClass(Request r, int idClass) {
        JsonObject c = r.store.find("classes", "idClass", idClass);
        return c != null && c.has("idTeacher") && c.get("idTeacher").getAsInt() == id(r) ? c : null;
    }

    private static boolean validDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(date);
            return date.matches("\\d{4}-\\d{2}-\\d{2}");
        } catch (ParseException e) {
            return false;
        }
    }

    private static int id(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }
}
