package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of attendance.
 */
final class AttendanceEndpoints {
    private AttendanceEndpoints() {
    }

    static void register(Router router) {
    }
}
