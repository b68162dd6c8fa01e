package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the endpoints of attendance (ui/sat). Seed lists
 * (seed-attendance.json, described in its "_aboutAttendance"): satClasses, satStudents, satTimetable
 * (the lessons of every school day), satSymbols, satLessons (lessons started on a date),
 * satAttendance, satExcuses. Replies are shaped as the app's ui/sat/model classes read them: Child
 * (getChildrenSat), Schedule (getSubjectsAndExcuses, getClass), SubjectExcuse
 * (getStudentSubjectDate), ChartsSat (getChartSAT). An excuse goes pending (asked of the parent for
 * an absence) -> sent (written by the parent, by updateExcuse or in advance by newExcuse) ->
 * accepted or rejected (validateExcuse).
 */
final class AttendanceEndpoints {
    private AttendanceEndpoints() {
    }

    static void register(Router router) {
        router.add("getChildrenSat", r -> locked(r, AttendanceEndpoints::children));
        router.add("getSubjectsAndExcuses", r -> locked(r, AttendanceEndpoints::teacherSchedule));
        router.add("getClass", r -> locked(r, AttendanceEndpoints::otherClass));
        router.add("getStudentSubjectDate", r -> locked(r, AttendanceEndpoints::subjectsByDate));
        router.add("newExcuse", r -> locked(r, AttendanceEndpoints::newExcuse));
        router.add("readExcuse", r -> locked(r, AttendanceEndpoints::readExcuse));
        router.add("updateExcuse", r -> locked(r, AttendanceEndpoints::updateExcuse));
        router.add("validateExcuse", r -> locked(r, AttendanceEndpoints::validateExcuse));
        router.add("startLesson", r -> locked(r, AttendanceEndpoints::startLesson));
        router.add("updateLessonAttendance", r -> locked(r, AttendanceEndpoints::updateLesson));
        router.add("getChartSAT", r -> locked(r, AttendanceEndpoints::chart));
    }

    private static Reply locked(Request r, Router.Handler h) throws Exception {
        synchronized (r.store) {
            datesFromDaysAgo(r.store);
            return h.handle(r);
        }
    }

    // ----- parent

