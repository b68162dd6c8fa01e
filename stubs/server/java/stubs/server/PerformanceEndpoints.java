package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of performance.
 */
final class PerformanceEndpoints {
    private PerformanceEndpoints() {
    }

    static void register(Router router) {
    }
}
