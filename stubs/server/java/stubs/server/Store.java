package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the in-memory store, loaded from seed.json. Every top-level list
 * of the seed (accounts, schools, modules, notifications, ...) is a Gson JsonArray of JsonObjects
 * reached with list(name); the session state (tokens, codes, mails sent, socket events) is in plain
 * maps and lists. Handlers and tests read and change it under synchronized (store).
 */
public final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final JsonObject data;
    /** token -> {"idUserapp": n, "token_app": device token} */
    public final Map<String, JsonObject> tokens = new LinkedHashMap<>();
    /** "purpose:key" -> code, e.g. "forgotPassword:parent" or "signUp:a@b.example" */
    public final Map<String, String> codes = new LinkedHashMap<>();
    /** Mails the backend sent: {"to", "subject", "text"} */
    public final List<JsonObject> outbox = new ArrayList<>();
    /** Socket events received: {"seq", "port", "event", "data"}, the last 1000 */
    public final List<JsonObject> socketLog = new ArrayList<>();
    /** How many socket events have been logged: the seq of the last one (a mark for "logged since"). */
    public long socketEvents;

    public Store(JsonObject seed) {
        this.data = seed;
    }

    /** seed.json, then each area's seed-*.json beside it: a list extends the list of that name. */
    public static Store load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        List<Path> areas = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = Files.list(seedFile.toAbsolutePath().getParent())) {
            files.filter(f -> f.getFileName().toString().matches("seed-.*\\.json")).sorted().forEach(areas::add);
        }
        for (Path area : areas) {
            JsonObject part = JsonParser.parseString(Files.readString(area, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                if (e.getValue().isJsonArray() && seed.has(e.getKey())) seed.getAsJsonArray(e.getKey()).addAll(e.getValue().getAsJsonArray());
                else seed.add(e.getKey(), e.getValue());
            }
        }
        return new Store(seed);
    }

    /** Takes the data of fresh and forgets the sessions, codes, mails and socket events. */
    public synchronized void replaceWith(Store fresh) {
        for (String key : new ArrayList<>(data.keySet())) data.remove(key);
        for (Map.Entry<String, JsonElement> e : fresh.data.entrySet()) data.add(e.getKey(), e.getValue());
        tokens.clear();
        codes.clear();
        outbox.clear();
        socketLog.clear();
    }

    /** A top-level list of the seed, created empty when absent. */
    public synchronized JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The first object of the list whose field, read as text, equals value; or null. */
    public synchronized JsonObject find(String list, String field, Object value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    /** One more than the highest idField of the list. */
    public synchronized int nextId(String list, String idField) {
        int max = 0;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(idField)) max = Math.max(max, o.get(idField).getAsInt());
        }
        return max + 1;
    }

    public synchronized JsonObject account(int idUserapp) {
        return find("accounts", "idUserapp", idUserapp);
    }

    public synchronized JsonObject accountByToken(String token) {
        JsonObject session = token == null ? null : tokens.get(token);
        return session == null ? null : account(session.get("idUserapp").getAsInt());
    }

    /** A new random session token for the account. */
    public synchronized String issueToken(JsonObject account, String tokenApp) {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        String token = hex(b);
        JsonObject session = new JsonObject();
        session.addProperty("idUserapp", account.get("idUserapp").getAsInt());
        session.addProperty("token_app", tokenApp);
        tokens.put(token, session);
        return token;
    }

    /** The account as the app's model/Login.kt reads it: schools and modules in full, no secrets. */
    public synchronized JsonObject loginJson(JsonObject account, String token) {
        JsonObject login = account.deepCopy();
        login.remove("username");
        login.remove("email");
        login.remove("passwordSha1");
        JsonArray schools = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("schools")) schools.add(find("schools", "idSchool", id.getAsInt()));
        login.add("schools", schools);
        login.addProperty("school_name", schools.size() > 0 ? schools.get(0).getAsJsonObject().get("school").getAsString() : "");
        JsonArray modules = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("modules")) modules.add(find("modules", "moduleId", id.getAsInt()));
        login.add("modules", modules);
        login.addProperty("token", token);
        return login;
    }

    public synchronized void sendMail(String to, String subject, String text) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("text", text);
        outbox.add(mail);
        System.out.println("[backend] mail to " + to + ": " + subject + ": " + text);
    }

    public synchronized void logSocket(int port, String event, JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("seq", ++socketEvents);
        o.addProperty("port", port);
        o.addProperty("event", event);
        o.add("data", payload);
        socketLog.add(o);
        if (socketLog.size() > 1000) socketLog.remove(0);
    }

    /** A random code of the given number of digits. */
    public static String code(int digits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    /** Lower-case SHA-1 hex, as the app hashes passwords (utils hashString then lower-case). */
    public static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
