/*
 * Tests the bus map, MapActivity, for each user type. openMap signs in, reaches the map and waits
 * for infoSbt; the tests then read osmdroid overlays, list rows, cards and started intents, and
 * check AppDriver.server's store. Bus positions arrive through a second socket.io client, tracker,
 * that emits position_bus, and joined reads AppDriver's socket log to wait until the map has
 * joined each bus. tracker and the app-wide socketPosition are closed before and after every test,
 * and tests that open a second map call closeSockets in between. Timer and animation steps are
 * advanced with the main looper's idle calls.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.JsonParser
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.userLogged
import java.time.Duration
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** The jobs of the bus map (ui/sbt/MapActivity), from the launcher against the backend stand-in. */
@RunWith(AppTestRunner::class)
class BusMapJobsTest {
    /**
     * Created lazily by sendPosition and reused for the rest of the test.
     */
    private var tracker: Socket? = null

    /** socketPosition is app-wide: a map left open by an earlier test would keep it. */
    @Before
    @After
    fun closeSockets() {
        // Disconnect and clear both sockets, so a test never inherits a connection, whether
        // closeSockets runs as a hook or from inside a test between two maps.
        tracker?.disconnect()
        tracker = null
        socketPosition?.disconnect()
        socketPosition = null
    }

    @Test
    fun liveMapDrawsChildrenStopsAndFreePointsAndReloads() {
        val map = openMap("parent")
        // rowNames reads only rows that are attached, in display order.
        assertEquals(listOf("Liam", "Mia", "Noah"), rowNames(map))
        assertEquals(1, markers(map).count { it.title == "Church Street" })
        assertEquals(1, markers(map).count { it.title == "Station Square" })
        assertEquals(2, freePoints(map).size)
        // Bus markers are the ones with an id, one per bus, "1bus" and "2bus".
        assertEquals(listOf("1bus", "2bus"), markers(map).mapNotNull { it.id }.sorted())

        // The free point goes straight into the store, so only a reload can show it: from 2 free
        // points to 3.
        addFreePoint("Noah", 51.3510)
        map.findViewById<View>(R.id.fabRefresh).performClick()
        AppDriver.waitFor { (freePoints(map).size == 3).takeIf { it } }
        // The old stops and points went; the bus markers stayed.
        assertEquals(1, markers(map).count { it.title == "Church Street" })
        // A refresh replaces stop and free-point markers but keeps the bus markers, so there are
        // still exactly two.
        assertEquals(listOf("1bus", "2bus"), markers(map).mapNotNull { it.id }.sorted())

        // The timer reloads a minute later.
        addFreePoint("Mia", 51.3520)
        // Advancing the main looper 61 seconds passes the one-minute reload timer, which picks up
        // the fourth free point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        AppDriver.waitFor { (freePoints(map).size == 4).takeIf { it } }
    }

