/*
 * Builds the parent's and teacher's performance views from the store's perf* lists, tying each
 * exam or homework to a class through its subject. Parents are checked through a student's
 * idParent, and teachers through the "classes" list. Marks, signatures and achievement links are
 * kept only as entries added to or changed in those lists.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the endpoints of performance (ui/performance). Seed lists
 * (seed-performance.json): "perfStudents" {idStudent, idParent, idClass, name, surname1},
 * "perfSubjects" {idSubject, idClass, subject}, "perfMarks" (the mark scale, best first),
 * "perfExams" {idExam, idSubject, title, created, marks [{idStudent, mark}]}, "perfHomework"
 * {idHomework, idSubject, title, description, created, marks, signs [{idStudent, sign, signed,
 * bytes}]}, "perfImages" {idImage, image}, "perfAchievements" {idAchievement, idSchool, idImage,
 * title, description} and "perfStudentAchievements" {idStudent, idAchievement}. A parent reaches
 * the students whose idParent is the account; a teacher the classes of seed-newsnotes.json's
 * "classes" whose idTeacher is the account. Replies are shaped as the app's
 * ui/performance/model classes and ui/sat/model/Subject read them. A mark "" or "..." (the app's
 * placeholder for no mark) clears the student's mark.
 */
final class PerformanceEndpoints {
    private PerformanceEndpoints() {
    }

    static void register(Router router) {
        router.add("getChildrenPerformance", PerformanceEndpoints::children);
        router.add("signHomework", PerformanceEndpoints::signHomework);
        router.add("getMySubjectByStudent", PerformanceEndpoints::subjectsOfChild);
        router.add("getChartPerfomance", PerformanceEndpoints::chart);
        router.add("getPerformanceTeacher", PerformanceEndpoints::performanceTeacher);
        // getSubjects/idClass/{idClass}
        router.add("getSubjects", PerformanceEndpoints::subjectsOfClass);
        router.add("getMarks", r -> Reply.json(r.store.list("perfMarks").deepCopy()));
        router.add("createUpdateExam", r -> createUpdate(r, "perfExams", "idExam"));
        router.add("createUpdateHomework", r -> createUpdate(r, "perfHomework", "idHomework"));
        router.add("assignAchievement", r -> assign(r, true));
        router.add("unassignAchievement", r -> assign(r, false));
        router.add("createAchievement", PerformanceEndpoints::createAchievement);
    }

