/*
 * Runs the booking screens end to end under Robolectric. Each test signs in as one user type
 * through AppDriver, clicks real views and dialogs, and checks toasts and screen text. It then
 * reads the records the action left in the lists of AppDriver.server's store. The helpers row,
 * pickDate, pickHour and pickPoint play the user's part in lists and pickers. pickPoint hands the
 * screen a GoogleMap whose delegate is a reflective proxy, because no map is drawn. Tests that add
 * records take list sizes first, and every store read holds the store's lock.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.socketPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The booking jobs (ui/sbt Booking, BookVehicleVtc, BookingService, BookingDetails, GoCheckout) against the stand-in. */
@RunWith(AppTestRunner::class)
class BookingJobsTest {
    /**
     * A getter with no backing field, so every access asks Robolectric for the application of the
     * test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched again from AppDriver.server on every access; the synchronized blocks below lock on
     * what this returns.
     */
    private val store get() = AppDriver.server.store()

    /**
     * An open screen can leave the top-level socketPosition connected, and the next test would
     * inherit it, so it is disconnected and cleared after each test.
     */
    @After
    fun closeSocket() {
        socketPosition?.disconnect()
        socketPosition = null
    }

    @Test
    fun aCorporateUserRequestsABookingFromTheSideMenu() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // AppDriver.home signs in as the named user and returns the first screen; the cast fails
        // the test if the corporate user lands on another screen.
        val home = AppDriver.home("corporate") as HomeActivity
        openMenu(home)
        home.viewMenu!!.findViewById<View>(R.id.rlBooking).performClick()
        val booking = AppDriver.next(home) as BookingActivity
        // waitFor is given a block that yields null until the facilities adapter holds 3 items,
        // and its non-null result is the loaded RecyclerView.
        val facilities = AppDriver.waitFor { booking.findViewById<RecyclerView>(R.id.recyFacilities).takeIf { it.adapter?.itemCount == 3 } }
        assertEquals("Child seats", row(facilities, 1).findViewById<CheckBox>(R.id.chkOptionNote).text.toString())

        // The first request has no passenger count, so validation must refuse it, and the refusal
        // is read from the latest toast.
        booking.findViewById<View>(R.id.btnRequest).performClick()
        assertEquals("Please enter the number of passengers", AppDriver.lastToast())

        booking.findViewById<EditText>(R.id.txtNumber).setText("4")
        // Spinner index 1 is the trip type that reveals the return fields; it is sent as type 2,
        // as checked further down.
        booking.findViewById<Spinner>(R.id.spnSelectType).setSelection(1)
        // The return date and hour are picked only after txtDateTo becomes visible, since the
        // spinner change shows it asynchronously.
        AppDriver.waitFor { (booking.findViewById<View>(R.id.txtDateTo).visibility == View.VISIBLE).takeIf { it } }
        // pickDate takes a 1-based month, so (2027, 1, 20) becomes the "2027-01-20" prefix of
        // dateInbound.
        pickDate(booking.findViewById(R.id.txtDateFrom), 2027, 1, 20)
        pickHour(booking.findViewById(R.id.txtHourFrom), 9, 0)
        pickDate(booking.findViewById(R.id.txtDateTo), 2027, 1, 20)
        pickHour(booking.findViewById(R.id.txtHourTo), 17, 30)
        booking.findViewById<View>(R.id.imgPickUp).performClick()
        // pickPoint answers the dialog that the imgPickUp tap just opened, using a map centred on
        // these coordinates.
        pickPoint(booking, 51.3601, -2.3702)
        // The label prints each coordinate with six decimals, so 51.3601 shows as 51.360100.
        assertEquals("51.360100, -2.370200", booking.findViewById<TextView>(R.id.lblPickUpLatLong).text.toString())
        booking.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("Visit to the plant")
        booking.findViewById<View>(R.id.btnRequest).performClick()

