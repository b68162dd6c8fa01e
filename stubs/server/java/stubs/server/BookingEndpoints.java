package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's backend: the endpoints of bookings (booking, VTC vehicle, booking service, details, checkout).
 * Seed lists (seed-bookings.json): "bookingFacilities" (ui/sbt/model/Facility); "corporateBookings"
 * (ui/sbt/model/Booking plus idUserapp), one per sendPetitionBooking; "bookingStops" {idStop,
 * idRoute, route, stop, latitude, longitude, postcode, routeType (1 inbound, 2 outbound),
 * seasonFrom, seasonTo, dayPrice, seasonPrice, currency, currencySymbol}; "bookingClosedDays"
 * {date, reason}: days without service; "parentBookings" {idBookingParentOrder, idUserapp,
 * idStudent, period, date, postcode, idRoute, idStop, days, price, currency}; "vtcPlaces" {name,
 * latitude, longitude}: the addresses a VTC pick-up or drop-off point is named after;
 * "vtcRequests" {idVtcBooking, passengersNumber, observations, requiredFacilities, latitudeUp,
 * longitudeUp, latitudeDown, longitudeDown}. A VTC booking itself goes to PaymentEndpoints' list
 * "vtcBookings" (model/BookingVTC plus idUserapp), which getVtcBookings serves.
 * Periods of the booking service: "1" full season, "2" AM only, "3" PM only, "day" or "4" one day.
 */
final class BookingEndpoints {
    static final String NO_OUTBOUND = "0000-00-00 00:00:00";
    /** A VTC journey: a fixed fare plus a price per kilometre, in pounds. */
    static final double VTC_BASE = 8.0, VTC_PER_KM = 1.6;

    private BookingEndpoints() {
    }

    static void register(Router router) {
        router.add("getFacilities", r -> Reply.json(r.store.list("bookingFacilities")));
        router.add("sendPetitionBooking", BookingEndpoints::petition);
        router.add("requestVTCBooking", BookingEndpoints::requestVtc);
        router.add("getRoutesBookingParent", BookingEndpoints::routes);
        router.add("calculatePriceBookingParent", BookingEndpoints::price);
        router.add("insertBookingParent", BookingEndpoints::insert);
    }

