/*
 * Drives the parent's bus map and each screen it links to through Robolectric: alert zones,
 * arriving late, drop-offs, assignments, travel passes, change-route petitions and no-attendance
 * days. After each step it checks what reached the JSON store behind AppDriver's server. Each test
 * opens the map with openMap, and most reach the next activity through link, which goes via the
 * map's settings dialog. UI waits go through AppDriver.waitFor, given lambdas that yield null
 * until a condition holds; its result is then used as the found value. All store reads and edits
 * run inside synchronized(store), and the test that removes seed data restores it in a finally
 * block.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.socketPosition
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The bus screens the bus map links to, from the launcher with the seed parent against the backend stand-in. */
@RunWith(AppTestRunner::class)
class BusScreensJobsTest {
    /**
     * Fetched from AppDriver.server on every access, so it is always the store the server
     * currently holds.
     */
    private val store get() = AppDriver.server.store()
    /**
     * Today in the yyyy-MM-dd form the store rows are compared against; it is recomputed on each
     * access.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd").format(Date())
    /**
     * The same day in the dd/MM/yyyy form the screens display.
     */
    private val todayShown get() = SimpleDateFormat("dd/MM/yyyy").format(Date())

    /** socketPosition is app-wide: a map left open by an earlier test would keep it. */
    @Before
    @After
    fun closeSocket() {
        // The safe call makes this a no-op when no map opened a socket; clearing it afterwards
        // leaves the next test starting with none.
        socketPosition?.disconnect()
        socketPosition = null
    }

