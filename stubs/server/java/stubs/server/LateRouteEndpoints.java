package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of the late route.
 */
final class LateRouteEndpoints {
    private LateRouteEndpoints() {
    }

    static void register(Router router) {
    }
}