    /** The account's children as PerformanceChild: achievements, exams and homework with marks and signatures. */
    static Reply children(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("perfStudents")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("idParent").getAsInt() != id(r)) continue;
            int idStudent = s.get("idStudent").getAsInt();
            JsonObject c = new JsonObject();
            c.addProperty("idStudent", idStudent);
            c.add("name", s.get("name"));
            c.add("surname1", s.get("surname1"));
            c.add("achievements", achievementsOf(r, idStudent));
            JsonArray exams = new JsonArray();
            for (JsonObject x : ofClass(r, "perfExams", s.get("idClass").getAsInt())) {
                JsonObject o = new JsonObject();
                o.add("idExam", x.get("idExam"));
                o.add("title", x.get("title"));
                o.add("created", x.get("created"));
                o.addProperty("mark", markOf(x, idStudent));
                exams.add(o);
            }
            c.add("exams", exams);
            JsonArray homework = new JsonArray();
            for (JsonObject h : ofClass(r, "perfHomework", s.get("idClass").getAsInt())) {
                JsonObject o = new JsonObject();
                o.add("idHomework", h.get("idHomework"));
                o.add("title", h.get("title"));
                o.add("created", h.get("created"));
                o.add("description", h.get("description"));
                JsonObject sign = signOf(h, idStudent);
                o.addProperty("sign", sign == null ? "" : sign.get("sign").getAsString());
                o.addProperty("mark", markOf(h, idStudent));
                homework.add(o);
            }
            c.add("homework", homework);
            out.add(c);
        }
        return Reply.json(out);
    }

    /** Multipart idStudent, idHomework, sign (the picture). 403 not the account's child, 404, 400 no picture, 409 signed. */
    static Reply signHomework(Request r) {
        JsonObject s = ownChild(r);
        if (s == null) return Reply.status(403, "not your child");
        JsonObject h = r.store.find("perfHomework", "idHomework", r.integer("idHomework"));
        if (h == null || classOf(r, h) != s.get("idClass").getAsInt()) return Reply.status(404, "no such homework");
        Request.Part file = r.files.get("sign");
        if (file == null || file.body.length == 0) return Reply.status(400, "no signature");
        int idStudent = s.get("idStudent").getAsInt();
        if (signOf(h, idStudent) != null) return Reply.status(409, "already signed");
        JsonObject sign = new JsonObject();
        sign.addProperty("idStudent", idStudent);
        // The stored sign address is built from the homework and student ids under a reserved
        // example domain, so it points at no real file. Of the uploaded picture, only its byte
        // count is kept.
        sign.addProperty("sign", "https://media.example/signs/" + h.get("idHomework").getAsInt() + "-" + idStudent + ".jpg");
        sign.addProperty("signed", Store.now());
        sign.addProperty("bytes", file.body.length);
        h.getAsJsonArray("signs").add(sign);
        return Reply.ok();
    }

    /** idStudent: the subjects of the child's class, as Subject. */
    static Reply subjectsOfChild(Request r) {
        JsonObject s = ownChild(r);
        if (s == null) return Reply.status(403, "not your child");
        return Reply.json(subjects(r, s.get("idClass").getAsInt()));
    }

    /**
     * idStudent, idSubject: ChartsPerf. exam: for each mark of the scale, how many of the subject's
     * exams the child got it in; homework: the subject's homework (totalHomeworkWithSign,
     * totalHomeworkWithNote), how many are signed (sign), and one note per marked homework whose
     * value is the mark's place on the scale counted from the bottom (1 the lowest).
     */
    static Reply chart(Request r) {
        JsonObject s = ownChild(r);
        if (s == null) return Reply.status(403, "not your child");
        JsonObject subject = r.store.find("perfSubjects", "idSubject", r.integer("idSubject"));
        if (subject == null || subject.get("idClass").getAsInt() != s.get("idClass").getAsInt()) {
            return Reply.status(404, "no such subject");
        }
        int idStudent = s.get("idStudent").getAsInt(), idSubject = subject.get("idSubject").getAsInt();
        List<String> scale = scale(r);
        JsonArray exam = new JsonArray();
        for (String mark : scale) {
            int count = 0;
            for (JsonElement e : r.store.list("perfExams")) {
                JsonObject x = e.getAsJsonObject();
                if (x.get("idSubject").getAsInt() == idSubject && mark.equals(markOf(x, idStudent))) count++;
            }
            exam.add(chartMark(mark, count));
        }
        int total = 0, signed = 0;
        JsonArray notes = new JsonArray();
        for (JsonElement e : r.store.list("perfHomework")) {
            JsonObject h = e.getAsJsonObject();
            if (h.get("idSubject").getAsInt() != idSubject) continue;
            total++;
            if (signOf(h, idStudent) != null) signed++;
            String mark = markOf(h, idStudent);
            if (!mark.isEmpty()) notes.add(chartMark(mark, scale.size() - scale.indexOf(mark)));
        }
        JsonObject homework = new JsonObject();
        homework.addProperty("totalHomeworkWithSign", total);
        homework.addProperty("sign", signed);
        homework.addProperty("totalHomeworkWithNote", total);
        homework.add("notes", notes);
        JsonObject out = new JsonObject();
        out.add("exam", exam);
        out.add("homework", homework);
        return Reply.json(out);
    }

    /**
     * idClass (one of the teacher's): PerformanceTeacher with the school's achievements and icons,
     * the class's exams and homework with every student's mark, and its students with their
     * achievements.
     */
    static Reply performanceTeacher(Request r) {
        int idClass = r.integer("idClass");
        if (!teaches(r, idClass)) return Reply.status(403, "not your class");
        JsonObject out = new JsonObject();
        out.addProperty("idStudent", 0);
        out.addProperty("name", "");
        out.addProperty("surname1", "");
        JsonArray achievements = new JsonArray();
        for (JsonElement e : r.store.list("perfAchievements")) {
            if (inSchools(r, e.getAsJsonObject().get("idSchool").getAsInt())) achievements.add(achievement(r, e.getAsJsonObject()));
        }
        out.add("achievements", achievements);
        out.add("images", r.store.list("perfImages").deepCopy());
        List<JsonObject> students = studentsOf(r, idClass);
        out.add("exams", teacherRows(r, "perfExams", idClass, students));
        out.add("homework", teacherRows(r, "perfHomework", idClass, students));
        JsonArray children = new JsonArray();
        for (JsonObject s : students) {
            JsonObject c = new JsonObject();
            c.add("idStudent", s.get("idStudent"));
            c.add("name", s.get("name"));
            c.add("surname1", s.get("surname1"));
            c.add("achievements", achievementsOf(r, s.get("idStudent").getAsInt()));
            c.addProperty("mark", "...");
            children.add(c);
        }
        out.add("students", children);
        return Reply.json(out);
    }

    /** path idClass, {idClass}: the subjects of one of the teacher's classes. */
    static Reply subjectsOfClass(Request r) {
        if (r.path.size() < 2) return Reply.status(400, "no class");
        int idClass = Integer.parseInt(r.path.get(1));
        if (!teaches(r, idClass)) return Reply.status(403, "not your class");
        return Reply.json(subjects(r, idClass));
    }

    /**
     * idSubject (of one of the teacher's classes), title, [description], idExam or idHomework (0:
     * a new one), students[i][idStudent|mark] (students of that class, marks of the scale, or ""
     * / "..." for none). 400 on a bad field, 404 an unknown item.
     */
    static Reply createUpdate(Request r, String list, String idField) {
        JsonObject subject = r.has("idSubject") ? r.store.find("perfSubjects", "idSubject", r.integer("idSubject")) : null;
        if (subject == null) return Reply.status(400, "unknown subject");
        int idClass = subject.get("idClass").getAsInt();
        if (!teaches(r, idClass)) return Reply.status(403, "not your class");
        String title = r.str("title");
        if (title == null || title.isEmpty()) return Reply.status(400, "title is empty");
        List<String> scale = scale(r);
        JsonArray marks = new JsonArray();
        for (Map<String, String> row : r.list("students")) {
            JsonObject s = r.store.find("perfStudents", "idStudent", row.get("idStudent"));
            if (s == null || s.get("idClass").getAsInt() != idClass) return Reply.status(400, "not a student of the class: " + row.get("idStudent"));
            String mark = row.get("mark") == null ? "" : row.get("mark");
            if (mark.equals("...")) mark = "";
            if (!mark.isEmpty() && !scale.contains(mark)) return Reply.status(400, "unknown mark " + mark);
            if (mark.isEmpty()) continue;
            JsonObject m = new JsonObject();
            m.add("idStudent", s.get("idStudent"));
            m.addProperty("mark", mark);
            marks.add(m);
        }
        int idItem = r.has(idField) ? r.integer(idField) : 0;
        JsonObject item;
        if (idItem == 0) {
            item = new JsonObject();
            item.addProperty(idField, r.store.nextId(list, idField));
            item.addProperty("created", Store.now());
            if (list.equals("perfHomework")) item.add("signs", new JsonArray());
            r.store.list(list).add(item);
        } else {
            item = r.store.find(list, idField, idItem);
            if (item == null || !teaches(r, classOf(r, item))) return Reply.status(404, "no such item");
        }
        item.add("idSubject", subject.get("idSubject"));
        item.addProperty("title", title);
        if (list.equals("perfHomework")) item.addProperty("description", r.str("description") == null ? "" : r.str("description"));
        item.add("marks", marks);
        return Reply.ok();
    }

    /** idAchievement (of the teacher's school), idStudent (of the teacher's classes). 409 assigned twice, 404 not assigned. */
    static Reply assign(Request r, boolean add) {
        JsonObject a = r.store.find("perfAchievements", "idAchievement", r.integer("idAchievement"));
        if (a == null || !inSchools(r, a.get("idSchool").getAsInt())) return Reply.status(404, "no such achievement");
        JsonObject s = r.store.find("perfStudents", "idStudent", r.integer("idStudent"));
        if (s == null || !teaches(r, s.get("idClass").getAsInt())) return Reply.status(403, "not your student");
        JsonArray links = r.store.list("perfStudentAchievements");
        for (Iterator<JsonElement> it = links.iterator(); it.hasNext(); ) {
            JsonObject l = it.next().getAsJsonObject();
            if (l.get("idStudent").getAsInt() == s.get("idStudent").getAsInt()
                    && l.get("idAchievement").getAsInt() == a.get("idAchievement").getAsInt()) {
                if (add) return Reply.status(409, "already assigned");
                it.remove();
                return Reply.ok();
            }
        }
        if (!add) return Reply.status(404, "not assigned");
        JsonObject l = new JsonObject();
        l.add("idStudent", s.get("idStudent"));
        l.add("idAchievement", a.get("idAchievement"));
        links.add(l);
        return Reply.ok();
    }

    /** title, description, idImage: a new achievement of the teacher's school. */
    static Reply createAchievement(Request r) {
        if (!"teacher".equals(r.account.get("permission").getAsString())) return Reply.status(403, "teachers only");
        String title = r.str("title"), description = r.str("description");
        if (title == null || title.isEmpty() || description == null || description.isEmpty()) return Reply.status(400, "title and description are needed");
        if (!r.has("idImage") || r.store.find("perfImages", "idImage", r.integer("idImage")) == null) return Reply.status(400, "unknown image");
        JsonObject a = new JsonObject();
        a.addProperty("idAchievement", r.store.nextId("perfAchievements", "idAchievement"));
        a.addProperty("idSchool", r.account.getAsJsonArray("schools").get(0).getAsInt());
        a.addProperty("idImage", r.integer("idImage"));
        a.addProperty("title", title);
        a.addProperty("description", description);
        r.store.list("perfAchievements").add(a);
        return Reply.ok();
    }

    // ---- helpers ----

    private static JsonArray teacherRows(Request r, String list, int idClass, List<JsonObject> students) {
        JsonArray rows = new JsonArray();
        for (JsonObject x : ofClass(r, list, idClass)) {
            JsonObject o = new JsonObject();
            boolean homework = list.equals("perfHomework");
            o.add(homework ? "idHomework" : "idExam", x.get(homework ? "idHomework" : "idExam"));
            o.add("title", x.get("title"));
            o.add("created", x.get("created"));
            if (homework) o.add("description", x.get("description"));
            o.add("subject", r.store.find("perfSubjects", "idSubject", x.get("idSubject").getAsInt()).get("subject"));
            o.add("idSubject", x.get("idSubject"));
            JsonArray marks = new JsonArray();
            for (JsonObject s : students) {
                JsonObject m = new JsonObject();
                m.add("idStudent", s.get("idStudent"));
                m.add("name", s.get("name"));
                m.add("surname1", s.get("surname1"));
                m.addProperty("mark", markOf(x, s.get("idStudent").getAsInt()));
                marks.add(m);
            }
            o.add("students", marks);
            rows.add(o);
        }
        return rows;
    }

    /** The exams or homework of the class's subjects, newest first. */
    private static List<JsonObject> ofClass(Request r, String list, int idClass) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : r.store.list(list)) {
            if (classOf(r, e.getAsJsonObject()) == idClass) rows.add(e.getAsJsonObject());
        }
        rows.sort(Comparator.comparing((JsonObject o) -> o.get("created").getAsString()).reversed());
        return rows;
    }

    private static int classOf(Request r, JsonObject item) {
        JsonObject subject = r.store.find("perfSubjects", "idSubject", item.get("idSubject").getAsInt());
        return subject == null ? 0 : subject.get("idClass").getAsInt();
    }

    private static JsonArray subjects(Request r, int idClass) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("perfSubjects")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("idClass").getAsInt() != idClass) continue;
            JsonObject o = new JsonObject();
            o.add("idSubject", s.get("idSubject"));
            o.addProperty("name", "");
            o.add("subject", s.get("subject"));
            o.addProperty("time", "");
            o.addProperty("surname1", "");
            o.addProperty("status", "");
            out.add(o);
        }
        return out;
    }

    private static List<JsonObject> studentsOf(Request r, int idClass) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.store.list("perfStudents")) {
            if (e.getAsJsonObject().get("idClass").getAsInt() == idClass) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonArray achievementsOf(Request r, int idStudent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("perfStudentAchievements")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("idStudent").getAsInt() != idStudent) continue;
            JsonObject a = r.store.find("perfAchievements", "idAchievement", l.get("idAchievement").getAsInt());
            if (a != null) out.add(achievement(r, a));
        }
        return out;
    }

    private static JsonObject achievement(Request r, JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("idAchievement", a.get("idAchievement"));
        o.add("title", a.get("title"));
        o.add("description", a.get("description"));
        JsonObject image = r.store.find("perfImages", "idImage", a.get("idImage").getAsInt());
        o.addProperty("image", image == null ? "" : image.get("image").getAsString());
        return o;
    }

    private static JsonObject chartMark(String mark, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("mark", mark);
        o.addProperty("value", value);
        return o;
    }

    /** The student's mark in an exam or homework, or "". */
    private static String markOf(JsonObject item, int idStudent) {
        for (JsonElement e : item.getAsJsonArray("marks")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("idStudent").getAsInt() == idStudent) return m.get("mark").getAsString();
        }
        return "";
    }

    private static JsonObject signOf(JsonObject homework, int idStudent) {
        for (JsonElement e : homework.getAsJsonArray("signs")) {
            if (e.getAsJsonObject().get("idStudent").getAsInt() == idStudent) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<String> scale(Request r) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : r.store.list("perfMarks")) out.add(e.getAsString());
        return out;
    }

    /** The student of the idStudent field when the account is its parent, else null. */
    private static JsonObject ownChild(Request r) {
        if (!r.has("idStudent")) return null;
        JsonObject s = r.store.find("perfStudents", "idStudent", r.integer("idStudent"));
        return s != null && s.get("idParent").getAsInt() == id(r) ? s : null;
    }

    private static boolean teaches(Request r, int idClass) {
        for (JsonElement e : r.store.list("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("idClass").getAsInt() == idClass && c.get("idTeacher").getAsInt() == id(r)) return true;
        }
        return false;
    }

    private static boolean inSchools(Request r, int idSchool) {
        for (JsonElement e : r.account.getAsJsonArray("schools")) if (e.getAsInt() == idSchool) return true;
        return false;
    }

    private static int id(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }
}
