package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of the school run and its chat.
 */
final class SchoolRunEndpoints {
    private SchoolRunEndpoints() {
    }

    static void register(Router router) {
    }
}
