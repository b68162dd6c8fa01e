package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of the bus screens (alert zones, arriving late and drop-off, assignments, change of route, no-bus attendance).
 */
final class BusScreensEndpoints {
    private BusScreensEndpoints() {
    }

    static void register(Router router) {
    }
}
