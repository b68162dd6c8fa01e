package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of bookings (booking, VTC vehicle, booking service, details, checkout).
 */
final class BookingEndpoints {
    private BookingEndpoints() {
    }

    static void register(Router router) {
    }
}
