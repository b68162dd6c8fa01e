package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the endpoints of calendar, events and surveys (ui/CalendarActivity,
 * ui/EventDetailActivity, ui/feedback/FeedbackModuleActivity, ui/FeedbackChannelActivity).
 * Seed lists (seed-surveys.json): "surveys" {idSurvey, idSchool, name, created, questions: [{idQuestion,
 * idAnswer, question, type (text, numeric, simple, multiple), answer1..answer5, numericMin, numericMax,
 * text}]}; "events" {idEvent, idSchool, title, subtitle, dateStart, dateEnd, hour, img, content,
 * idFeedbackChannel (an idSurvey, or 0)}; "surveyAnswers" {idUserapp, idSurvey, created, answers: [{idAnswer,
 * idQuestion, answer1..answer5, num, text}]}, one per account and survey, written by answerSurvey.
 */
final class SurveyEndpoints {
    private SurveyEndpoints() {
    }

    static void register(Router router) {
        router.add("events", SurveyEndpoints::events);
        router.add("get_surveys", SurveyEndpoints::surveys);
        router.add("get_info_surveys", SurveyEndpoints::infoSurvey);
        router.add("answerSurvey", SurveyEndpoints::answerSurvey);
    }

    /** The events of the account's schools as model/EventModel.kt, each with its survey's questions. */
    static Reply events(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("events")) {
            JsonObject event = e.getAsJsonObject();
            if (!inSchool(r, event.get("idSchool").getAsInt())) continue;
            JsonObject o = event.deepCopy();
            o.remove("idSchool");
            int idSurvey = event.get("idFeedbackChannel").getAsInt();
            JsonObject survey = idSurvey == 0 ? null : r.store.find("surveys", "idSurvey", idSurvey);
            o.add("survey", survey == null ? new JsonArray() : questions(survey));
            o.addProperty("isSurveyAnswered", survey != null && answered(r, idSurvey));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** The surveys of the account's schools as model/SurveyFC.kt. */
    static Reply surveys(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("surveys")) {
            JsonObject s = e.getAsJsonObject();
            if (!inSchool(r, s.get("idSchool").getAsInt())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("idSurvey", s.get("idSurvey").getAsInt());
            o.addProperty("name", s.get("name").getAsString());
            o.addProperty("idSchool", s.get("idSchool").getAsInt());
            o.addProperty("idSurveyAnswered", answered(r, s.get("idSurvey").getAsInt()));
            o.addProperty("created", s.get("created").getAsString());
            out.add(o);
        }
        return Reply.json(out);
    }

    /** idSurvey: the survey's questions as model/Survey.kt rows. */
    static Reply infoSurvey(Request r) {
        JsonObject survey = r.has("idSurvey") ? r.store.find("surveys", "idSurvey", r.integer("idSurvey")) : null;
        if (survey == null || !inSchool(r, survey.get("idSchool").getAsInt())) return Reply.status(404, "unknown survey");
        return Reply.json(questions(survey));
    }

    /**
     * idSurvey, answers[i][answer1..answer5|num|text|idAnswer]: the account's answers to the survey,
     * one per question (idAnswer names the question). They replace any earlier answers of the account.
     */
    static Reply answerSurvey(Request r) {
        JsonObject survey = r.has("idSurvey") ? r.store.find("surveys", "idSurvey", r.integer("idSurvey")) : null;
        if (survey == null || !inSchool(r, survey.get("idSchool").getAsInt())) return Reply.status(404, "unknown survey");
        JsonArray questions = survey.getAsJsonArray("questions");
        List<Map<String, String>> rows = r.list("answers");
        if (rows.size() != questions.size()) return Reply.status(400, "one answer per question expected");
        JsonArray answers = new JsonArray();
        for (Map<String, String> row : rows) {
            JsonObject question = null;
            for (JsonElement q : questions) {
                if (String.valueOf(q.getAsJsonObject().get("idAnswer").getAsInt()).equals(row.get("idAnswer"))) question = q.getAsJsonObject();
            }
            if (question == null) return Reply.status(400, "idAnswer " + row.get("idAnswer") + " is not a question of survey " + survey.get("idSurvey"));
            JsonObject a = new JsonObject();
            a.addProperty("idAnswer", question.get("idAnswer").getAsInt());
            a.addProperty("idQuestion", question.get("idQuestion").getAsInt());
            for (int i = 1; i <= 5; i++) a.addProperty("answer" + i, Integer.parseInt(row.getOrDefault("answer" + i, "0")));
            a.addProperty("num", Integer.parseInt(row.getOrDefault("num", "0")));
            a.addProperty("text", row.getOrDefault("text", ""));
            answers.add(a);
        }
        int idUserapp = r.account.get("idUserapp").getAsInt();
        int idSurvey = survey.get("idSurvey").getAsInt();
        for (Iterator<JsonElement> it = r.store.list("surveyAnswers").iterator(); it.hasNext(); ) {
            JsonObject old = it.next().getAsJsonObject();
            if (old.get("idUserapp").getAsInt() == idUserapp && old.get("idSurvey").getAsInt() == idSurvey) it.remove();
        }
        JsonObject record = new JsonObject();
        record.addProperty("idUserapp", idUserapp);
        record.addProperty("idSurvey", idSurvey);
        record.addProperty("created", Store.now());
        record.add("answers", answers);
        r.store.list("surveyAnswers").add(record);
        return Reply.ok();
    }

    private static JsonArray questions(JsonObject survey) {
        JsonArray out = new JsonArray();
        for (JsonElement e : survey.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("idAnswer", q.get("idAnswer").getAsInt());
            for (int i = 1; i <= 5; i++) o.addProperty("answer" + i, q.has("answer" + i) ? q.get("answer" + i).getAsString() : "");
            o.addProperty("numericMin", q.has("numericMin") ? q.get("numericMin").getAsInt() : 0);
            o.addProperty("numericMax", q.has("numericMax") ? q.get("numericMax").getAsInt() : 0);
            o.addProperty("text", q.has("text") ? q.get("text").getAsString() : "");
            o.addProperty("idQuestion", q.get("idQuestion").getAsInt());
            o.addProperty("question", q.get("question").getAsString());
            o.addProperty("idSurvey", survey.get("idSurvey").getAsInt());
            o.addProperty("type", q.get("type").getAsString());
            out.add(o);
        }
        return out;
    }

    private static boolean answered(Request r, int idSurvey) {
        int idUserapp = r.account.get("idUserapp").getAsInt();
        for (JsonElement e : r.store.list("surveyAnswers")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("idUserapp").getAsInt() == idUserapp && a.get("idSurvey").getAsInt() == idSurvey) return true;
        }
        return false;
    }

    private static boolean inSchool(Request r, int idSchool) {
        for (JsonElement e : r.account.getAsJsonArray("schools")) if (e.getAsInt() == idSchool) return true;
        return false;
    }
}