    /** The account's children, each with today's lessons (status from today's register) and excuses. */
    static Reply children(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject s : rows(r.store, "satStudents")) {
            if (s.get("idParent").getAsInt() != id(r)) continue;
            JsonObject child = new JsonObject();
            child.addProperty("idStudent", s.get("idStudent").getAsInt());
            child.addProperty("name", s.get("name").getAsString());
            child.addProperty("surname1", s.get("surname1").getAsString());
            child.addProperty("surname2", s.get("surname2").getAsString());
            JsonArray subjects = new JsonArray();
            for (JsonObject t : lessonsOfClass(r.store, s.get("idClass").getAsInt())) {
                JsonObject subject = new JsonObject();
                subject.addProperty("idSubject", t.get("idSubjectTimetable").getAsInt());
                subject.addProperty("name", t.get("teacher").getAsString());
                subject.addProperty("subject", t.get("subject").getAsString());
                subject.addProperty("time", t.get("time").getAsString());
                subject.addProperty("surname1", t.get("teacherSurname").getAsString());
                JsonObject a = attendance(r.store, t.get("idSubjectTimetable").getAsInt(), s.get("idStudent").getAsInt(), today());
                subject.addProperty("status", a == null ? "" : statusOf(a));
                subjects.add(subject);
            }
            child.add("subjects", subjects);
            JsonArray excuses = new JsonArray();
            for (JsonObject e : rows(r.store, "satExcuses")) {
                if (e.get("idStudent").getAsInt() == s.get("idStudent").getAsInt()) excuses.add(excuseJson(r.store, e, false));
            }
            child.add("excuses", excuses);
            out.add(child);
        }
        return Reply.json(out);
    }

    /** idStudent, date: the student's lessons of that day, none checked. */
    static Reply subjectsByDate(Request r) {
        JsonObject s = ownChild(r, r.integer("idStudent"));
        if (s == null) return Reply.status(403, "not your child");
        LocalDate.parse(r.str("date"));
        JsonArray out = new JsonArray();
        for (JsonObject t : lessonsOfClass(r.store, s.get("idClass").getAsInt())) {
            JsonObject o = new JsonObject();
            o.addProperty("idSubjectTimetable", t.get("idSubjectTimetable").getAsInt());
            o.addProperty("subject", t.get("subject").getAsString() + " " + hourMinute(t));
            o.addProperty("check", false);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** idStudent, date, message, subjects[i] (idSubjectTimetable), image1/image2/file1/file2: one sent excuse a lesson. */
    static Reply newExcuse(Request r) {
        JsonObject s = ownChild(r, r.integer("idStudent"));
        if (s == null) return Reply.status(403, "not your child");
        String date = LocalDate.parse(r.str("date")).toString();
        List<Map<String, String>> subjects = r.list("subjects");
        if (subjects.isEmpty()) return Reply.status(400, "no subjects");
        for (Map<String, String> row : subjects) {
            JsonObject lesson = r.store.find("satTimetable", "idSubjectTimetable", Integer.parseInt(row.get("").trim()));
            if (lesson == null || lesson.get("idClass").getAsInt() != s.get("idClass").getAsInt()) return Reply.status(400, "not a lesson of the student");
        }
        for (Map<String, String> row : subjects) {
            JsonObject e = new JsonObject();
            int idExcuse = r.store.nextId("satExcuses", "idExcuse");
            e.addProperty("idExcuse", idExcuse);
            e.addProperty("idStudent", s.get("idStudent").getAsInt());
            e.addProperty("idSubjectTimetable", Integer.parseInt(row.get("").trim()));
            e.addProperty("date", date);
            e.addProperty("message", r.str("message"));
            e.addProperty("type", "sent");
            e.addProperty("reason", "");
            e.addProperty("read", true);
            for (String slot : new String[] {"image1", "image2", "file1", "file2"}) e.addProperty(slot, fileUrl(r, idExcuse, slot));
            r.store.list("satExcuses").add(e);
        }
        return Reply.ok();
    }

    /** idExcuse: the parent has opened it. */
    static Reply readExcuse(Request r) {
        JsonObject e = r.store.find("satExcuses", "idExcuse", r.integer("idExcuse"));
        if (e == null || ownChild(r, e.get("idStudent").getAsInt()) == null) return Reply.status(404, "no such excuse");
        e.addProperty("read", true);
        return Reply.ok();
    }

    /** idExcuse, message, image1/image2/file1/file2: the parent writes a pending excuse, which is then sent. */
    static Reply updateExcuse(Request r) {
        JsonObject e = r.store.find("satExcuses", "idExcuse", r.integer("idExcuse"));
        if (e == null || ownChild(r, e.get("idStudent").getAsInt()) == null) return Reply.status(404, "no such excuse");
        if (!"pending".equals(e.get("type").getAsString())) return Reply.status(409, "excuse already sent");
        e.addProperty("message", r.str("message"));
        for (String slot : new String[] {"image1", "image2", "file1", "file2"}) {
            if (r.files.containsKey(slot)) e.addProperty(slot, fileUrl(r, e.get("idExcuse").getAsInt(), slot));
        }
        e.addProperty("type", "sent");
        return Reply.ok();
    }

    /** idStudent: the student's counts of present, absent, late and other (a late with a reason). */
    static Reply chart(Request r) {
        JsonObject s = ownChild(r, r.integer("idStudent"));
        if (s == null) return Reply.status(403, "not your child");
        int idStudent = s.get("idStudent").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject a : rows(r.store, "satAttendance")) if (a.get("idStudent").getAsInt() == idStudent) mine.add(a);
        List<JsonObject> lessons = lessonsOfClass(r.store, s.get("idClass").getAsInt());
        JsonObject out = new JsonObject();
        String today = today();
        List<JsonObject> ofToday = new ArrayList<>();
        for (JsonObject a : mine) if (a.get("date").getAsString().equals(today)) ofToday.add(a);
        out.add("today", counts("today", today, ofToday, lessons.size()));
        JsonArray subjects = new JsonArray();
        for (JsonObject t : lessons) {
            List<JsonObject> ofLesson = new ArrayList<>();
            for (JsonObject a : mine) if (a.get("idSubjectTimetable").getAsInt() == t.get("idSubjectTimetable").getAsInt()) ofLesson.add(a);
            subjects.add(counts(t.get("subject").getAsString(), "", ofLesson, 0));
        }
        out.add("subjects", subjects);
        JsonArray twoWeeks = new JsonArray();
        for (int daysAgo = 13; daysAgo >= 0; daysAgo--) {
            String day = LocalDate.now().minusDays(daysAgo).toString();
            List<JsonObject> ofDay = new ArrayList<>();
            for (JsonObject a : mine) if (a.get("date").getAsString().equals(day)) ofDay.add(a);
            twoWeeks.add(counts("", day, ofDay, 0));
        }
        out.add("twoWeeks", twoWeeks);
        out.add("global", counts("", "", mine, 0));
        return Reply.json(out);
    }

    // ----- teacher

    /** Today's lessons of the teacher with their registers, the excuses of those lessons, every class and the symbols. */
    static Reply teacherSchedule(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "not a teacher");
        List<JsonObject> lessons = new ArrayList<>();
        for (JsonObject t : rows(r.store, "satTimetable")) if (t.get("idTeacher").getAsInt() == id(r)) lessons.add(t);
        return Reply.json(schedule(r.store, lessons));
    }

    /** idClass: today's lessons of that class (any teacher's) with their registers. */
    static Reply otherClass(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "not a teacher");
        if (r.store.find("satClasses", "idClass", r.integer("idClass")) == null) return Reply.status(404, "no such class");
        return Reply.json(schedule(r.store, lessonsOfClass(r.store, r.integer("idClass"))));
    }

    /** idSubjectTimetable, dateStart, students[i][idStudent|status|reason|idAttendanceSymbol]: starts today's lesson. */
    static Reply startLesson(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "not a teacher");
        JsonObject t = r.store.find("satTimetable", "idSubjectTimetable", r.integer("idSubjectTimetable"));
        if (t == null) return Reply.status(404, "no such lesson");
        if (lessonStarted(r.store, t.get("idSubjectTimetable").getAsInt())) return Reply.status(409, "lesson already started");
        JsonObject started = new JsonObject();
        started.addProperty("idSubjectTimetable", t.get("idSubjectTimetable").getAsInt());
        started.addProperty("date", today());
        started.addProperty("dateStart", r.str("dateStart"));
        r.store.list("satLessons").add(started);
        return register(r, t);
    }

    /** idSubjectTimetable, students[i][...]: changes the register of a lesson started today. */
    static Reply updateLesson(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "not a teacher");
        JsonObject t = r.store.find("satTimetable", "idSubjectTimetable", r.integer("idSubjectTimetable"));
        if (t == null) return Reply.status(404, "no such lesson");
        if (!lessonStarted(r.store, t.get("idSubjectTimetable").getAsInt())) return Reply.status(409, "lesson not started");
        return register(r, t);
    }

    /** idExcuse, status (accepted or rejected), reason. */
    static Reply validateExcuse(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "not a teacher");
        JsonObject e = r.store.find("satExcuses", "idExcuse", r.integer("idExcuse"));
        if (e == null) return Reply.status(404, "no such excuse");
        String status = r.str("status");
        if (!"accepted".equals(status) && !"rejected".equals(status)) return Reply.status(400, "unknown status " + status);
        if ("pending".equals(e.get("type").getAsString())) return Reply.status(409, "the parent has not sent it yet");
        e.addProperty("type", status);
        e.addProperty("reason", "rejected".equals(status) ? String.valueOf(r.str("reason")) : "");
        return Reply.ok();
    }

    private static Reply register(Request r, JsonObject t) {
        int idLesson = t.get("idSubjectTimetable").getAsInt();
        List<Map<String, String>> students = r.list("students");
        for (Map<String, String> row : students) {
            JsonObject s = r.store.find("satStudents", "idStudent", Integer.parseInt(row.get("idStudent")));
            if (s == null || s.get("idClass").getAsInt() != t.get("idClass").getAsInt()) return Reply.status(400, "not a student of the class");
            if (r.store.find("satSymbols", "idAttendanceSymbol", Integer.parseInt(row.get("idAttendanceSymbol"))) == null) return Reply.status(400, "unknown symbol");
        }
        for (Map<String, String> row : students) {
            int idStudent = Integer.parseInt(row.get("idStudent"));
            JsonObject a = attendance(r.store, idLesson, idStudent, today());
            if (a == null) {
                a = new JsonObject();
                a.addProperty("idSubjectTimetable", idLesson);
                a.addProperty("idStudent", idStudent);
                a.addProperty("date", today());
                r.store.list("satAttendance").add(a);
            }
            a.addProperty("status", row.get("status"));
            a.addProperty("reason", row.getOrDefault("reason", ""));
            a.addProperty("idAttendanceSymbol", Integer.parseInt(row.get("idAttendanceSymbol")));
        }
        return Reply.ok();
    }

    private static JsonObject schedule(Store store, List<JsonObject> lessons) {
        JsonObject out = new JsonObject();
        JsonArray subjects = new JsonArray();
        List<Integer> ids = new ArrayList<>();
        for (JsonObject t : lessons) {
            int idLesson = t.get("idSubjectTimetable").getAsInt();
            ids.add(idLesson);
            JsonObject o = new JsonObject();
            o.addProperty("idSubjectTimetable", idLesson);
            o.addProperty("subject", t.get("subject").getAsString());
            o.addProperty("idClass", t.get("idClass").getAsInt());
            o.addProperty("className", store.find("satClasses", "idClass", t.get("idClass").getAsInt()).get("className").getAsString());
            o.addProperty("time", t.get("time").getAsString());
            o.addProperty("started", lessonStarted(store, idLesson));
            JsonArray students = new JsonArray();
            for (JsonObject s : rows(store, "satStudents")) {
                if (s.get("idClass").getAsInt() != t.get("idClass").getAsInt()) continue;
                JsonObject a = attendance(store, idLesson, s.get("idStudent").getAsInt(), today());
                JsonObject st = new JsonObject();
                st.addProperty("idStudent", s.get("idStudent").getAsInt());
                st.addProperty("name", s.get("name").getAsString());
                st.addProperty("surname1", s.get("surname1").getAsString());
                st.addProperty("status", a == null ? "" : a.get("status").getAsString());
                st.addProperty("reason", a == null ? "" : a.get("reason").getAsString());
                st.addProperty("nfc", s.get("nfc").getAsString());
                // Not taken yet: the first symbol (present), as the register starts.
                JsonObject symbol = a == null ? rows(store, "satSymbols").get(0)
                        : store.find("satSymbols", "idAttendanceSymbol", a.get("idAttendanceSymbol").getAsInt());
                st.add("attendanceStatusSymbol", symbol.deepCopy());
                students.add(st);
            }
            o.add("students", students);
            subjects.add(o);
        }
        out.add("subjects", subjects);
        JsonArray excuses = new JsonArray();
        for (JsonObject e : rows(store, "satExcuses")) {
            if (ids.contains(e.get("idSubjectTimetable").getAsInt())) excuses.add(excuseJson(store, e, true));
        }
        out.add("excuses", excuses);
        out.add("classes", store.list("satClasses").deepCopy());
        out.add("symbols", store.list("satSymbols").deepCopy());
        return out;
    }

    // ----- shared

    /** model Excuse: name and surname1 are the student's for a teacher, the lesson's teacher's for a parent. */
    private static JsonObject excuseJson(Store store, JsonObject e, boolean forTeacher) {
        JsonObject t = store.find("satTimetable", "idSubjectTimetable", e.get("idSubjectTimetable").getAsInt());
        JsonObject s = store.find("satStudents", "idStudent", e.get("idStudent").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("idExcuse", e.get("idExcuse").getAsInt());
        o.addProperty("idStudent", e.get("idStudent").getAsInt());
        o.addProperty("date", e.get("date").getAsString());
        o.addProperty("message", e.get("message").getAsString());
        o.addProperty("type", e.get("type").getAsString());
        for (String slot : new String[] {"file1", "file2", "image1", "image2"}) o.addProperty(slot, e.get(slot).getAsString());
        o.addProperty("subject", t.get("subject").getAsString());
        o.addProperty("time", t.get("time").getAsString());
        o.addProperty("name", forTeacher ? s.get("name").getAsString() : t.get("teacher").getAsString());
        o.addProperty("surname1", forTeacher ? s.get("surname1").getAsString() : t.get("teacherSurname").getAsString());
        return o;
    }

    private static JsonObject counts(String subject, String date, List<JsonObject> rows, int totalClassesToday) {
        int present = 0, absent = 0, late = 0, other = 0;
        for (JsonObject a : rows) {
            switch (statusOf(a)) {
                case "present": present++; break;
                case "absent": absent++; break;
                case "late": late++; break;
                default: other++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("subject", subject);
        o.addProperty("present", present);
        o.addProperty("absent", absent);
        o.addProperty("other", other);
        o.addProperty("late", late);
        o.addProperty("date", date);
        o.addProperty("totalClassesToday", totalClassesToday);
        return o;
    }

    /** The register's status; the app sends "other" as late with a reason. */
    private static String statusOf(JsonObject a) {
        String status = a.get("status").getAsString();
        if ("late".equals(status) && !a.get("reason").getAsString().isEmpty()) return "other";
        return status;
    }

    private static JsonObject attendance(Store store, int idLesson, int idStudent, String date) {
        for (JsonObject a : rows(store, "satAttendance")) {
            if (a.get("idSubjectTimetable").getAsInt() == idLesson && a.get("idStudent").getAsInt() == idStudent
                    && a.get("date").getAsString().equals(date)) return a;
        }
        return null;
    }

    private static boolean lessonStarted(Store store, int idLesson) {
        for (JsonObject l : rows(store, "satLessons")) {
            if (l.get("idSubjectTimetable").getAsInt() == idLesson && l.get("date").getAsString().equals(today())) return true;
        }
        return false;
    }

    private static List<JsonObject> lessonsOfClass(Store store, int idClass) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : rows(store, "satTimetable")) if (t.get("idClass").getAsInt() == idClass) out.add(t);
        out.sort((a, b) -> a.get("time").getAsString().compareTo(b.get("time").getAsString()));
        return out;
    }

    private static JsonObject ownChild(Request r, int idStudent) {
        JsonObject s = r.store.find("satStudents", "idStudent", idStudent);
        return s != null && s.get("idParent").getAsInt() == id(r) ? s : null;
    }

    private static String fileUrl(Request r, int idExcuse, String slot) {
        Request.Part part = r.files.get(slot);
        return part == null ? "" : "https://media.example/excuses/" + idExcuse + "/" + slot + "-" + part.filename;
    }

    private static String hourMinute(JsonObject t) {
        String[] hm = t.get("time").getAsString().split(":");
        return hm[0] + ":" + hm[1];
    }

    /** Seed rows may give daysAgo instead of date: it becomes the date of the day the stand-in runs. */
    private static void datesFromDaysAgo(Store store) {
        for (String list : new String[] {"satLessons", "satAttendance", "satExcuses"}) {
            for (JsonObject o : rows(store, list)) {
                if (!o.has("daysAgo")) continue;
                o.addProperty("date", LocalDate.now().minusDays(o.get("daysAgo").getAsInt()).toString());
                o.remove("daysAgo");
            }
        }
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static List<JsonObject> rows(Store store, String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.list(list)) out.add(e.getAsJsonObject());
        return out;
    }

    private static int id(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }
}
