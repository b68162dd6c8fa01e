package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of calendar, events and surveys.
 */
final class SurveyEndpoints {
    private SurveyEndpoints() {
    }

    static void register(Router router) {
    }
}
