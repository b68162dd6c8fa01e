package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the app's backend: the account's notifications (model/Notification.kt) and its
 * notification settings (Login.notificationModules and the Login notification flags).
 * Seed list "notifications": {idNotification, idUserapp, type, title, text, created, module,
 * booking, payment}.
 */
final class NotificationEndpoints {
    private NotificationEndpoints() {
    }

    static void register(Router router) {
        // notifications/idschool/{idschool}/device/{device}
        router.add("notifications", NotificationEndpoints::list);
        router.add("removeNotifications", NotificationEndpoints::remove);
        router.add("updateUserappNotificationsSettingsParent", NotificationEndpoints::updateSettings);
        router.add("toggleOneStopAwayNotifications", r -> toggle(r, "oneStopNotifications"));
        router.add("toggleDestinationNotifications", r -> toggle(r, "destinationNotifications"));
        router.add("toggleRouteStartNotifications", r -> toggle(r, "routeStartNotifications"));
        router.add("toggleChildStateChangeNotifications", r -> toggle(r, "childStateChangeNotification"));
    }

    static Reply list(Request r) {
        // path: idschool, {idschool}, device, {device}; the school must be one of the account's.
        boolean inSchool = false;
        for (JsonElement e : r.account.getAsJsonArray("schools")) {
            if (r.path.size() > 1 && e.getAsString().equals(r.path.get(1))) inSchool = true;
        }
        if (!inSchool) return Reply.status(400, "unknown school " + (r.path.size() > 1 ? r.path.get(1) : ""));
        JsonArray mine = new JsonArray();
        for (JsonElement e : r.store.list("notifications")) {
            if (e.getAsJsonObject().get("idUserapp").getAsInt() == id(r)) mine.add(e);
        }
        return Reply.json(mine);
    }

    /** module: "all" or a module name such as "SchoolNotesTracker". */
    static Reply remove(Request r) {
        String module = String.valueOf(r.str("module"));
        for (Iterator<JsonElement> it = r.store.list("notifications").iterator(); it.hasNext(); ) {
            JsonObject n = it.next().getAsJsonObject();
            if (n.get("idUserapp").getAsInt() == id(r)
                    && (module.equals("all") || module.equals(n.get("module").getAsString()))) it.remove();
        }
        return Reply.ok();
    }

    /** modules[i][key], modules[i][value]: the new values of the account's notificationModules. */
    static Reply updateSettings(Request r) {
        JsonArray settings = r.account.getAsJsonArray("notificationModules");
        for (Map<String, String> row : r.list("modules")) {
            JsonObject found = null;
            for (JsonElement e : settings) {
                if (e.getAsJsonObject().get("key").getAsString().equals(row.get("key"))) found = e.getAsJsonObject();
            }
            if (found == null) {
                found = new JsonObject();
                found.addProperty("key", row.get("key"));
                settings.add(found);
            }
            found.addProperty("value", row.get("value"));
        }
        return Reply.ok();
    }

    /** status: 1 or 0 into the account's flag. */
    static Reply toggle(Request r, String flag) {
        r.account.addProperty(flag, r.integer("status"));
        return Reply.ok();
    }

    private static int id(Request r) {
        return r.account.get("idUserapp").getAsInt();
    }
}
