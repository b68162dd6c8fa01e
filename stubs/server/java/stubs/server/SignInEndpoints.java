package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend: the sign-in endpoints of ui/LoginActivity and its listeners
 * (login, is_alive, logout, changePassword, one-time password, sign-up code, forgot password,
 * forgot username). The status codes are the ones the app's callbacks tell apart.
 */
final class SignInEndpoints {
    private SignInEndpoints() {
    }

    static void register(Router router) {
        router.addOpen("login", SignInEndpoints::login);
        router.add("is_alive", r -> Reply.json(r.store.loginJson(r.account, r.token)));
        router.addOpen("logout", SignInEndpoints::logout);
        router.add("changePassword", SignInEndpoints::changePassword);
        router.addOpen("generateFirstTimePasswordBSG", SignInEndpoints::firstTimePassword);
        router.addOpen("generateCodeSr", SignInEndpoints::generateCodeSr);
        router.addOpen("signInSr", SignInEndpoints::signInSr);
        router.addOpen("generateCodeForgotPassword", SignInEndpoints::generateCodeForgotPassword);
        router.addOpen("checkCodeForgotPassword", SignInEndpoints::checkCodeForgotPassword);
        router.addOpen("forgotUsernameBSG", SignInEndpoints::forgotUsername);
    }

    /** username, password (lower-case SHA-1 hex), token_app, device, idSchool -> Login, or 401. */
    static Reply login(Request r) {
        JsonObject account = r.store.find("accounts", "username", r.str("username"));
        if (account == null || !account.get("passwordSha1").getAsString().equalsIgnoreCase(String.valueOf(r.str("password")))
                || (r.has("idSchool") && !inSchool(account, r.integer("idSchool")))) {
            return Reply.status(401, "login not correct");
        }
        String token = r.store.issueToken(account, r.str("token_app"));
        return Reply.json(r.store.loginJson(account, token));
    }

    /** Drops the session of the "token" header; the app sends none, so also those of its token_app. */
    static Reply logout(Request r) {
        if (r.token != null) r.store.tokens.remove(r.token);
        String device = r.str("token_app");
        if (device != null) {
            r.store.tokens.values().removeIf(s -> s.has("token_app") && !s.get("token_app").isJsonNull()
                    && device.equals(s.get("token_app").getAsString()));
        }
        return Reply.ok();
    }

    /** password (hash) becomes the account's password; the first-login flag is cleared. */
    static Reply changePassword(Request r) {
        r.account.addProperty("passwordSha1", r.str("password").toLowerCase());
        r.account.addProperty("firstLogin", 0);
        return Reply.ok();
    }

    /** email, idSchool: mails a new password to an account that has not signed in yet. */
    static Reply firstTimePassword(Request r) {
        JsonObject account = byEmail(r, r.str("email"));
        if (account == null) return Reply.status(412, "no account with this e-mail");
        if (account.get("firstLogin").getAsInt() == 0) return Reply.status(413, "this user has already signed in");
        String password = Store.code(4) + "-" + Store.code(4);
        account.addProperty("passwordSha1", Store.sha1(password));
        r.store.sendMail(r.str("email"), "Your password", "Username: " + account.get("username").getAsString() + " Password: " + password);
        return Reply.ok();
    }

    /** email, idSchool: mails a sign-up code; 410 when the e-mail already has an account. */
    static Reply generateCodeSr(Request r) {
        String email = r.str("email");
        if (email == null || !email.contains("@") || r.store.find("accounts", "email", email) != null
                || r.store.find("accounts", "username", email) != null) {
            return Reply.status(410, "invalid e-mail");
        }
        String code = Store.code(6);
        r.store.codes.put("signUp:" + email, code);
        r.store.sendMail(email, "Sign-up code", code);
        return Reply.ok();
    }

    /** email, password (hash), name, code, idSchool: creates a school-run account; 410 on a bad code. */
    static Reply signInSr(Request r) {
        String email = r.str("email");
        String code = r.store.codes.get("signUp:" + email);
        if (code == null || !code.equals(r.str("code"))) return Reply.status(410, "invalid code");
        r.store.codes.remove("signUp:" + email);
        JsonObject template = r.store.find("accounts", "permission", "schoolrun_user");
        JsonObject account = template != null ? template.deepCopy() : new JsonObject();
        account.addProperty("idUserapp", r.store.nextId("accounts", "idUserapp"));
        account.addProperty("username", email);
        account.addProperty("email", email);
        account.addProperty("passwordSha1", r.str("password").toLowerCase());
        account.addProperty("name", r.str("name"));
        account.addProperty("img", "https://media.example/users/" + account.get("idUserapp").getAsInt() + ".png");
        account.addProperty("surname1", "");
        account.addProperty("surname2", "");
        account.addProperty("firstLogin", 0);
        if (template == null) {
            account.addProperty("permission", "schoolrun_user");
            account.add("modules", new JsonArray());
        }
        account.add("schools", new JsonArray());
        account.getAsJsonArray("schools").add(r.has("idSchool") ? r.integer("idSchool") : 0);
        r.store.list("accounts").add(account);
        return Reply.ok();
    }

    /** username (or e-mail), idSchool: mails a reset code. 412 unknown user, 413 no valid e-mail. */
    static Reply generateCodeForgotPassword(Request r) {
        JsonObject account = byUsernameOrEmail(r, r.str("username"));
        if (account == null) return Reply.status(412, "username does not exist");
        String email = account.has("email") ? account.get("email").getAsString() : "";
        if (!email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")) return Reply.status(413, "no valid e-mail");
        String code = Store.code(6);
        r.store.codes.put("forgotPassword:" + account.get("username").getAsString(), code);
        r.store.sendMail(email, "Password reset code", code);
        return Reply.ok();
    }

    /** username, idSchool, code, password (hash). 412 unknown user, 413 bad code. */
    static Reply checkCodeForgotPassword(Request r) {
        JsonObject account = byUsernameOrEmail(r, r.str("username"));
        if (account == null) return Reply.status(412, "username does not exist");
        String key = "forgotPassword:" + account.get("username").getAsString();
        String code = r.store.codes.get(key);
        if (code == null || !code.equals(r.str("code"))) return Reply.status(413, "invalid code");
        if (r.str("password") == null || r.str("password").isEmpty()) return Reply.status(414, "could not be updated");
        r.store.codes.remove(key);
        account.addProperty("passwordSha1", r.str("password").toLowerCase());
        return Reply.ok();
    }

    /** email: mails the usernames of that e-mail's accounts (the reply is the same either way). */
    static Reply forgotUsername(Request r) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : r.store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("email") && a.get("email").getAsString().equalsIgnoreCase(String.valueOf(r.str("email")))) {
                names.add(a.get("username").getAsString());
            }
        }
        if (!names.isEmpty()) r.store.sendMail(r.str("email"), "Your username", String.join(", ", names));
        return Reply.ok();
    }

    private static boolean inSchool(JsonObject account, int idSchool) {
        for (JsonElement e : account.getAsJsonArray("schools")) if (e.getAsInt() == idSchool) return true;
        return false;
    }

    private static JsonObject byEmail(Request r, String email) {
        for (JsonElement e : r.store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (email != null && a.has("email") && a.get("email").getAsString().equalsIgnoreCase(email)
                    && (!r.has("idSchool") || inSchool(a, r.integer("idSchool")))) return a;
        }
        return null;
    }

    private static JsonObject byUsernameOrEmail(Request r, String name) {
        JsonObject a = r.store.find("accounts", "username", name);
        return a != null ? a : byEmail(r, name);
    }
}
