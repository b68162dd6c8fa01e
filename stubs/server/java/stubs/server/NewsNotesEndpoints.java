/*
 * Serves news, gallery pictures and school notes out of the request's store lists, filtering each
 * row by the account's schools, by its idUserapp or by the note's recipients. Likes, reads,
 * answers, hides and new notes are kept only as entries added to or changed in those lists.
 * createNote also appends one "note" notification per recipient.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the endpoints of news, gallery and notes (ui/news, ui/notes).
 * Seed lists (seed-newsnotes.json): "news" {idNews, idSchool, title, content, image, video, date},
 * "newsLikes" {idNews, idUserapp}, "gallery" {idGallery, idSchool, image}, "classes" (the app's
 * SubjectTeacher plus idTeacher; each student names its parent in idParent), "notes" {idNote,
 * idClass, className, idTeacher, teacher, title, subtitle, content, date, hour, type, options,
 * needsSign, created, hidden, recipients}, "noteReads" {idNote, idUserapp} and "noteAnswers"
 * {idNote, idUserapp, reason, options, sign, created}. Replies are shaped as the app's
 * ui/news/Model/News, Gallery, ui/notes/model/NoteModel and ui/sat/model/SubjectTeacher read them.
 */
final class NewsNotesEndpoints {
    private NewsNotesEndpoints() {
    }

    static void register(Router router) {
        router.add("news", NewsNotesEndpoints::news);
        router.add("like", NewsNotesEndpoints::like);
        router.add("gallery", NewsNotesEndpoints::gallery);
        router.add("notes", NewsNotesEndpoints::notes);
        router.add("readNote", NewsNotesEndpoints::readNote);
        router.add("answerNote", NewsNotesEndpoints::answerNote);
        router.add("hideNote", NewsNotesEndpoints::hideNote);
        router.add("getClasses", NewsNotesEndpoints::classes);
        router.add("createNote", NewsNotesEndpoints::createNote);
    }