    @Test
    fun busMarkersMoveAsTheStandInRelaysPositions() {
        // The mark is taken before the map opens, so joined sees only this map's join_bus events.
        val mark = AppDriver.socketMark()
        val map = openMap("parent")
        // This map's join_bus for each bus, logged once it is in the room: only then are positions relayed to it.
        AppDriver.waitFor { joined(mark).containsAll(listOf(1, 2)).takeIf { it } }
        val bus1 = markers(map).single { it.id == "1bus" }
        // Before any position is relayed, bus 1's marker sits at latitude 0.0.
        assertEquals(0.0, bus1.position.latitude, 0.0)

        sendPosition(1, 51.3570, -2.3820, delayed = false)
        // moved lets the marker animation run until the marker rests exactly on the sent point.
        moved(bus1, 51.3570, -2.3820)

        // A delayed position is dropped; the next one moves the same marker again.
        sendPosition(1, 51.3000, -2.3000, delayed = true)
        // The delayed position would have put the marker at 51.3000; arriving at 51.3580 shows
        // that it was skipped.
        sendPosition(1, 51.3580, -2.3850, delayed = false)
        moved(bus1, 51.3580, -2.3850)
        // Later positions move the same marker instead of adding a second one for the bus.
        assertEquals(1, markers(map).count { it.id == "1bus" })

        // Tapping the bus shows the car card with the relayed route and bus.
        clickMarker(map, bus1)
        assertTrue(map.viewCardCar.isAttachedToWindow)
        // The car card shows the route and the bus name taken from the relayed position_bus
        // payload.
        assertEquals("North AM", map.viewCardCar.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("Bus A", map.viewCardCar.findViewById<TextView>(R.id.lblHour).text)

        // The stand-in's next getChildrenSbt places the bus where it was last seen.
        map.findViewById<View>(R.id.fabRefresh).performClick()
        // After a reload, infoSbt's bus 1 carries 51.3580, the last position relayed, not its
        // seeded place.
        AppDriver.waitFor { map.infoSbt?.buses?.firstOrNull { it.idBus == 1 && it.latitude == 51.3580 } }
    }

    @Test
    fun aParentTapsAChildAndGetsItsStopCard() {
        val map = openMap("parent")
        tapRow(map, "Liam")
        // The stop card is only checked, not created, here: the row tap has already attached it.
        val card = map.viewChild!!
        assertTrue(card.isAttachedToWindow)
        assertEquals(map.getString(R.string.in_transit), card.findViewById<TextView>(R.id.statusTv).text)
        assertEquals("Church Street", card.findViewById<TextView>(R.id.destinationNameTv).text)
        assertEquals("07:55", card.findViewById<TextView>(R.id.destinationTimeTv).text)
        assertEquals("Sue Supervisor", card.findViewById<TextView>(R.id.tutorNameTv).text)
        assertEquals("Bus A", card.findViewById<TextView>(R.id.busNameTv).text)
        assertEquals(3, card.findViewById<RecyclerView>(R.id.recyStops).adapter!!.itemCount)

        // Noah rides no bus: the card closes and no other opens.
        tapRow(map, "Noah")
        // Tapping a child with no bus detaches the previous card.
        assertFalse(card.isAttachedToWindow)
    }

    @Test
    fun uniAndCorporateGetTheBusCardAndDirections() {
        val uni = openMap("uni")
        tapRow(uni, "North AM")
        val card = uni.viewBusInfo!!
        assertTrue(card.isAttachedToWindow)
        assertEquals("North AM", card.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("Bus A", card.findViewById<TextView>(R.id.lblNumSeats).text)
        // The directions button starts an ACTION_VIEW intent to the bus's own latitude and
        // longitude, pinned to the Google Maps app package.
        card.findViewById<View>(R.id.imgGo).performClick()
        val directions = shadowOf(uni).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        val busA = uni.infoSbt!!.buses.single { it.idBus == 1 }
        assertEquals("http://maps.google.com/maps?f=d&daddr=${busA.latitude},${busA.longitude}", directions.dataString)
        assertEquals("com.google.android.apps.maps", directions.`package`)
        // Finishing the screen and closing its sockets before the next sign-in keeps the first
        // map's socketPosition out of the second.
        uni.finish()
        closeSockets()

        val corporate = openMap("corporate")
        assertEquals(listOf("Bus A", "Bus B"), rowNames(corporate))
        tapRow(corporate, "Bus B")
        assertEquals("South PM", corporate.viewBusInfo!!.findViewById<TextView>(R.id.lblTitle).text)
    }

    @Test
    fun aBusViewerTapRecentresAndAnAdminTapsABusForItsStudents() {
        val viewer = openMap("busviewer")
        // A bus viewer's strip is hidden (checkParentOnly); its row tap is what the adapter would send.
        viewer.onChildClick(viewer.findViewById(R.id.recyChild), 0, viewer.infoSbt!!.students.single { it.name == "Bus A" })
        // Two seconds of looper time let the map recentre on the bus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val busA = viewer.infoSbt!!.buses.single { it.idBus == 1 }
        val centre = viewer.findViewById<MapView>(R.id.mapView).mapCenter
        // A 1e-3 tolerance absorbs the map's projection rounding.
        assertEquals(busA.latitude, centre.latitude, 1e-3)
        assertEquals(busA.longitude, centre.longitude, 1e-3)
        // A bus viewer's tap only recentres, with no bus or child card attached.
        assertFalse(viewer.viewBusInfo!!.isAttachedToWindow || viewer.viewChild!!.isAttachedToWindow)
        viewer.finish()
        closeSockets()

        val admin = openMap("admin")
        // Admin rows read "bus - route".
        assertEquals(listOf("Bus A - North AM", "Bus B - South PM"), rowNames(admin))
        tapRow(admin, "Bus A - North AM")
        val card = admin.viewBus!!
        assertTrue(card.isAttachedToWindow)
        assertEquals("Bus A", card.findViewById<TextView>(R.id.lblTitle).text)
        // The seat line is the seats_available format filled with 40.
        assertEquals(String.format(admin.getString(R.string.seats_available), 40), card.findViewById<TextView>(R.id.lblNumSeats).text)
        assertEquals(1, card.findViewById<RecyclerView>(R.id.recyStudents).adapter!!.itemCount)
    }

    @Test
    fun routeSpinnersLoadTheRoutesAndSaveTheChoice() {
        val map = openMap("parent")
        val am = map.findViewById<Spinner>(R.id.spnStop)
        val pm = map.findViewById<Spinner>(R.id.spnOut)
        // BuildConfig.isSpinnerRoutes is off in this flavour: the spinners stay hidden and unloaded.
        // What checkParentOnly does with the flag on: show them and load the routes.
        assertEquals(View.GONE, am.visibility)
        // The spinners are made visible by hand and the private getAllRoutes is called through
        // reflection, as the flag-on branch would.
        am.visibility = View.VISIBLE
        pm.visibility = View.VISIBLE
        MapActivity::class.java.getDeclaredMethod("getAllRoutes").apply { isAccessible = true }.invoke(map)
        // Three entries in the AM spinner: position 0 and the two AM routes.
        AppDriver.waitFor { am.adapter?.takeIf { it.count == 3 } }
        assertEquals(1, am.selectedItemPosition) // North AM, the stand-in's chosen AM route
        assertEquals("East AM", am.adapter.getItem(2))
        assertEquals("South PM", pm.adapter.getItem(1))
        // The spinners' own reports of the stored choice save nothing. Picking East AM, then South PM,
        // saves once each and keeps the AM choice.
        val chosen = AppDriver.server.store().find("sbtChosenRoutes", "idUserapp", 1)
        am.setSelection(2)
        // Waits for the first route_assigned toast, which means the AM save was answered.
        AppDriver.waitFor { assigned(map).takeIf { it == 1 } }
        assertEquals(3, chosen.get("idRouteAM").asInt)
        pm.setSelection(1)
        // The PM save must leave idRouteAM at 3.
        AppDriver.waitFor { assigned(map).takeIf { it == 2 } }
        assertEquals(3, chosen.get("idRouteAM").asInt)
        assertEquals(2, chosen.get("idRoutePM").asInt)
    }

    @Test
    fun settingsSwitchesReachTheServerAndLinksOpenTheirScreens() {
        val map = openMap("parent")
        map.findViewById<View>(R.id.fabMenu).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // The one-stop switch starts checked, as seeded.
        val oneStop = dialog.findViewById<SwitchCompat>(R.id.switchOneStop)
        assertTrue(oneStop.isChecked)
        oneStop.performClick()
        dialog.findViewById<SwitchCompat>(R.id.switchArrives2).performClick()
        val account = AppDriver.server.store().account(1)
        // Waits until the signed-in user object reflects both switches, then checks that the
        // account record changed too and that destinationNotifications stayed 1.
        AppDriver.waitFor { (userLogged!!.oneStopNotifications == 0 && userLogged!!.childStateChangeNotification == 0).takeIf { it } }
        assertEquals(0, account.get("oneStopNotifications").asInt)
        assertEquals(0, account.get("childStateChangeNotification").asInt)
        assertEquals(1, account.get("destinationNotifications").asInt)
        dialog.findViewById<View>(R.id.imgClose).performClick()

        map.findViewById<View>(R.id.fabMenu).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // Reopening the dialog shows the saved state.
        assertFalse(dialog.findViewById<SwitchCompat>(R.id.switchOneStop).isChecked)
        assertTrue(dialog.findViewById<SwitchCompat>(R.id.switchArrives).isChecked)
        // isChangeRouteAvailable and isArrivingLate are off in this flavour.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.lblChangeRoute).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.lblArrival).visibility)

        // Each link only starts its screen, which is read from the shadow's started-activity
        // queue.
        dialog.findViewById<View>(R.id.lblNoAttendancce).performClick()
        val attendance = shadowOf(map).nextStartedActivity
        assertEquals(NoSchoolBusAttendanceActivity::class.java.name, attendance.component!!.className)
        // The attendance screen receives all three children in the extra childs.
        assertEquals(3, (attendance.getSerializableExtra("childs") as List<*>).size)
        dialog.findViewById<View>(R.id.lblAssignments).performClick()
        assertEquals(AssignmentsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)

        // Back on, as the seed had them.
        dialog.findViewById<SwitchCompat>(R.id.switchOneStop).performClick()
        dialog.findViewById<SwitchCompat>(R.id.switchArrives2).performClick()
        AppDriver.waitFor { (account.get("oneStopNotifications").asInt == 1 && account.get("childStateChangeNotification").asInt == 1).takeIf { it } }
    }

    /** The device's geocoder: one address line for any place. */
    @Implements(Geocoder::class)
    class DeviceGeocoder {
        /**
         * Every lookup returns a one-line address. The card shows only "12 Church Street", the
         * part before the first comma.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.UK).apply { setAddressLine(0, "12 Church Street, Kingswood, BS15") })
    }

    @Test
    @Config(shadows = [DeviceGeocoder::class])
    fun tappingAFreePointShowsItsCardWithTheGeocodedAddress() {
        // Its own sandbox (the shadow): it only reads, from whichever stand-in serves the address.
        val map = openMap("parent", sandboxServer = false)
        // The free point is picked by latitude 51.3575.
        val liam = freePoints(map).first { it.position.latitude == 51.3575 }
        clickMarker(map, liam)
        // The card is searched in the window's decor view, and the wait holds until its address
        // text is filled.
        val address = AppDriver.waitFor { map.window.decorView.findViewById<TextView>(R.id.lblAddress)?.takeIf { it.text.isNotEmpty() } }
        val card = address.parent as View
        assertEquals("12 Church Street", address.text)
        assertEquals("Liam", card.findViewById<TextView>(R.id.lblTitle).text)
        // The point's time is shown with seconds.
        assertEquals("07:56:10", card.findViewById<TextView>(R.id.lblHour).text)
    }

    @Test
    fun sideMenuNotificationsAndButtonsByUserType() {
        val map = openMap("parent")
        val bar = map.findViewById<ViewGroup>(R.id.bottom_appbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Idling the main looper lets the menu attach before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.viewMenu!!.isAttachedToWindow)
        map.viewMenu!!.findViewById<View>(R.id.rlAbout).performClick()
        assertEquals(AboutUsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        map.viewMenu!!.findViewById<View>(R.id.rlBooking).performClick()
        assertEquals(BookingServiceActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        // Back closes the side menu before the next button is tried.
        map.onBackPressed()

        map.findViewById<View>(R.id.fabAlertPoint).performClick()
        val alert = shadowOf(map).nextStartedActivity
        assertEquals(AlertZoneActivity::class.java.name, alert.component!!.className)
        // The alert-zone screen also gets the three children in the extra childs.
        assertEquals(3, (alert.getSerializableExtra("childs") as List<*>).size)

        // The notifications panel lists the bus tracker's booking and payment rows.
        shadowOf(map).clickMenuItem(R.id.app_bar_notification)
        val panel = map.viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        // At least two rows: the booking and payment notifications.
        AppDriver.waitFor { panel.adapter?.takeIf { it.itemCount >= 2 } }
        // Rows of the home seed's SchoolBusTracker notifications (seed-home.json).
        tapRow(panel, "Booking confirmed")
        val details = shadowOf(map).nextStartedActivity
        assertEquals(BookingDetailsActivity::class.java.name, details.component!!.className)
        // The notification's booking travels as a serializable Booking with id 71.
        assertEquals(71, (details.getSerializableExtra("booking") as Booking).idBooking)
        // The panel is opened again, because the first tap closed it.
        shadowOf(map).clickMenuItem(R.id.app_bar_notification)
        tapRow(panel, "Payment due")
        val payment = shadowOf(map).nextStartedActivity
        assertEquals(PaymentDetailsActivity::class.java.name, payment.component!!.className)
        // The payment screen is opened from its intent and finished at once, only to check that it
        // starts.
        AppDriver.open(payment).finish()
        map.finish()
        closeSockets()

        val corporate = openMap("corporate")
        // Corporate users see the booking button on the map.
        assertEquals(View.VISIBLE, corporate.findViewById<View>(R.id.fabBooking).visibility)
        corporate.findViewById<View>(R.id.fabBooking).performClick()
        assertEquals(BookingActivity::class.java.name, shadowOf(corporate).nextStartedActivity.component!!.className)
        corporate.finish()
        closeSockets()

        val vtc = openMap("vtc")
        vtc.findViewById<View>(R.id.fabBooking).performClick()
        // The vtc map opens the vehicle booking screen instead.
        assertEquals(BookVehicleVtcActivity::class.java.name, shadowOf(vtc).nextStartedActivity.component!!.className)
    }

    // --- helpers ---

    /** Signs in and opens the bus map as the user does: Home's School Bus Tracker module (vtc goes there directly). */
    private fun openMap(username: String, sandboxServer: Boolean = true): MapActivity {
        // Storage permission is granted before every sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (sandboxServer) AppDriver.server // this sandbox's stand-in, before the sign-in
        val next = AppDriver.home(username)
        // The vtc user's home is already the map; any other user goes through module 1.
        val map = (if (next is MapActivity) next else AppDriver.openModule(next, 1)) as MapActivity
        // infoSbt becomes non-null once the first children and buses load has been applied.
        AppDriver.waitFor { map.infoSbt }
        return map
    }

    /** Lets the marker's animation run (frames every 15 ms) until it rests on the position. */
    private fun moved(marker: Marker, latitude: Double, longitude: Double) = AppDriver.waitFor {
        // Each round advances 100 ms, about six animation frames, until both coordinates are
        // within 1e-9 of the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (Math.abs(marker.position.latitude - latitude) < 1e-9 && Math.abs(marker.position.longitude - longitude) < 1e-9).takeIf { it }
    }

    /**
     * Every overlay is taken to be a Marker; any other overlay type would make the cast throw.
     */
    private fun markers(map: MapActivity) = map.findViewById<MapView>(R.id.mapView).overlays.map { it as Marker }

    /** Free-point markers: neither a stop title nor a bus id. */
    private fun freePoints(map: MapActivity) = markers(map).filter { it.id == null && it.title == null }

    /**
     * Waits until at least one row is attached, then reads each attached row's name, in order.
     */
    private fun rowNames(map: MapActivity): List<String> {
        val recy = map.findViewById<RecyclerView>(R.id.recyChild)
        AppDriver.waitFor { recy.childCount.takeIf { it > 0 } }
        return (0 until recy.childCount).map { recy.getChildAt(it).findViewById<TextView>(R.id.lblNameChildSbt).text.toString() }
    }

    /**
     * Child and bus rows share the recyChild list.
     */
    private fun tapRow(map: MapActivity, name: String) = tapRow(map.findViewById<RecyclerView>(R.id.recyChild), name)

    private fun tapRow(recy: RecyclerView, text: String) {
        // Waits for an attached row that contains a TextView with exactly this text anywhere
        // inside it.
        val row = AppDriver.waitFor { (0 until recy.childCount).map { recy.getChildAt(it) }.firstOrNull { viewWithText(it, text) != null } }
        row.performClick()
        // Idling lets the card posted by the tap attach.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that returns the first TextView whose whole text matches.
     */
    private fun viewWithText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** What a tap on the marker does (its click listener), since the test's map has no screen to hit. */
    private fun clickMarker(map: MapActivity, marker: Marker) {
        // Reads osmdroid's private listener field and calls it directly, with the map's MapView as
        // the view argument.
        val field = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (field.get(marker) as Marker.OnMarkerClickListener).onMarkerClick(marker, map.findViewById(R.id.mapView))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keeps only join_bus events on socket port 3004 whose data is an object, and reads its idBus.
     */
    private fun joined(mark: Long): List<Int> =
        AppDriver.socketSince(mark).filter { it.get("port").asInt == 3004 && it.get("event").asString == "join_bus" }
            .mapNotNull { it.get("data")?.takeIf { d -> d.isJsonObject }?.asJsonObject?.get("idBus")?.asInt }

    /** How many route_assigned toasts the map has shown: one per answered save. */
    private fun assigned(map: MapActivity) =
        shadowOf(RuntimeEnvironment.getApplication()).shownToasts.count { (it.view as? TextView)?.text?.toString() == map.getString(R.string.route_assigned) }

    /**
     * Appends a raw free-point record under the store's lock; nothing is shown until the map
     * reloads.
     */
    private fun addFreePoint(name: String, latitude: Double) = synchronized(AppDriver.server.store()) {
        AppDriver.server.store().list("sbtFreePoints").add(JsonParser.parseString(
            """{"idUserapp": 1, "studentName": "$name", "studentSurname": "Parent", "latitude": $latitude, "longitude": -2.37,
               "routeName": "South PM", "date": "2026-12-18 15:50:00", "status": "down"}"""))
    }

    /** A second socket.io client (a bus's tracker) sends position_bus to the bus's room on the stand-in. */
    private fun sendPosition(idBus: Int, latitude: Double, longitude: Double, delayed: Boolean) {
        // Connects once per test with a fresh manager and the JVM's default SSL context and
        // hostname verifier.
        if (tracker == null) {
            val opts = IO.Options()
            opts.forceNew = true
            opts.sslContext = SSLContext.getDefault()
            opts.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            tracker = IO.socket("https://ws.sbt.example:3004", opts).connect()
            val deadline = System.currentTimeMillis() + 20000
            // Polls every 50 ms for up to 20 seconds; check fails the test with the message if the
            // socket never connects.
            while (!tracker!!.connected()) {
                check(System.currentTimeMillis() < deadline) { "tracker socket did not connect" }
                Thread.sleep(50)
            }
        }
        // The payload carries the bus's position and the route and bus names the car card
        // displays; the delayed flag decides whether the map applies it.
        tracker!!.emit("position_bus", JSONObject().apply {
            put("idBus", idBus); put("latitude", latitude); put("longitude", longitude); put("speed", 30.0)
            put("battery", 80); put("route", "North AM"); put("bus", "Bus A"); put("delayed", delayed)
        })
    }
}
