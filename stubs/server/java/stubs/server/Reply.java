package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app's backend: one HTTP reply (status and JSON body) of the REST stand-in.
 */
public final class Reply {
    public final int status;
    public final JsonElement body;

    public Reply(int status, JsonElement body) {
        this.status = status;
        this.body = body;
    }

    /** 200 with the given JSON (a model object or a list of them). */
    public static Reply json(JsonElement body) {
        return new Reply(200, body);
    }

    /** 200 with {"status":"ok"}, for the calls the app reads as a plain ResponseBody. */
    public static Reply ok() {
        return status(200, "ok");
    }

    /** Any status with {"status": code, "message": message}. */
    public static Reply status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code);
        o.addProperty("message", message);
        return new Reply(code, o);
    }
}
