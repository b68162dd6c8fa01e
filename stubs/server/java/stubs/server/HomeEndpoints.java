package stubs.server;

import com.google.gson.JsonObject;

/**
 * Stand-in for the app's backend: the endpoints of Home, its panels and the account screens
 * (ui/EditProfileActivity: updateUserapp, updateUserappImg). Uploaded profile images are kept in
 * the list "userImages": {idUserapp, img, filename, contentType, size}.
 */
final class HomeEndpoints {
    private HomeEndpoints() {
    }

    static void register(Router router) {
        router.add("updateUserapp", HomeEndpoints::updateUser);
        router.add("updateUserappImg", HomeEndpoints::updateUserImg);
    }

    /** password (lower-case SHA-1, or "" to keep it), name, surname1, surname2. */
    static Reply updateUser(Request r) {
        String password = r.str("password");
        if (password != null && !password.isEmpty()) r.account.addProperty("passwordSha1", password.toLowerCase());
        r.account.addProperty("name", r.str("name"));
        r.account.addProperty("surname1", r.str("surname1"));
        r.account.addProperty("surname2", r.str("surname2"));
        return Reply.ok();
    }

    /** Multipart "image": becomes the account's img; the reply {"img": url} is what the app reads. */
    static Reply updateUserImg(Request r) {
        Request.Part image = r.files.get("image");
        if (image == null || image.body.length == 0) return Reply.status(400, "image required");
        int id = r.account.get("idUserapp").getAsInt();
        String img = "https://media.example/users/" + id + "-" + (r.store.list("userImages").size() + 1) + ".jpg";
        JsonObject saved = new JsonObject();
        saved.addProperty("idUserapp", id);
        saved.addProperty("img", img);
        saved.addProperty("filename", image.filename);
        saved.addProperty("contentType", image.contentType);
        saved.addProperty("size", image.body.length);
        r.store.list("userImages").add(saved);
        r.account.addProperty("img", img);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("img", img);
        return Reply.json(reply);
    }
}
