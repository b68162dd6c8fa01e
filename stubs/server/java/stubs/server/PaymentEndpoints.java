package stubs.server;

/**
 * Stand-in for the app's backend: the endpoints of payments, cards and VTC bookings.
 */
final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(Router router) {
    }
}