    @Test
    fun alertZonesListSetAndDeleteAPoint() {
        val map = openMap()
        map.findViewById<View>(R.id.fabAlertPoint).performClick()
        // AppDriver.next returns the activity started from the map, cast here to the screen the
        // alert-point button opens.
        val zones = AppDriver.next(map) as AlertZoneActivity
        // Liam rides North AM, no point yet; Mia's South PM has the seed's point.
        assertEquals(false, AppDriver.waitFor { configured(zones, "North AM") })
        // Switching to the second child and back, waiting each time for that child's expected
        // state, shows the list reloads per child before any edit.
        zones.findViewById<Spinner>(R.id.spnChildChoose).setSelection(1)
        AppDriver.waitFor { configured(zones, "South PM")?.takeIf { it } }
        zones.findViewById<Spinner>(R.id.spnChildChoose).setSelection(0)
        AppDriver.waitFor { configured(zones, "North AM")?.takeIf { !it } }

        // A var, because the set-point screen is opened twice: once to create the point, once to
        // delete it.
        var set = openPoint(zones, "North AM")
        // Delete is hidden while the route has no point yet.
        assertEquals(View.GONE, set.findViewById<View>(R.id.btnDelete).visibility)
        // The map's centre becomes the saved point's coordinates, checked below to within 1e-3.
        set.findViewById<MapView>(R.id.mapView).controller.setCenter(GeoPoint(51.36, -2.39))
        set.findViewById<Spinner>(R.id.spnRadius).setSelection(4)
        // Spinner index 4 must resolve to a radius of 402; waiting lets the selection listener run
        // before Save reads it.
        AppDriver.waitFor { set.radiusSelected.takeIf { it == 402 } }
        set.findViewById<View>(R.id.btnSave).performClick()
        AppDriver.waitFor { set.isFinishing.takeIf { it } }
        // Route 1 for user 1; the !! fails the test at once if the save stored nothing.
        val point = point(1)!!
        assertEquals(51.36, point.get("latitude").asDouble, 1e-3)
        assertEquals(-2.39, point.get("longitude").asDouble, 1e-3)
        assertEquals(402, point.get("radius").asInt)
        // Robolectric does not deliver the finished screen's result by itself, so backTo hands it
        // to the list, which then shows the point as set.
        backTo(zones, set)
        AppDriver.waitFor { configured(zones, "North AM")?.takeIf { it } }

        set = openPoint(zones, "North AM")
        // Reopening loads the saved point, so Delete shows and the radius comes back as 402.
        assertEquals(View.VISIBLE, set.findViewById<View>(R.id.btnDelete).visibility)
        assertEquals(402, set.radiusSelected)
        set.findViewById<View>(R.id.btnDelete).performClick()
        // The screen stays open after deleting, so the toast is the only signal that the server
        // answered.
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == set.getString(R.string.alert_point_deleted) } }
        assertEquals(null, point(1))
        backTo(zones, set)
        AppDriver.waitFor { configured(zones, "North AM")?.takeIf { !it } }
    }

    @Test
    fun arrivingLateIsSentAndEmittedOnThePositionSocket() {
        // Empties the list in place by removing index 0 until nothing is left, so no earlier row
        // makes the send a same-day repeat and single() below sees only this test's row.
        synchronized(store) { store.list("busArrivingLate").let { while (it.size() > 0) it.remove(0) } }
        val map = openMap()
        var arriving = link(map, R.id.lblArrival)
        val routes = arriving.findViewById<Spinner>(R.id.spnRoutes)
        // The first child has exactly one running route.
        AppDriver.waitFor { routes.adapter?.count?.takeIf { it == 1 } }
        // Without idling, the spinner's first selection may not have reached its listener before
        // Send is pressed.
        settle()
        assertEquals("North AM", routes.selectedItem)
        // socketMark records the socket log's current position, so socketSince returns only events
        // emitted after the send.
        val mark = AppDriver.socketMark()
        arriving.findViewById<View>(R.id.btnSend).performClick()
        AppDriver.waitFor { arriving.isFinishing.takeIf { it } }
        assertEquals(arriving.getString(R.string.arriving_success), AppDriver.lastToast())
        // single() fails if the send stored no row or more than one.
        val sent = rows("busArrivingLate").single()
        assertEquals(101, sent.get("idStudent").asInt)
        assertEquals(1, sent.get("idRoute").asInt)
        // Polled, because the event is emitted on the position socket after the screen has already
        // finished.
        AppDriver.waitFor {
            AppDriver.socketSince(mark).any { it.get("event").asString == "arriving" && it.getAsJsonObject("data").get("idStudent").asInt == 101 }
                .takeIf { it }
        }

        // A second time the same day is refused; Mia's bus is not running, so there is nothing to send.
        arriving = link(map, R.id.lblArrival)
        AppDriver.waitFor { arriving.findViewById<Spinner>(R.id.spnRoutes).adapter?.count?.takeIf { it == 1 } }
        settle()
        arriving.findViewById<View>(R.id.btnSend).performClick()
        // The repeat is refused with a toast, and nothing is stored.
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == arriving.getString(R.string.you_have_already_arriving) } }
        arriving.findViewById<Spinner>(R.id.spnChilds).setSelection(1)
        // With the second child selected the route list is empty and its empty label shows.
        AppDriver.waitFor { arriving.findViewById<View>(R.id.lblEmptyRoutesActived).visibility.takeIf { it == View.VISIBLE } }
        arriving.findViewById<View>(R.id.btnSend).performClick()
        // Checked without waiting: the missing route is caught before any request is made.
        assertEquals(arriving.getString(R.string.need_pick_route), AppDriver.lastToast())
        // Still one row, so neither refused attempt stored anything.
        assertEquals(1, rows("busArrivingLate").size)
    }

    @Test
    fun dropOffIsShownSavedAndRemoved() {
        val map = openMap()
        val drop = link(map, R.id.lblArrival)
        // A non-null adapter means the route list has loaded; rl2 then switches the same screen to
        // its drop-off tab.
        AppDriver.waitFor { drop.findViewById<Spinner>(R.id.spnRoutes).adapter }
        drop.findViewById<View>(R.id.rl2).performClick()
        // Mia has the seed's drop-off on South PM.
        drop.findViewById<Spinner>(R.id.spnChilds).setSelection(1)
        // Waits for the second child's row with its switch already on.
        AppDriver.waitFor { dropRow(drop, "South PM")?.takeIf { it.switch.isChecked } }
        assertEquals("14/12/2026 - 23/12/2026", dropRow(drop, "South PM")!!.date)

        drop.findViewById<Spinner>(R.id.spnChilds).setSelection(0)
        AppDriver.waitFor { dropRow(drop, "North AM")?.takeIf { !it.switch.isChecked } }
        // Clicking an unchecked switch opens the drop-off dialog; ticking checkExcept there yields
        // a one-day range, today to today, as the asserts below check.
        dropRow(drop, "North AM")!!.switch.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.checkExcept).performClick()
        dialog.findViewById<View>(R.id.btnSend).performClick()
        // Waits for the switch and the date text together, so the date is read only once it is
        // filled.
        AppDriver.waitFor { dropRow(drop, "North AM")?.takeIf { it.switch.isChecked && it.date != "" } }
        assertEquals("$todayShown - $todayShown", dropRow(drop, "North AM")!!.date)
        val saved = rows("busDropoffs").single { it.get("idStudent").asInt == 101 }
        assertEquals(1, saved.get("idRoute").asInt)
        assertEquals(today, saved.get("dateStart").asString)
        assertEquals(today, saved.get("dateEnd").asString)

        // Clicking a checked switch removes the drop-off without a dialog; the row goes back to
        // unchecked with an empty date.
        dropRow(drop, "North AM")!!.switch.performClick()
        AppDriver.waitFor { dropRow(drop, "North AM")?.takeIf { !it.switch.isChecked && it.date == "" } }
        assertTrue(rows("busDropoffs").none { it.get("idStudent").asInt == 101 })
    }

    @Test
    fun assignmentsListAndDeleteABooking() {
        val map = openMap()
        val screen = link(map, R.id.lblAssignments)
        // waitFor hands back the row view itself once it appears.
        val liam = AppDriver.waitFor { bookingRow(screen, "Liam Parent") }
        assertEquals("East AM", liam.findViewById<TextView>(R.id.lblRoute).text)
        assertEquals("01/12/2026 - 31/03/2027", liam.findViewById<TextView>(R.id.lblDate).text)
        // Week days are the string resources joined by ", ", in weekday order.
        assertEquals(screen.getString(R.string.monday) + ", " + screen.getString(R.string.wednesday), liam.findViewById<TextView>(R.id.lblWeekDays).text)
        // A booking with no end date shows "Undefined" after the start.
        assertEquals("02/11/2026 - Undefined", bookingRow(screen, "Mia Parent")!!.findViewById<TextView>(R.id.lblDate).text)
        // Sam is another account's child.
        assertEquals(null, bookingRow(screen, "Sam Student"))

        liam.findViewById<View>(R.id.imgDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitFor { (bookingRow(screen, "Liam Parent") == null).takeIf { it } }
        assertEquals(screen.getString(R.string.assignment_removed), AppDriver.lastToast())
        // idException 1 is the deleted booking's row in the store.
        assertTrue(rows("busBookings").none { it.get("idException").asInt == 1 })
        // The other child's booking survives the deletion.
        assertTrue(bookingRow(screen, "Mia Parent") != null)
    }

    @Test
    fun travelPassTypesThisTermAndNextTerm() {
        // mia is read again later to see the server's change, so the test relies on find returning
        // the stored object itself.
        val mia = synchronized(store) { store.find("busBookings", "idException", 2) }
        // With typePass set to BAYG, the dialog opens with rb4 checked.
        synchronized(store) { mia.addProperty("typePass", "BAYG") }
        val map = openMap()
        val screen = link(map, R.id.lblAssignments)
        // The pass button is for school 11 only; this flavour is school 37, so it stays hidden.
        val row = AppDriver.waitFor { bookingRow(screen, "Mia Parent") }
        // The button is hidden, but passDialog still clicks it, since performClick does not depend
        // on visibility.
        assertEquals(View.GONE, row.findViewById<View>(R.id.imgPass).visibility)
        assertEquals("", row.findViewById<TextView>(R.id.lblTravelPass).text.toString())

        var dialog = passDialog(screen)
        assertTrue(dialog.findViewById<RadioButton>(R.id.rb4).isChecked)
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        // Saving the option already held is refused with a toast.
        assertEquals(screen.getString(R.string.select_different_option), AppDriver.lastToast())
        dialog.findViewById<View>(R.id.rb2).performClick()
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == screen.getString(R.string.request_current_sent) } }
        // Choosing rb2 for the current term rewrites the booking's typePass in the store.
        assertEquals("AM Only Season Ticket", synchronized(store) { mia.get("typePass").asString })

        // The list was fetched again: the dialog now starts from the new pass.
        dialog = AppDriver.waitFor { passDialog(screen).takeIf { it.findViewById<RadioButton>(R.id.rb2).isChecked } }
        dialog.findViewById<View>(R.id.rb3).performClick()
        dialog.findViewById<View>(R.id.btnNextTerm).performClick()
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == screen.getString(R.string.travel_pass_changed) } }
        // A next-term request is added to busPassRequests and leaves the current typePass
        // unchanged.
        val next = rows("busPassRequests").last()
        assertEquals("next", next.get("term").asString)
        assertEquals("PM Only Season Ticket", next.get("typePass").asString)
        assertEquals("AM Only Season Ticket", synchronized(store) { mia.get("typePass").asString })

        // Without a next-term calendar the server answers 410.
        val term = synchronized(store) { store.find("busTerms", "idSchool", 37).also { store.list("busTerms").remove(it) } }
        try {
            dialog = passDialog(screen)
            dialog.findViewById<View>(R.id.rb1).performClick()
            dialog.findViewById<View>(R.id.btnNextTerm).performClick()
            AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == screen.getString(R.string.no_calendar_next_term) } }
        } finally {
            // Restoring in finally keeps the term for later tests even if the wait above fails.
            synchronized(store) { store.list("busTerms").add(term) }
        }
    }

    @Test
    fun changeRoutePetitionPermanentlyOrForDates() {
        // Counted first, since the list may already hold rows before this test.
        val before = rows("busChangeRoutePetitions").size
        val map = openMap()
        val change = link(map, R.id.lblChangeRoute) as ChangeRouteActivity
        val newRoute = change.findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt)
        // Waits until two new routes and one old route are loaded.
        AppDriver.waitFor { (newRoute.adapter?.count == 2 && change.findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt).adapter?.count == 1).takeIf { it } }
        // The inbound tab starts on route 1 for student 101.
        AppDriver.waitFor { (change.inbound.idOldRoute == 1 && change.inbound.idStudent == 101).takeIf { it } }
        // Tapping the tab already shown keeps the child.
        change.findViewById<View>(R.id.rlInboundSbt).performClick()
        assertEquals("North AM", change.findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt).selectedItem)
        newRoute.setSelection(1)
        // Choosing the second new route loads its stops; the pick-up stop defaults to "Bridge
        // End".
        AppDriver.waitFor { change.findViewById<Spinner>(R.id.spnStopUpChangeRouteSbt).selectedItem?.takeIf { it == "Bridge End" } }
        change.findViewById<Spinner>(R.id.spnStopDownChangeRouteSbt).setSelection(1)
        // Drop-off stop index 1 resolves to stop 3002.
        AppDriver.waitFor { change.inbound.idStopDown.takeIf { it == 3002 } }

        // No reason: refused.
        change.findViewById<View>(R.id.btnRequestChangeRouteSbt).performClick()
        // Checked at once: a missing reason is refused before any request.
        assertEquals(change.getString(R.string.write_reason), AppDriver.lastToast())
        change.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("Moving house")
        // "Permanent" is the period shown first.
        change.findViewById<View>(R.id.btnRequestChangeRouteSbt).performClick()
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == change.getString(R.string.inbound_sent) } }
        assertEquals(before + 1, rows("busChangeRoutePetitions").size)
        val permanent = rows("busChangeRoutePetitions").last()
        assertEquals(101, permanent.get("idStudent").asInt)
        assertEquals(1, permanent.get("idOldRoute").asInt)
        assertEquals(3, permanent.get("idNewRoute").asInt)
        assertEquals(3001, permanent.get("idStopUp").asInt)
        assertEquals(3002, permanent.get("idStopDown").asInt)
        // A permanent petition stores exception 0, the end date "0000-00-00" and all five
        // weekdays.
        assertEquals(0, permanent.get("exception").asInt)
        assertEquals(today, permanent.get("dateStart").asString)
        assertEquals("0000-00-00", permanent.get("dateEnd").asString)
        assertEquals("monday,tuesday,wednesday,thursday,friday", permanent.get("weekDays").asString)

        // "Customize": for dates, on the days ticked.
        change.findViewById<Spinner>(R.id.spnSelectPeriodChangeRouteSbt).setSelection(1)
        // Period index 1 reveals the extra fields for dates and weekdays.
        AppDriver.waitFor { change.findViewById<View>(R.id.clPeriodExtrasChangeRouteSbt).visibility.takeIf { it == View.VISIBLE } }
        // Wednesday starts ticked, so this click unticks it, which drops it from weekDays below.
        change.findViewById<View>(R.id.chkWednesdayChangeRouteSbt).performClick()
        // For example, days 7 gives the day a week from today; the returned Calendar is checked
        // against dateEnd.
        val end = pickDate(change, R.id.spnEndDateChangeRouteSbt, 7)
        change.findViewById<View>(R.id.btnRequestChangeRouteSbt).performClick()
        // Waits on the row count, as nothing else signals that this second request has been
        // stored.
        AppDriver.waitFor { rows("busChangeRoutePetitions").size.takeIf { it == before + 2 } }
        val dates = rows("busChangeRoutePetitions").last()
        assertEquals(1, dates.get("exception").asInt)
        assertEquals(today, dates.get("dateStart").asString)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(end.time), dates.get("dateEnd").asString)
        assertEquals("monday,tuesday,thursday,friday", dates.get("weekDays").asString)
        // The reason typed for the first request is still in the field and is sent again.
        assertEquals("Moving house", dates.get("reason").asString)
    }

    @Test
    fun noBusAttendanceDaysAreSent() {
        val map = openMap()
        val screen = link(map, R.id.lblNoAttendancce)
        // The second child, stored as student 102.
        screen.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).setSelection(1)
        AppDriver.waitFor { true }
        val send = screen.findViewById<View>(R.id.btnSendExcuseBus)
        send.performClick()
        // Validation runs in order: the time frame first, then the message.
        assertEquals(screen.getString(R.string.select_time_frame), AppDriver.lastToast())
        // Ticking AM sends inbound 1 and outbound 0.
        screen.findViewById<View>(R.id.chkAmSbtAttendance).performClick()
        send.performClick()
        assertEquals(screen.getString(R.string.message_empty), AppDriver.lastToast())
        screen.findViewById<EditText>(R.id.txtReasonSbtAttendance).setText("Dentist in the morning")
        // A start after the end moves the end with it.
        val start = pickDate(screen, R.id.spnStartDateSbtAttendance, 3)
        send.performClick()
        AppDriver.waitFor { screen.isFinishing.takeIf { it } }
        assertEquals(screen.getString(R.string.resquest_success), AppDriver.lastToast())
        val sent = rows("busNoAttendance").last()
        assertEquals(102, sent.get("idStudent").asInt)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(start.time), sent.get("startDate").asString)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(start.time), sent.get("endDate").asString)
        assertEquals(1, sent.get("inbound").asInt)
        assertEquals(0, sent.get("outbound").asInt)
        assertEquals("Dentist in the morning", sent.get("message").asString)
    }

    private fun openMap(): MapActivity {
        // Granted up front, so the map never opens with that permission missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val map = AppDriver.openModule(AppDriver.home("parent"), 1) as MapActivity
        // Later steps pick children by spinner index, so the list must have loaded first.
        AppDriver.waitFor { map.childs.takeIf { it.isNotEmpty() } }
        return map
    }

    /** A link of the map's settings dialog; ArrivingDrop and ChangeRoute are hidden by this flavour's flags, but their links are wired all the same. */
    private fun link(map: MapActivity, id: Int): Activity {
        // fabMenu opens the settings dialog; the link inside it starts the next screen.
        map.findViewById<View>(R.id.fabMenu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        return AppDriver.next(map)
    }

    /** Lets a spinner's first selection (on the next layout) reach its listener. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** Picks the day [days] after today in the picker that [label] opens, and waits for the label to show it. */
    private fun pickDate(screen: Activity, label: Int, days: Int): Calendar {
        screen.findViewById<View>(label).performClick()
        // add on DAY_OF_MONTH rolls over into the next month or year when needed.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, the same as updateDate expects.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the label shows the picked day in dd/MM/yyyy form.
        AppDriver.waitFor { screen.findViewById<TextView>(label).text.toString().takeIf { it == SimpleDateFormat("dd/MM/yyyy").format(day.time) } }
        return day
    }

    /**
     * The List is built under the lock, so later additions to the store do not change its size.
     */
    private fun rows(list: String): List<JsonObject> = synchronized(store) { store.list(list).map { it.asJsonObject } }

    /**
     * The alert point of user 1 on the given route, or null when there is none.
     */
    private fun point(idRoute: Int) = rows("busAlertPoints").firstOrNull { it.get("idUserapp").asInt == 1 && it.get("idRoute").asInt == idRoute }

    /**
     * Only children currently attached to the RecyclerView are scanned, so rows outside the
     * laid-out range are not found.
     */
    private fun row(recy: RecyclerView, text: String): View? =
        (0 until recy.childCount).map { recy.getChildAt(it) }.firstOrNull { v -> v.findViewsWithText(text) }

    /**
     * Android's text search also matches parts of a text, ignoring case, so the result is narrowed
     * to exact matches.
     */
    private fun View.findViewsWithText(text: String): Boolean {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.any { (it as TextView).text.toString() == text }
    }

    /** Whether the alert zone row of the route shows its point as set; null while the row is not there. */
    private fun configured(zones: Activity, route: String): Boolean? =
        row(zones.findViewById(R.id.recyRoutesPoint), route)?.findViewById<View>(R.id.imgIsConfig)?.let { it.visibility == View.VISIBLE }

    private fun openPoint(zones: Activity, route: String): SetAlertPointActivity {
        row(zones.findViewById(R.id.recyRoutesPoint), route)!!.performClick()
        val set = AppDriver.next(zones) as SetAlertPointActivity
        // Three seconds of idling let the set-point screen load its map and any saved point before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return set
    }

    /** The set-point screen's result goes back to the list, as Android hands it on. */
    private fun backTo(zones: Activity, set: Activity) {
        // Replays the result as if returned for the set-point screen's own intent, with the code
        // and data it finished with.
        shadowOf(zones).receiveResult(set.intent, shadowOf(set).resultCode, shadowOf(set).resultIntent)
    }

    /**
     * The switch stays live, but the date is captured as text when the row is read.
     */
    private class DropRow(val switch: Switch, val date: String)

    private fun dropRow(drop: Activity, route: String): DropRow? =
        row(drop.findViewById(R.id.recyRoutes), route)?.let { DropRow(it.findViewById(R.id.switchAssign), it.findViewById<TextView>(R.id.lblDate).text.toString()) }

    private fun bookingRow(screen: Activity, name: String): View? = row(screen.findViewById(R.id.recyAssignments), name)

    /** The travel-pass dialog of Mia's booking, opened by the row's pass button (hidden in this flavour, wired all the same). */
    private fun passDialog(screen: Activity): Dialog {
        // Waits for the booking row first, since the list loads after the screen opens.
        AppDriver.waitFor { bookingRow(screen, "Mia Parent") }.findViewById<View>(R.id.imgPass).performClick()
        return ShadowDialog.getLatestDialog()
    }
}
