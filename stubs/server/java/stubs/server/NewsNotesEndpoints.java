package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of news, gallery and notes.
 */
final class NewsNotesEndpoints {
    private NewsNotesEndpoints() {
    }

    static void register(Router router) {
    }
}