    /** The news of the account's schools, newest first, with likes counted and the account's own like. */
    static Reply news(Request r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : r.store.list("news")) {
            JsonObject n = e.getAsJsonObject();
            if (!inSchools(r, n)) continue;
            JsonObject out = n.deepCopy();
            out.remove("idSchool");
            int likes = 0;
            boolean mine = false;
            for (JsonElement l : r.store.list("newsLikes")) {
                JsonObject like = l.getAsJsonObject();
                if (like.get("idNews").getAsInt() != n.get("idNews").getAsInt()) continue;
                likes++;
                if (like.get("idUserapp").getAsInt() == id(r)) mine = true;
            }
            out.addProperty("likes", likes);
            out.addProperty("userLike", mine);
            rows.add(out);
        }
        rows.sort(Comparator.comparing((JsonObject o) -> o.get("date").getAsString()).reversed());
        return Reply.json(array(rows));
    }

    /** idNews: likes the news, or takes the account's like back. */
    static Reply like(Request r) {
        int idNews = r.integer("idNews");
        JsonObject news = r.store.find("news", "idNews", idNews);
        if (news == null || !inSchools(r, news)) return Reply.status(404, "no such news");
        JsonArray likes = r.store.list("newsLikes");
        for (int i = 0; i < likes.size(); i++) {
            JsonObject l = likes.get(i).getAsJsonObject();
            if (l.get("idNews").getAsInt() == idNews && l.get("idUserapp").getAsInt() == id(r)) {
                likes.remove(i);
                return Reply.ok();
            }
        }
        JsonObject l = new JsonObject();
        l.addProperty("idNews", idNews);
        l.addProperty("idUserapp", id(r));
        likes.add(l);
        return Reply.ok();
    }

    /** The pictures of the account's schools, as {image}. */
    static Reply gallery(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("gallery")) {
            JsonObject g = e.getAsJsonObject();
            if (!inSchools(r, g)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("image", g.get("image").getAsString());
            out.add(o);
        }
        return Reply.json(out);
    }

    /**
     * A teacher's or company's own notes (answers null), or the notes that reached a parent or
     * passenger, with read (opened info note, or answered) and the account's answers. Newest first;
     * hidden notes are left out.
     */
    static Reply notes(Request r) {
        boolean author = isAuthor(r);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : r.store.list("notes")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("hidden").getAsBoolean()) continue;
            if (author ? n.get("idTeacher").getAsInt() != id(r) : !reached(n, id(r))) continue;
            JsonObject out = new JsonObject();
            for (String f : new String[]{"idNote", "title", "subtitle", "date", "hour", "type", "content", "options", "className", "teacher", "needsSign", "created"}) {
                out.add(f, n.get(f));
            }
            JsonObject answer = author ? null : answer(r, n.get("idNote").getAsInt(), id(r));
            if (answer != null) {
                JsonObject a = new JsonObject();
                a.add("reason", answer.get("reason"));
                a.add("options", answer.get("options"));
                out.add("answers", a);
            } else {
                out.add("answers", JsonNull.INSTANCE);
            }
            out.addProperty("read", author || answer != null
                    || findRead(r, n.get("idNote").getAsInt(), id(r)) != null);
            rows.add(out);
        }
        rows.sort(Comparator.comparing((JsonObject o) -> o.get("created").getAsString()).reversed());
        for (JsonObject o : rows) o.remove("created");
        return Reply.json(array(rows));
    }

    /** idNote: the account opened the (info) note; it moves to the archived list. */
    static Reply readNote(Request r) {
        JsonObject n = visibleNote(r, r.integer("idNote"));
        if (n == null) return Reply.status(404, "no such note");
        if (findRead(r, n.get("idNote").getAsInt(), id(r)) == null) {
            JsonObject read = new JsonObject();
            read.addProperty("idNote", n.get("idNote").getAsInt());
            read.addProperty("idUserapp", id(r));
            r.store.list("noteReads").add(read);
        }
        return Reply.ok();
    }

    /**
     * Multipart idNote, answers[i] (1 or 0, one per option), reason, sign (a picture, when the
     * note needs a signature). 404 unknown note, 409 already answered, 400 when the options do
     * not fit the note's type or the signature is missing.
     */
    static Reply answerNote(Request r) {
        JsonObject n = visibleNote(r, r.integer("idNote"));
        if (n == null) return Reply.status(404, "no such note");
        int idNote = n.get("idNote").getAsInt();
        if (answer(r, idNote, id(r)) != null) return Reply.status(409, "note already answered");
        String type = n.get("type").getAsString();
        int count = n.getAsJsonArray("options").size();
        JsonArray chosen = new JsonArray();
        int yes = 0;
        for (int i = 0; i < count; i++) {
            boolean on = "1".equals(r.str("answers[" + i + "]"));
            if (on) yes++;
            chosen.add(on);
        }
        if (type.equals("info") || yes == 0 || (type.startsWith("single") && yes != 1)) {
            return Reply.status(400, "options do not fit a " + type + " note");
        }
        Request.Part sign = r.files.get("sign");
        if (n.get("needsSign").getAsInt() == 1 && (sign == null || sign.body.length == 0)) {
            return Reply.status(400, "this note needs a signature");
        }
        JsonObject a = new JsonObject();
        a.addProperty("idNote", idNote);
        a.addProperty("idUserapp", id(r));
        a.addProperty("reason", type.endsWith("_text") && r.str("reason") != null ? r.str("reason") : "");
        a.add("options", chosen);
        // Only the signature's file name, content type and byte count are recorded. The picture's
        // bytes are not kept, so no later call can return the signed image.
        if (sign != null) {
            JsonObject s = new JsonObject();
            s.addProperty("filename", sign.filename);
            s.addProperty("contentType", sign.contentType);
            s.addProperty("bytes", sign.body.length);
            a.add("sign", s);
        } else {
            a.add("sign", JsonNull.INSTANCE);
        }
        a.addProperty("created", Store.now());
        r.store.list("noteAnswers").add(a);
        return Reply.ok();
    }

    /** idNote: the author deletes the note; nobody sees it any more. 403 for another's note. */
    static Reply hideNote(Request r) {
        JsonObject n = r.store.find("notes", "idNote", r.integer("idNote"));
        if (n == null || n.get("hidden").getAsBoolean()) return Reply.status(404, "no such note");
        if (n.get("idTeacher").getAsInt() != id(r)) return Reply.status(403, "not your note");
        n.addProperty("hidden", true);
        return Reply.ok();
    }

    /** The teacher's classes as the app's SubjectTeacher list. */
    static Reply classes(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("idTeacher") && c.get("idTeacher").getAsInt() == id(r)) out.add(c);
        }
        return Reply.json(out);
    }

    /**
     * Form idClass, title, subtitle, content, date ("yyyy-MM-dd HH:mm" or ""), type, options[i],
     * needsSign. The note reaches the parents of the class's students (a company's note with
     * idClass 0: the passengers of its schools), each of whom gets a notification.
     */
    static Reply createNote(Request r) {
        if (!isAuthor(r)) return Reply.status(403, "only teachers and companies create notes");
        String type = String.valueOf(r.str("type"));
        if (!List.of("info", "multi", "multi_text", "single", "single_text").contains(type)) {
            return Reply.status(400, "unknown note type");
        }
        String title = r.str("title"), content = r.str("content");
        if (title == null || title.isEmpty() || content == null || content.isEmpty()) {
            return Reply.status(400, "title and content are needed");
        }
        JsonArray options = new JsonArray();
        for (Map<String, String> row : r.list("options")) options.add(row.get(""));
        if (!type.equals("info") && options.size() == 0) return Reply.status(400, "options are needed");
        int idClass = r.has("idClass") ? r.integer("idClass") : 0;
        String className = "";
        List<Integer> recipients = new ArrayList<>();
        if (idClass != 0) {
            for (JsonElement e : r.store.list("classes")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("idClass").getAsInt() != idClass) continue;
                className = c.get("className").getAsString();
                if (!c.has("students") || !c.get("students").isJsonArray()) continue;
                for (JsonElement s : c.getAsJsonArray("students")) {
                    JsonObject st = s.getAsJsonObject();
                    if (st.has("idParent") && !recipients.contains(st.get("idParent").getAsInt())) {
                        recipients.add(st.get("idParent").getAsInt());
                    }
                }
            }
            if (className.isEmpty()) return Reply.status(404, "no such class");
        } else {
            for (JsonElement e : r.store.list("accounts")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("permission").getAsString().equals("corporate_passenger") && shareSchool(r.account, a)) {
                    recipients.add(a.get("idUserapp").getAsInt());
                }
            }
        }
        String date = r.str("date") == null ? "" : r.str("date").trim();
        if (date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) date += ":00";
        JsonObject n = new JsonObject();
        int idNote = r.store.nextId("notes", "idNote");
        n.addProperty("idNote", idNote);
        n.addProperty("idClass", idClass);
        n.addProperty("className", className);
        n.addProperty("idTeacher", id(r));
        n.addProperty("teacher", (r.account.get("name").getAsString() + " " + r.account.get("surname1").getAsString()).trim());
        n.addProperty("title", title);
        n.addProperty("subtitle", r.str("subtitle") == null ? "" : r.str("subtitle"));
        n.addProperty("content", content);
        n.addProperty("date", date);
        n.addProperty("hour", date.length() >= 16 ? date.substring(11, 16) : "");
        n.addProperty("type", type);
        n.add("options", options);
        n.addProperty("needsSign", !type.equals("info") && r.has("needsSign") && r.integer("needsSign") == 1 ? 1 : 0);
        n.addProperty("created", Store.now());
        n.addProperty("hidden", false);
        JsonArray to = new JsonArray();
        for (int id : recipients) {
            to.add(id);
            JsonObject notification = new JsonObject();
            notification.addProperty("idNotification", r.store.nextId("notifications", "idNotification"));
            notification.addProperty("idUserapp", id);
            notification.addProperty("type", "note");
            notification.addProperty("title", "New note");
            notification.addProperty("text", title);
            notification.addProperty("created", Store.now());
            notification.addProperty("module", "SchoolNotesTracker");
            notification.add("booking", JsonNull.INSTANCE);
            notification.add("payment", JsonNull.INSTANCE);
            r.store.list("notifications").add(notification);
        }
        n.add("recipients", to);
        r.store.list("notes").add(n);
        return Reply.ok();
    }

    private static boolean isAuthor(Request r) {
        String p = r.account.get("permission").getAsString();
        return p.equals("teacher") || p.equals("corporate");
    }

    private static boolean reached(JsonObject note, int idUserapp) {
        for (JsonElement e : note.getAsJsonArray("recipients")) if (e.getAsInt() == idUserapp) return true;
        return false;
    }

    /** A note that reached the account and is not hidden, or null. */
    private static JsonObject visibleNote(Request r, int idNote) {
        JsonObject n = r.store.find("notes", "idNote", idNote);
        return n == null || n.get("hidden").getAsBoolean() || !reached(n, id(r)) ? null : n;
    }

    private static JsonObject answer(Request r, int idNote, int idUserapp) {
        return match(r.store.list("noteAnswers"), idNote, idUserapp);
    }

    private static JsonObject findRead(Request r, int idNote, int idUserapp) {
        return match(r.store.list("noteReads"), idNote, idUserapp);
    }

    private static JsonObject match(JsonArray list, int idNote, int idUserapp) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("idNote").getAsInt() == idNote && o.get("idUserapp").getAsInt() == idUserapp) return o;
        }
        return null;
    }

    private static boolean inSchools(Request r, JsonObject row) {
        for (JsonElement e : r.account.getAsJsonArray("schools")) {
            if (e.getAsInt() == row.get("idSchool").getAsInt()) return true;
        }
        return false;
    }

    private static boolean shareSchool(JsonObject a, JsonObject b) {
        for (JsonElement x : a.getAsJsonArray("schools")) {
            for (JsonElement y : b.getAsJsonArray("schools")) if (x.getAsInt() == y.getAsInt()) return true;
        }
        return false;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) out.add(o);
        return out;
    }

    private static int id(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }
}
