package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend: the REST routes, keyed by endpoint name (the first path segment
 * after /api/Api/, as written in the app's utils/Api.kt). Each area registers its endpoints with
 * add (needs a valid "token" header, else 401) or addOpen (no token needed).
 */
public final class Router {
    public interface Handler {
        Reply handle(Request r) throws Exception;
    }

    private static final class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();

    public Router add(String endpoint, Handler handler) {
        routes.put(endpoint, new Route(true, handler));
        return this;
    }

    public Router addOpen(String endpoint, Handler handler) {
        routes.put(endpoint, new Route(false, handler));
        return this;
    }

    public boolean knows(String endpoint) {
        return routes.containsKey(endpoint);
    }

    /** 404 for an unknown endpoint, 401 for a missing or unknown token, else the handler's reply. */
    Reply dispatch(Request r) throws Exception {
        Route route = routes.get(r.endpoint);
        if (route == null) return Reply.status(404, "unknown endpoint " + r.endpoint);
        if (route.needsToken && r.account == null) return Reply.status(401, "invalid token");
        return route.handler.handle(r);
    }
}
