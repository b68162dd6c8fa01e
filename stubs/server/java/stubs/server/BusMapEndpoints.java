package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of the bus map.
 */
final class BusMapEndpoints {
    private BusMapEndpoints() {
    }

    static void register(Router router) {
    }
}