        // The block skips the earlier validation toast, so only a newer message can satisfy the
        // wait.
        assertEquals("Request sent successfully", AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it != "Please enter the number of passengers" } })
        assertTrue(booking.isFinishing)
        // This is the newest corporateBookings record, the one this request added.
        val sent = last("corporateBookings")
        assertEquals(6, sent["idUserapp"].asInt)
        assertEquals(4, sent["numPassenger"].asInt)
        // Spinner position 1 on the form becomes type 2 here.
        assertEquals(2, sent["type"].asInt)
        // Dates are sent as yyyy-MM-dd HH:mm:ss, combining the picked day with hour 9:00 and,
        // below, 17:30.
        assertEquals("2027-01-20 09:00:00", sent["dateInbound"].asString)
        assertEquals("2027-01-20 17:30:00", sent["dateOutbound"].asString)
        assertEquals("Visit to the plant", sent["description"].asString)
    }

    @Test
    fun aVtcUserBooksAVehicleFromTheMapAndSeesItInMyBookings() {
        // Storage permission is granted as well as location, since the vtc user's first screen is
        // the bus map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // For the vtc user, home itself returns MapActivity with no module step.
        val map = AppDriver.home("vtc") as MapActivity
        map.findViewById<View>(R.id.fabBooking).performClick()
        val vtc = AppDriver.next(map) as BookVehicleVtcActivity
        val facilities = AppDriver.waitFor { vtc.findViewById<RecyclerView>(R.id.recyFacilities).takeIf { it.adapter?.itemCount == 3 } }
        // Checking row 1, the "Child seats" option, is what later shows up as requiredFacilities
        // ["Child seats"].
        row(facilities, 1).findViewById<CheckBox>(R.id.chkOptionNote).performClick()
        vtc.findViewById<EditText>(R.id.txtNumber).setText("2")
        // Only the passenger count is filled in, so the request must be refused for the missing
        // pick-up and drop-off points.
        vtc.findViewById<View>(R.id.btnRequest).performClick()
        assertEquals("Please pick both the pick-up and the drop-off points", AppDriver.lastToast())

        vtc.findViewById<View>(R.id.imgPickUp).performClick()
        pickPoint(vtc, 51.3601, -2.3702)
        // The drop-off point uses its own pick dialog, answered in the same way as the pick-up.
        vtc.findViewById<View>(R.id.imgPickDown).performClick()
        pickPoint(vtc, 51.3775, -2.3571)
        vtc.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("Two suitcases")
        // These three counts are taken before the request. The first two let finally trim exactly
        // what this test adds, and the last sizes the My Bookings list for user 11.
        val before = store.list("vtcBookings").size()
        val requestsBefore = store.list("vtcRequests").size()
        val mineBefore = store.list("vtcBookings").count { it.asJsonObject["idUserapp"].asInt == 11 }
        try {
            vtc.findViewById<View>(R.id.btnRequest).performClick()

            // The screen finishing is the sign that the request was answered.
            AppDriver.waitFor { vtc.isFinishing.takeIf { it } }
            assertEquals(before + 1, store.list("vtcBookings").size())
            val booking = last("vtcBookings")
            assertEquals(11, booking["idUserapp"].asInt)
            assertEquals("1 High Street", booking["addressFrom"].asString)
            assertEquals("Railway station", booking["addressTo"].asString)
            assertEquals("pending", booking["status"].asString)
            val request = last("vtcRequests")
            // The request record points to its booking through the same idVtcBooking.
            assertEquals(booking["idVtcBooking"].asInt, request["idVtcBooking"].asInt)
            assertEquals(2, request["passengersNumber"].asInt)
            // The JsonElement's toString gives the compact JSON array text, which is compared as a
            // string.
            assertEquals("[\"Child seats\"]", request["requiredFacilities"].toString())

            // The map screen from the start of the test is still alive, so its side menu opens My
            // Bookings.
            openMenu(map)
            map.viewMenu!!.findViewById<View>(R.id.rlMyBookings).performClick()
            val mine = AppDriver.next(map) as MyBookingsActivity
            // The list must grow to exactly one more of this user's bookings than before the
            // request.
            val list = AppDriver.waitFor { mine.findViewById<RecyclerView>(R.id.recyBookings).takeIf { it.adapter?.itemCount == mineBefore + 1 } }
            // row() lays the list out tall enough that every position is bound before its lblTo is
            // read.
            val tos = (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.lblTo).text.toString() }
            assertTrue(tos.toString(), "Railway station" in tos)
        } finally {
            // Other tests count the seed's VTC bookings.
            synchronized(store) {
                // Removes from the end until the list is back to its earlier size. It runs under
                // the store lock and, because it sits in finally, even when an assertion failed.
                store.list("vtcBookings").let { while (it.size() > before) it.remove(it.size() - 1) }
                store.list("vtcRequests").let { while (it.size() > requestsBefore) it.remove(it.size() - 1) }
            }
        }
    }

    @Test
    fun aParentBooksADayForOneChildAndIsWarnedOfAClosedDay() {
        // openModule with 14 must land on BookingServiceActivity, and the cast checks that.
        val screen = AppDriver.openModule(AppDriver.home("parent"), 14) as BookingServiceActivity
        val children = screen.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt)
        // The children spinner is filled asynchronously. Index 1 is the child whose idStudent 1711
        // the booking carries.
        AppDriver.waitFor { children.adapter?.takeIf { it.count == 3 } }
        children.setSelection(1)
        // With rb4 chosen, the stored booking has period "day".
        screen.findViewById<RadioButton>(R.id.rb4).performClick()
        // The routes searched must run on the form's start date: none runs after the season.
        pickDate(screen.findViewById(R.id.spnStartDateChangeRouteSbt), 2031, 1, 6)
        // Tapping the route field opens the route search dialog, which getLatestDialog then
        // returns.
        screen.findViewById<View>(R.id.txtRouteChangeRouteSbt).performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        dialog.findViewById<EditText>(R.id.txtPostCode).setText("BA1 9ZZ")
        val routes = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        dialog.findViewById<View>(R.id.btnSearch).performClick()
        // With the start date in 2031, the search must come back with an empty route list.
        AppDriver.waitFor { routes.adapter?.takeIf { it.itemCount == 0 } }
        // The start date is changed behind the open dialog, and searching again uses the new date
        // and finds 2 routes.
        pickDate(screen.findViewById(R.id.spnStartDateChangeRouteSbt), 2027, 2, 15)
        dialog.findViewById<View>(R.id.btnSearch).performClick()
        AppDriver.waitFor { routes.adapter?.takeIf { it.itemCount == 2 } }
        // Row 1 is tapped twice. Only after both taps is the route field asserted to show route
        // and stop and the dialog asserted closed.
        row(routes, 1).performClick()
        row(routes, 1).performClick()
        assertEquals("Route 5 AM: Church Road", screen.findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text.toString())
        assertFalse(dialog.isShowing)
        // 15 February 2027 is a Monday, so checking Monday books that date.
        screen.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        val before = store.list("parentBookings").size()
        screen.findViewById<View>(R.id.btnAddToList).performClick()

        // getLatestDialog may still be the route dialog, so the wait holds until the newest dialog
        // is one that contains recyDays.
        val alert = AppDriver.waitFor { (ShadowDialog.getLatestDialog() as Dialog).takeIf { it.findViewById<View>(R.id.recyDays) != null } }
        assertEquals("Alert for Peter", alert.findViewById<TextView>(R.id.lblTitle).text.toString())
        // The closed day is shown as dd/MM/yyyy, while the stored date below uses yyyy-MM-dd.
        assertEquals("15/02/2027", row(alert.findViewById(R.id.recyDays), 0).findViewById<TextView>(R.id.lblTextSpinner).text.toString())
        // The alert only warns. The booking was already stored, one record more than before.
        assertEquals(before + 1, store.list("parentBookings").size())
        val booking = last("parentBookings")
        assertEquals(1711, booking["idStudent"].asInt)
        assertEquals("day", booking["period"].asString)
        assertEquals("2027-02-15", booking["date"].asString)
        assertEquals(502, booking["idStop"].asInt)
        assertEquals(5.0, booking["price"].asDouble, 0.0)
        // Confirming the alert is what finishes the screen.
        alert.findViewById<View>(R.id.btnOk).performClick()
        AppDriver.waitFor { screen.isFinishing.takeIf { it } }
    }

    @Test
    fun aParentBooksASeasonForAllChildrenInOneRequest() {
        val screen = AppDriver.openModule(AppDriver.home("parent"), 14) as BookingServiceActivity
        AppDriver.waitFor { screen.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).adapter?.takeIf { it.count == 3 } }
        // Add is pressed before any route is chosen and must be refused.
        screen.findViewById<View>(R.id.btnAddToList).performClick()
        assertEquals("You must select a route", AppDriver.lastToast())

        screen.findViewById<RadioButton>(R.id.rb1).performClick()
        screen.findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).setSelection(1)
        // Choosing spinner position 1 under rb1 sets routeSelected to 2 asynchronously, and the
        // search is opened only after that.
        AppDriver.waitFor { (screen.routeSelected == 2).takeIf { it } }
        screen.findViewById<View>(R.id.txtRouteChangeRouteSbt).performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        dialog.findViewById<EditText>(R.id.txtPostCode).setText("BA1 2AB")
        dialog.findViewById<View>(R.id.btnSearch).performClick()
        // Waits for the single route this postcode returns, then returns the list.
        val routes = AppDriver.waitFor { dialog.findViewById<RecyclerView>(R.id.recyRoutes).takeIf { it.adapter?.itemCount == 1 } }
        row(routes, 0).performClick()
        assertEquals("Route 5 PM: High Street", screen.findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text.toString())
        screen.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
        screen.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
        val before = store.list("parentBookings").size()
        screen.findViewById<View>(R.id.btnAddToList).performClick()

        assertEquals("Booking request confirmed", AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it.startsWith("Booking") } })
        assertTrue(screen.isFinishing)
        // Collects every record after the earlier size, because one press may add one record per
        // child.
        val added = (before until store.list("parentBookings").size()).map { store.list("parentBookings")[it].asJsonObject }
        // One record for each of the two children, 1711 and 2001.
        assertEquals(setOf(1711, 2001), added.map { it["idStudent"].asInt }.toSet())
        // Every record shares one idBookingParentOrder, so all of them came from a single request.
        assertEquals(1, added.map { it["idBookingParentOrder"].asInt }.distinct().size)
        for (b in added) {
            assertEquals("1", b["period"].asString)
            // The checked days are stored as one comma-joined string in weekday order.
            assertEquals("tuesday,thursday", b["days"].asString)
            assertEquals(511, b["idStop"].asInt)
            assertEquals(128.0, b["price"].asDouble, 0.0)
        }
    }

    @Test
    fun aBookingNotificationOpensItsDetailsAndIsPaid() {
        // Opens the parent home and, below, the notification titled "Booking ready to pay", which
        // leads to its booking details.
        val home = AppDriver.home("parent") as HomeActivity
        openBookingNotification(home, "Booking ready to pay")
        val details = AppDriver.next(home) as BookingDetailsActivity
        assertEquals("3", details.findViewById<TextView>(R.id.lblNumPass).text.toString())
        assertEquals("inbound and outbound", details.findViewById<TextView>(R.id.lblType).text.toString())
        // Details show dates as dd/MM/yyyy HH:mm.
        assertEquals("20/01/2027 09:00", details.findViewById<TextView>(R.id.lblDateHourFrom).text.toString())
        assertEquals("20/01/2027 16:30", details.findViewById<TextView>(R.id.lblDateHourTo).text.toString())
        // The details screen prints the price as "48.0 £", while the payment screen below formats
        // the same 48.0 as "£48.00".
        assertEquals("48.0 £", details.findViewById<TextView>(R.id.lblTotalPrice).text.toString())
        details.findViewById<View>(R.id.btnRequest).performClick()
        val payment = AppDriver.next(details) as PaymentActivity
        assertEquals("£48.00", payment.findViewById<TextView>(R.id.lblTotalPrice).text.toString())
        // Pay is pressed only once the saved cards have loaded into the spinner.
        AppDriver.waitFor { payment.findViewById<Spinner>(R.id.spnCards).adapter?.takeIf { it.count > 0 } }
        payment.findViewById<View>(R.id.btnPay).performClick()

        assertEquals("Payment completed", AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it.startsWith("Payment") } })
        val paid = last("payments")
        assertEquals("bookingCorporate", paid["code"].asString)
        // The payment is tied to id 1401, the same idNotification whose booking is checked as paid
        // below.
        assertEquals(1401, paid["id"].asInt)
        assertEquals(48.0, paid["amount"].asDouble, 0.0)
        assertEquals("paid", paid["status"].asString)
        // Paying sets the paid flag to 1 on the booking inside notification 1401 in the store.
        assertEquals(1, AppDriver.server.store().find("notifications", "idNotification", 1401)["booking"].asJsonObject["paid"].asInt)
    }

    @Test
    fun aPaidBookingCannotBePaidAgain() {
        val home = AppDriver.home("parent") as HomeActivity
        openBookingNotification(home, "Booking confirmed")
        val details = AppDriver.next(home) as BookingDetailsActivity
        // A booking already paid keeps the pay button disabled, shows "Paid" and offers the
        // spreadsheet icon.
        assertFalse(details.findViewById<View>(R.id.btnRequest).isEnabled)
        assertEquals("Paid", details.findViewById<TextView>(R.id.lblPay).text.toString())
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.imgExcel).visibility)
    }

    /** BuildConfig.isPaymentMethods is off, so the checkout opens from the Intent BookingService builds. */
    @Test
    fun theCheckoutTotalsTheOrdersAndPaysWhatIsLeft() {
        // Called only to sign the parent in; the returned screen is not used.
        AppDriver.home("parent")
        // Prices 5.0 and 128.0, so the checkout opens with a total of 133.00.
        val orders = arrayListOf(
            OrderBooking(502, 41, 1711, "day", "monday", "Route 5 AM", "Church Road", "Peter", 5.0, "2027-01-11", "BA1 3CD", "gbp", "£"),
            OrderBooking(511, 42, 2001, "1", "tuesday,thursday", "Route 5 PM", "High Street", "Polly", 128.0, "2026-12-18", "BA1 2AB", "gbp", "£")
        )
        // The orders reach the screen as the Intent extra orderRoutes.
        val checkout = AppDriver.open(Intent(app, GoCheckoutActivity::class.java).putExtra("orderRoutes", orders)) as GoCheckoutActivity
        val list = checkout.findViewById<RecyclerView>(R.id.recyOrder)
        val total = checkout.findViewById<TextView>(R.id.lblPriceTotal)
        // The row text combines route, stop, the period "day" shown as "Day", and the date.
        assertEquals("Route 5 AM, stop Church Road, Day (2027-01-11)", row(list, 0).findViewById<TextView>(R.id.lblNoteTeacher).text.toString())
        assertEquals("Total £133.00", total.text.toString())
        // Rebinding every row must not add the prices again: the total stays 133.00 after the rows
        // are laid out afresh.
        list.adapter!!.notifyDataSetChanged()
        row(list, 0)
        assertEquals("Total £133.00", total.text.toString())
        // Deleting the 5.0 order leaves 133 − 5 = 128, and laying the list out again lets the
        // change apply before the total is read.
        row(list, 0).findViewById<View>(R.id.imgDelete).performClick()
        row(list, 0)
        assertEquals("Total £128.00", total.text.toString())

        checkout.findViewById<View>(R.id.btnConfirm).performClick()
        val payment = AppDriver.next(checkout) as PaymentActivity
        AppDriver.waitFor { payment.findViewById<Spinner>(R.id.spnCards).adapter?.takeIf { it.count > 0 } }
        payment.findViewById<View>(R.id.btnPay).performClick()
        AppDriver.waitFor { payment.isFinishing.takeIf { it } }
        val paid = last("payments")
        // Checkout payments are stored with code bookingParent and only the amount left after the
        // delete.
        assertEquals("bookingParent", paid["code"].asString)
        assertEquals(128.0, paid["amount"].asDouble, 0.0)
    }

    // --- helpers ---

    private fun last(list: String): JsonObject = synchronized(store) { store.list(list).let { it[it.size() - 1].asJsonObject } }

    /** Lays the list out tall enough for every row and gives the row at position. */
    private fun row(list: RecyclerView, position: Int): View {
        // waitFor { true } gives the main thread a turn so that posted updates reach the adapter
        // first, the same reason pickDate gives.
        AppDriver.waitFor { true }
        // The list is measured at an exact 480 by 8000 pixels so that every row of these short
        // lists is created; a position past that height would have no holder, and !! would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Opens the side menu from the first ImageButton in the bottom app bar, then lets the posted
     * work that attaches viewMenu run.
     */
    private fun openMenu(activity: android.app.Activity) {
        val bar = activity.findViewById<ViewGroup>(R.id.bottom_appbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        AppDriver.waitFor { true }
    }

    private fun openBookingNotification(home: HomeActivity, title: String) {
        // The notification menu item is clicked through the activity's shadow.
        shadowOf(home).clickMenuItem(R.id.app_bar_notification)
        val list = home.viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        AppDriver.waitFor { list.adapter?.takeIf { it.itemCount > 0 } }
        // The title is matched exactly; if no row has it, first throws and the test fails.
        val position = (0 until list.adapter!!.itemCount).first { row(list, it).findViewById<TextView>(R.id.lblTitle).text.toString() == title }
        // The tap goes to the row's viewNotify area, which opens the notification's screen.
        row(list, position).findViewById<View>(R.id.viewNotify).performClick()
    }

    private fun pickDate(field: View, year: Int, month: Int, day: Int) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are 0-based, hence month − 1.
        picker.updateDate(year, month - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitFor { true } // the dialog's buttons post their clicks
    }

    private fun pickHour(field: View, hour: Int, minute: Int) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Hours are in 24-hour form, so 17 and 30 give the 17:30:00 sent to the server.
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitFor { true } // the dialog's buttons post their clicks
    }

    /**
     * In the pick dialog just opened, plays Google Play services' part (no map is drawn under
     * Robolectric): hands the screen a map whose camera is centred on the point, then saves.
     */
    private fun pickPoint(screen: com.google.android.gms.maps.OnMapReadyCallback, latitude: Double, longitude: Double) {
        // The dialog is captured before onMapReady, so the save goes to the pick dialog that was
        // open when this was called.
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        // The booking screens receive the map through their OnMapReadyCallback, which is how the
        // pick dialog learns the centred point.
        screen.onMapReady(centredMap(latitude, longitude))
        dialog.findViewById<View>(R.id.btnSave).performClick()
    }

    private fun centredMap(latitude: Double, longitude: Double): GoogleMap {
        // Zoom 14 with no tilt or bearing; only the target matters to the tests.
        val camera = CameraPosition(LatLng(latitude, longitude), 14f, 0f, 0f)
        // A dynamic proxy implements every IGoogleMapDelegate method. getCameraPosition returns
        // the fixed camera, and boolean, float and int returns get false, 0f and 0 so that
        // unboxing a null into a primitive never throws. Everything else returns null.
        val delegate = java.lang.reflect.Proxy.newProxyInstance(IGoogleMapDelegate::class.java.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, _ ->
            when {
                method.name == "getCameraPosition" -> camera
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == java.lang.Float.TYPE -> 0f
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as IGoogleMapDelegate
        // A GoogleMap wrapped around the proxy behaves as a map whose camera rests on the given
        // point.
        return GoogleMap(delegate)
    }
}
