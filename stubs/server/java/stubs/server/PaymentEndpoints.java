/*
 * Keeps cards, payments and VTC bookings as store entries, matched to the account by idUserapp.
 * registerCard checks a "tok_" token locally (Luhn and expiry) rather than calling any payment
 * network. pay decides between paid and declined from the card's stored declines flag and the
 * amount alone.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app's backend: the cards, payments and VTC bookings of ui/PaymentMethods,
 * ui/AddCard, ui/Payment and ui/MyBookings. It answers as a payment service that takes test cards
 * would: a card token "tok_<number>_<MM>_<YY>" registers a card when the number passes the Luhn
 * check and the card has not expired; the test number 4000000000000002 registers but is declined
 * when it pays (HTTP 402). No card network is reached.
 * Seed lists "cards" {idUserapp, id, last4, exp_month, exp_year, brand, declines}, "payments"
 * {idUserapp, card, amount, currency, code, id, status} and "vtcBookings" (model/BookingVTC plus
 * idUserapp).
 */
final class PaymentEndpoints {
    static final String DECLINED_TEST_CARD = "4000000000000002";

    private PaymentEndpoints() {
    }

    static void register(Router router) {
        router.add("card", r -> r.method.equals("GET") ? cards(r) : registerCard(r));
        router.add("delete_card", PaymentEndpoints::deleteCard);
        router.add("pay", PaymentEndpoints::pay);
        router.add("getVtcBookings", r -> Reply.json(mine(r, "vtcBookings")));
        router.add("cancelVtcBooking", PaymentEndpoints::cancelVtcBooking);
    }

    static Reply cards(Request r) {
        JsonArray cards = new JsonArray();
        for (JsonElement e : mine(r, "cards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            card.remove("declines");
            card.remove("idUserapp");
            card.remove("seq");
            cards.add(card);
        }
        return Reply.json(cards);
    }

    static Reply registerCard(Request r) {
        String[] token = String.valueOf(r.str("cardToken")).split("_");
        if (token.length != 4 || !token[0].equals("tok") || !luhn(token[1])) return Reply.status(402, "card_declined");
        int month = Integer.parseInt(token[2]);
        int year = Integer.parseInt(token[3]);
        year = year < 100 ? 2000 + year : year;
        java.time.YearMonth now = java.time.YearMonth.now();
        if (month < 1 || month > 12 || java.time.YearMonth.of(year, month).isBefore(now)) return Reply.status(402, "expired_card");
        JsonObject card = new JsonObject();
        int seq = r.store.nextId("cards", "seq");
        card.addProperty("idUserapp", r.account.get("idUserapp").getAsInt());
        card.addProperty("id", "card_" + seq);
        card.addProperty("seq", seq);
        card.addProperty("last4", token[1].substring(token[1].length() - 4));
        card.addProperty("exp_month", month);
        card.addProperty("exp_year", year);
        card.addProperty("brand", token[1].startsWith("4") ? "visa" : token[1].startsWith("5") ? "mastercard" : token[1].startsWith("3") ? "amex" : "card");
        card.addProperty("declines", token[1].equals(DECLINED_TEST_CARD));
        r.store.list("cards").add(card);
        JsonObject reply = new JsonObject();
        reply.addProperty("idCard", card.get("id").getAsString());
        return Reply.json(reply);
    }

    static Reply deleteCard(Request r) {
        JsonObject card = card(r, r.str("cardToken"));
        if (card == null) return Reply.status(404, "no such card");
        r.store.list("cards").remove(card);
        return Reply.ok();
    }

    /** Records the payment against the order it names (code and id); a declining card gets 402. */
    static Reply pay(Request r) {
        JsonObject card = card(r, r.str("cardToken"));
        if (card == null) return Reply.status(404, "no such card");
        JsonObject payment = new JsonObject();
        payment.addProperty("idUserapp", r.account.get("idUserapp").getAsInt());
        payment.addProperty("card", card.get("id").getAsString());
        payment.addProperty("amount", r.dbl("amount"));
        payment.addProperty("currency", r.str("currency"));
        payment.addProperty("code", r.str("code"));
        payment.addProperty("id", r.integer("id"));
        // No authorization or funds check takes place: a payment is declined only by the card's
        // flag or by an amount of zero or less. Any other amount on any other card is recorded as
        // paid.
        boolean declined = card.get("declines").getAsBoolean() || r.dbl("amount") <= 0;
        payment.addProperty("status", declined ? "declined" : "paid");
        r.store.list("payments").add(payment);
        if (!declined && String.valueOf(r.str("code")).startsWith("booking")) markBookingPaid(r, r.integer("id"));
        return declined ? Reply.status(402, "card_declined") : Reply.ok();
    }

    /** A paid booking shows as paid where the account's notifications carry it. */
    private static void markBookingPaid(Request r, int idBooking) {
        synchronized (r.store) {
            for (JsonElement e : r.store.list("notifications")) {
                JsonElement booking = e.getAsJsonObject().get("booking");
                if (booking != null && booking.isJsonObject() && booking.getAsJsonObject().get("idBooking").getAsInt() == idBooking)
                    booking.getAsJsonObject().addProperty("paid", 1);
            }
        }
    }

    static Reply cancelVtcBooking(Request r) {
        for (JsonElement e : mine(r, "vtcBookings")) {
            if (e.getAsJsonObject().get("idVtcBooking").getAsInt() == r.integer("idVtcBooking")) {
                e.getAsJsonObject().addProperty("status", "cancelled");
                return Reply.ok();
            }
        }
        return Reply.status(404, "no such booking");
    }

    private static JsonObject card(Request r, String id) {
        for (JsonElement e : mine(r, "cards")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray mine(Request r, String list) {
        JsonArray mine = new JsonArray();
        synchronized (r.store) {
            for (JsonElement e : r.store.list(list)) {
                if (e.getAsJsonObject().get("idUserapp").getAsInt() == r.account.get("idUserapp").getAsInt()) mine.add(e);
            }
        }
        return mine;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
