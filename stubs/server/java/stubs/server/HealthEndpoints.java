package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of health.
 */
final class HealthEndpoints {
    private HealthEndpoints() {
    }

    static void register(Router router) {
    }
}