    /**
     * numPassengers, type (1 one way, 2 return), dateInbound (yyyy-MM-dd), timeInbound (HH:mm),
     * dateOutbound and timeOutbound (empty for type 1), description. The petition waits to be
     * priced: active, unpaid, total 0.
     */
    static Reply petition(Request r) {
        int passengers = r.integer("numPassengers");
        int type = r.integer("type");
        if (passengers < 1) return Reply.status(400, "numPassengers must be at least 1");
        if (type != 1 && type != 2) return Reply.status(400, "type must be 1 or 2");
        String inbound = dateTime(r.str("dateInbound"), r.str("timeInbound"));
        if (inbound == null) return Reply.status(400, "dateInbound/timeInbound must be yyyy-MM-dd and HH:mm");
        String outbound = NO_OUTBOUND;
        if (type == 2) {
            outbound = dateTime(r.str("dateOutbound"), r.str("timeOutbound"));
            if (outbound == null) return Reply.status(400, "dateOutbound/timeOutbound must be yyyy-MM-dd and HH:mm");
            if (outbound.compareTo(inbound) < 0) return Reply.status(400, "the return is before the departure");
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("idBooking", r.store.nextId("corporateBookings", "idBooking"));
        booking.addProperty("idUserapp", r.account.get("idUserapp").getAsInt());
        booking.addProperty("school", school(r));
        booking.addProperty("numPassenger", passengers);
        booking.addProperty("paid", 0);
        booking.addProperty("observation", String.valueOf(r.str("description")));
        booking.addProperty("active", 1);
        booking.addProperty("type", type);
        booking.addProperty("description", String.valueOf(r.str("description")));
        booking.addProperty("dateInbound", inbound);
        for (String money : new String[]{"price", "tax", "priceTax", "subTotal", "total"}) booking.addProperty(money, 0.0);
        booking.addProperty("dateOutbound", outbound);
        booking.addProperty("currency", "gbp");
        booking.addProperty("currencySymbol", "£");
        booking.addProperty("token", Store.code(12));
        r.store.list("corporateBookings").add(booking);
        return Reply.ok();
    }

    /**
     * Multipart: passengersNumber, dateFrom, dateTo (yyyy-MM-dd HH:mm:ss), latitudeUp,
     * longitudeUp, latitudeDown, longitudeDown, observations, requiredFacilities[i] (facility
     * names). Each end is named after the nearest vtcPlace within a kilometre, else by its
     * coordinates; the fare grows with the distance.
     */
    static Reply requestVtc(Request r) {
        int passengers = r.integer("passengersNumber");
        if (passengers < 1) return Reply.status(400, "passengersNumber must be at least 1");
        String from = r.str("dateFrom"), to = r.str("dateTo");
        if (!validDateTime(from) || !validDateTime(to)) return Reply.status(400, "dateFrom/dateTo must be yyyy-MM-dd HH:mm:ss");
        double latUp = r.dbl("latitudeUp"), lngUp = r.dbl("longitudeUp");
        double latDown = r.dbl("latitudeDown"), lngDown = r.dbl("longitudeDown");
        JsonArray facilities = new JsonArray();
        for (Map<String, String> row : r.list("requiredFacilities")) {
            String name = row.get("");
            if (r.store.find("bookingFacilities", "name", name) == null) return Reply.status(400, "unknown facility " + name);
            facilities.add(name);
        }
        int id = r.store.nextId("vtcBookings", "idVtcBooking");
        JsonObject booking = new JsonObject();
        booking.addProperty("idUserapp", r.account.get("idUserapp").getAsInt());
        booking.addProperty("idVtcBooking", id);
        booking.addProperty("addressFrom", placeName(r, latUp, lngUp));
        booking.addProperty("addressTo", placeName(r, latDown, lngDown));
        booking.addProperty("dateFrom", from);
        booking.addProperty("dateTo", to);
        booking.addProperty("status", "pending");
        booking.addProperty("symbol", "£");
        booking.addProperty("price", round2(VTC_BASE + VTC_PER_KM * km(latUp, lngUp, latDown, lngDown)));
        r.store.list("vtcBookings").add(booking);
        JsonObject request = new JsonObject();
        request.addProperty("idVtcBooking", id);
        request.addProperty("passengersNumber", passengers);
        request.addProperty("observations", String.valueOf(r.str("observations")));
        request.add("requiredFacilities", facilities);
        request.addProperty("latitudeUp", latUp);
        request.addProperty("longitudeUp", lngUp);
        request.addProperty("latitudeDown", latDown);
        request.addProperty("longitudeDown", lngDown);
        r.store.list("vtcRequests").add(request);
        return Reply.ok();
    }

    /**
     * postcode, routeType, startDate, endDate (yyyy-MM-dd): the stops in the postcode's district
     * (the part before the space) on routes of that type whose season covers the dates
     * (model/RouteBooking).
     */
    static Reply routes(Request r) {
        LocalDate start = date(r.str("startDate")), end = date(r.str("endDate"));
        if (start == null || end == null) return Reply.status(400, "startDate/endDate must be yyyy-MM-dd");
        String district = district(String.valueOf(r.str("postcode")));
        if (district.isEmpty()) return Reply.status(400, "postcode is required");
        int type = r.integer("routeType");
        JsonArray out = new JsonArray();
        for (JsonElement e : r.store.list("bookingStops")) {
            JsonObject s = e.getAsJsonObject();
            if (!district(s.get("postcode").getAsString()).equals(district) || s.get("routeType").getAsInt() != type) continue;
            if (start.isBefore(date(s.get("seasonFrom").getAsString())) || end.isAfter(date(s.get("seasonTo").getAsString()))) continue;
            JsonObject route = new JsonObject();
            for (String f : new String[]{"idStop", "idRoute", "route", "stop", "latitude", "longitude"}) route.add(f, s.get(f));
            out.add(route);
        }
        return Reply.json(out);
    }

    /** idStop, period, weekdays ("monday,wednesday"): the price (ui/sbt/model/Booking's price and currency). */
    static Reply price(Request r) {
        JsonObject stop = r.store.find("bookingStops", "idStop", r.integer("idStop"));
        if (stop == null) return Reply.status(404, "no such stop");
        Double price = price(stop, String.valueOf(r.str("period")), String.valueOf(r.str("weekdays")));
        if (price == null) return Reply.status(400, "unknown period or weekdays");
        JsonObject booking = new JsonObject();
        booking.addProperty("price", price);
        booking.addProperty("total", price);
        booking.addProperty("currency", stop.get("currency").getAsString());
        booking.addProperty("currencySymbol", stop.get("currencySymbol").getAsString());
        return Reply.json(booking);
    }

    /**
     * bookings[i][idStudent, period, date, postcode, idRoute, idStop, days]: one order of the
     * account's children (model/ResponseBooking). daysCalendar lists, per child, the closed days
     * the bookings fall on: the booked day itself, or for a season the booked weekdays from the
     * date to the season's end.
     */
    static Reply insert(Request r) {
        List<Map<String, String>> rows = r.list("bookings");
        if (rows.isEmpty()) return Reply.status(400, "no bookings");
        JsonArray added = new JsonArray();
        Map<Integer, JsonObject> calendar = new LinkedHashMap<>();
        int order = 1;
        for (JsonElement e : r.store.list("parentBookings")) order = Math.max(order, e.getAsJsonObject().get("idBookingParentOrder").getAsInt() + 1);
        for (Map<String, String> row : rows) {
            int idStudent = Integer.parseInt(row.get("idStudent"));
            JsonObject child = r.store.find("healthChildren", "idStudent", idStudent);
            if (child == null || child.get("idParent").getAsInt() != r.account.get("idUserapp").getAsInt()) return Reply.status(403, "not your child " + idStudent);
            JsonObject stop = r.store.find("bookingStops", "idStop", row.get("idStop"));
            if (stop == null || !stop.get("idRoute").getAsString().equals(row.get("idRoute"))) return Reply.status(400, "no such stop on that route");
            LocalDate day = date(row.get("date"));
            if (day == null) return Reply.status(400, "date must be yyyy-MM-dd");
            Double price = price(stop, row.get("period"), row.get("days"));
            if (price == null) return Reply.status(400, "unknown period or weekdays");
            JsonObject booking = new JsonObject();
            booking.addProperty("idBookingParentOrder", order);
            booking.addProperty("idUserapp", r.account.get("idUserapp").getAsInt());
            booking.addProperty("idStudent", idStudent);
            for (String f : new String[]{"period", "date", "postcode", "days"}) booking.addProperty(f, row.get(f));
            booking.addProperty("idRoute", stop.get("idRoute").getAsInt());
            booking.addProperty("idStop", stop.get("idStop").getAsInt());
            booking.addProperty("price", price);
            booking.addProperty("currency", stop.get("currency").getAsString());
            added.add(booking);
            for (String closed : closedDays(r, stop, row.get("period"), day, row.get("days"))) {
                JsonObject student = calendar.computeIfAbsent(idStudent, k -> {
                    JsonObject s = new JsonObject();
                    s.addProperty("idStudent", idStudent);
                    s.addProperty("name", child.get("name").getAsString());
                    s.add("days", new JsonArray());
                    return s;
                });
                student.getAsJsonArray("days").add(closed);
            }
        }
        r.store.list("parentBookings").addAll(added);
        JsonObject reply = new JsonObject();
        reply.addProperty("idBookingParentOrder", order);
        reply.addProperty("bookingConfirmed", true);
        JsonArray days = new JsonArray();
        calendar.values().forEach(days::add);
        reply.add("daysCalendar", days);
        return Reply.json(reply);
    }

    /** A day costs dayPrice; a full season seasonPrice for five weekdays, AM or PM only half of it. */
    private static Double price(JsonObject stop, String period, String weekdays) {
        int days = weekdays(weekdays).size();
        if (days == 0) return null;
        double season = stop.get("seasonPrice").getAsDouble() * days / 5.0;
        switch (period) {
            case "day":
            case "4":
                return stop.get("dayPrice").getAsDouble();
            case "1":
                return round2(season);
            case "2":
            case "3":
                return round2(season / 2);
            default:
                return null;
        }
    }

    private static List<String> closedDays(Request r, JsonObject stop, String period, LocalDate from, String weekdays) {
        boolean oneDay = period.equals("day") || period.equals("4");
        LocalDate to = oneDay ? from : date(stop.get("seasonTo").getAsString());
        List<String> booked = weekdays(weekdays);
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement e : r.store.list("bookingClosedDays")) {
            LocalDate d = date(e.getAsJsonObject().get("date").getAsString());
            if (d == null || d.isBefore(from) || d.isAfter(to)) continue;
            if (oneDay || booked.contains(d.getDayOfWeek().name().toLowerCase(Locale.ROOT))) out.add(d.toString());
        }
        return out;
    }

