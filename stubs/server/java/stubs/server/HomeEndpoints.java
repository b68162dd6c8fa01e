package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of Home, its panels and the account screens.
 */
final class HomeEndpoints {
    private HomeEndpoints() {
    }

    static void register(Router router) {
    }
}