    private static List<String> weekdays(String weekdays) {
        List<String> out = new java.util.ArrayList<>();
        for (String d : String.valueOf(weekdays).split(",")) {
            if (d.matches("monday|tuesday|wednesday|thursday|friday") && !out.contains(d)) out.add(d);
        }
        return out;
    }

    private static String placeName(Request r, double lat, double lng) {
        String name = null;
        double best = 1.0;
        for (JsonElement e : r.store.list("vtcPlaces")) {
            JsonObject p = e.getAsJsonObject();
            double d = km(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            if (d <= best) {
                best = d;
                name = p.get("name").getAsString();
            }
        }
        return name != null ? name : String.format(Locale.ROOT, "%.5f, %.5f", lat, lng);
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String district(String postcode) {
        String p = postcode.trim().toUpperCase(Locale.ROOT);
        int space = p.indexOf(' ');
        return space < 0 ? p : p.substring(0, space);
    }

    private static String school(Request r) {
        JsonArray schools = r.account.getAsJsonArray("schools");
        JsonObject school = schools.size() == 0 ? null : r.store.find("schools", "idSchool", schools.get(0).getAsInt());
        return school == null ? "" : school.get("school").getAsString();
    }

    private static LocalDate date(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd" and "HH:mm" as "yyyy-MM-dd HH:mm:00", or null. */
    private static String dateTime(String date, String time) {
        if (date(date) == null || time == null || !time.matches("([01]\\d|2[0-3]):[0-5]\\d")) return null;
        return date + " " + time + ":00";
    }

    private static boolean validDateTime(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        try {
            f.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
