/*
 * Drives the school-run screens under Robolectric the way a user would, tapping views and checking
 * both what the screens show and what the store returned by AppDriver.server holds. Each job opens
 * module 13 from a user's home through openSchoolRun and reaches each following screen with
 * AppDriver.next. It waits for asynchronous results with AppDriver.waitUntil, whose block returns
 * null until the awaited value exists; until adapts Boolean conditions to it. The jobs run in name
 * order against one shared store, so each sees the data as earlier jobs left it: job 6, for one,
 * reassigns the child that job 2 took off the run. Sockets made by socket are kept in a list and
 * disconnected after every job.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * The school run's jobs (Home module 13) against the stand-in: the driver is the seed account
 * "schoolrun" (10), the parents "srparent" (1601) and "srparent2" (1602) of seed-schoolrun.json.
 * The store lives for the whole JVM, so the jobs run in the order a day goes.
 */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SchoolRunJobsTest {
    /**
     * A getter, so every use asks AppDriver.server for its store again instead of holding one
     * captured when the test instance was built.
     */
    private val store get() = AppDriver.server.store()
    private val sockets = ArrayList<Socket>()

    @After
    fun closeSockets() = sockets.forEach { it.disconnect() }

    @Test
    fun job1_theSummaryShowsPassengersPendingRequestsAndNewMessages() {
        val main = openSchoolRun("schoolrun")
        val strip = main.findViewById<RecyclerView>(R.id.recyPassengers)
        // Names are read row by row through row(), which scrolls each position into view first,
        // because a RecyclerView only has view holders for rows that are laid out.
        assertEquals(listOf("Sam Parker", "Tom Olsen"), (0 until strip.adapter!!.itemCount).map {
            row(strip, it).findViewById<TextView>(R.id.lblNameChildSbt).text.toString()
        })
        assertEquals("2", main.findViewById<TextView>(R.id.lblNumber).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clNewMessage).visibility)
    }

    @Test
    fun job2_thePassengerDialogCancelsJourneysAndOpensAChatWithAParent() {
        val main = openSchoolRun("schoolrun")
        val strip = main.findViewById<RecyclerView>(R.id.recyPassengers)
        // The row index is taken from infoRun.passengers, so this relies on the strip showing
        // passengers in that list's order.
        row(strip, main.infoRun!!.passengers.indexOfFirst { it.name == "Tom Olsen" }).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Tom Olsen", dialog.findViewById<TextView>(R.id.lblChild).text.toString())
        assertEquals("Travels until 15/07/2027", dialog.findViewById<TextView>(R.id.lblTravelTo).text.toString())
        dialog.findViewById<Button>(R.id.btnCancelJourney).performClick()
        // The toast comes only after the cancel call has been answered, so it is awaited rather
        // than read at once.
        assertEquals(main.getString(R.string.journeys_cancelled), AppDriver.waitUntil { AppDriver.lastToast() })
        until { main.infoRun!!.passengers.size == 1 }
        // The comparison with "null" holds whether idDriver is JSON null or absent, since Kotlin's
        // toString on a null reference also gives "null".
        assertEquals("null", store.find("srChildren", "idChild", 1613)["idDriver"].toString())

        // With Tom gone, row 0 is Sam Parker, whose dialog lists his parents in recyContact.
        row(strip, 0).performClick()
        dialog = ShadowDialog.getLatestDialog()
        val parent = row(dialog.findViewById(R.id.recyContact), 0)
        assertEquals("Petra Parker", parent.findViewById<TextView>(R.id.lblName).text.toString())
        parent.performClick()
        // AppDriver.next gives the activity started from main; the chat opened from the driver's
        // side is room sr-1, the same room job 5 and job 8 reach from the parent's side.
        val chat = AppDriver.next(main) as ChatSchoolRunActivity
        assertEquals("sr-1", chat.room.idRoom)
        assertEquals("Petra Parker", chat.findViewById<TextView>(R.id.lblTitleRoom).text.toString())
    }

    @Test
    fun job3_theDriverStartsTheRouteSendsPositionsAndStatusesUntilItIsFinished() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openSchoolRun("schoolrun")
        // The fix is simulated after the tap; its latitude, 51.5007, is expected as the new
        // route's first stop.
        main.findViewById<View>(R.id.btnInitiateRoute).performClick()
        fix(LocationManager.NETWORK_PROVIDER, 51.5007, -0.1246)
        val route = AppDriver.next(main) as RouteInProgressActivity
        // The new route is the last srRoutes entry whose finished is an empty string; started is
        // the object held in the store, so the later checks on its stops and finished rely on the
        // server changing that same object in place.
        val started = AppDriver.waitUntil { store.list("srRoutes").map { it.asJsonObject }.lastOrNull { it["finished"].asString.isEmpty() } }
        assertEquals(51.5007, started.getAsJsonArray("stops")[0].asJsonObject["latitude"].asDouble, 1e-6)

        // socketMark marks the present end of the socket log; positions(mark) then searches only
        // what is logged after it.
        val mark = AppDriver.socketMark()
        // A GPS fix while the route screen is open is expected to go out on the position socket
        // (port 3003) with the driver's id, 10.
        fix(LocationManager.GPS_PROVIDER, 51.5021, -0.1222)
        val position = AppDriver.waitUntil { positions(mark).lastOrNull { it["latitude"].asDouble == 51.5021 } }
        assertEquals(10, position["idDriver"].asInt)

        // The first tap on the first passenger, child 1611, marks the child as picked up and
        // appends a childUp stop to the route.
        row(route.findViewById(R.id.recyPassengers), 0).performClick()
        until { store.find("srChildren", "idChild", 1611)["status"].asString == "up" }
        assertEquals("childUp", started.getAsJsonArray("stops").last().asJsonObject["name"].asString)
        // A second tap drops the same child off.
        row(route.findViewById(R.id.recyPassengers), 0).performClick()
        until { store.find("srChildren", "idChild", 1611)["status"].asString == "down" }
        assertEquals("childDown", started.getAsJsonArray("stops").last().asJsonObject["name"].asString)

        val finishing = AppDriver.socketMark()
        // Finishing needs the confirmation dialog's btnAccept; the route activity then finishes
        // itself.
        route.findViewById<View>(R.id.btnFinishRoute).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnAccept).performClick()
        until { route.isFinishing }
        // On finishing, the route gains a last stop named school and a non-empty finished time.
        assertEquals("school", started.getAsJsonArray("stops").last().asJsonObject["name"].asString)
        assertTrue(started["finished"].asString.isNotEmpty())
        // Only the newest position since the mark is checked, so the wait lasts until that newest
        // one is the closing message with latitude 0.0 and needReload true.
        AppDriver.waitUntil { positions(finishing).lastOrNull()?.takeIf { it["latitude"].asDouble == 0.0 && it["needReload"].asBoolean } }
    }

    @Test
    fun job3b_aRouteAlreadyStartedElsewhereOpensTheRouteScreenWithoutAFirstStop() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openSchoolRun("schoolrun")
        // Meanwhile the route is started from the driver's other device.
        val other = JsonObject().apply {
            // A route for driver 10 with an empty finished and no stops, as if started on another
            // device.
            addProperty("idDriver", 10); addProperty("started", "2026-12-18 07:55:00"); addProperty("finished", "")
            add("stops", com.google.gson.JsonArray())
        }
        synchronized(store) { store.list("srRoutes").add(other) }
        main.findViewById<View>(R.id.btnInitiateRoute).performClick()
        fix(LocationManager.NETWORK_PROVIDER, 51.5007, -0.1246)
        val route = AppDriver.next(main) as RouteInProgressActivity
        // With an open route already in the store, the route screen is told firstStop is false and
        // no second open route is created, so the count of unfinished routes stays 1.
        assertEquals(false, route.intent.getBooleanExtra("firstStop", true))
        assertEquals(1, store.list("srRoutes").count { it.asJsonObject["finished"].asString.isEmpty() })
        // Closing this route leaves no open route in the shared store for the jobs that follow.
        other.addProperty("finished", "2026-12-18 08:30:00")
    }

    @Test
    fun job4_theParentsTrackerDrawsTheStopsAndMovesTheDriversCar() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openSchoolRun("srparent")
        // The mark is taken before the tracker opens, so the tracker's own join of room 10 falls
        // within what joins counts below.
        val mark = AppDriver.socketMark()
        main.findViewById<View>(R.id.clTracking).performClick()
        val tracker = AppDriver.next(main) as JourneyTrackerActivity
        val map = tracker.findViewById<MapView>(R.id.mapView)
        // The car marker has the id "10car"; it is awaited because the markers are added
        // asynchronously.
        val car = AppDriver.waitUntil { map.overlays.filterIsInstance<Marker>().firstOrNull { it.id == "10car" } }
        val lastStops = store.list("srRoutes").map { it.asJsonObject }.last { it["idDriver"].asInt == 10 }.getAsJsonArray("stops")
        // Each stop of driver 10's latest route should have one marker; the cast assumes every
        // overlay on the map is a Marker.
        assertEquals(lastStops.size(), map.overlays.count { (it as Marker).id != "10car" })

        val driver = socket("https://position-ws.example:3003")
        // A second client acts as the driver and joins room 10 on the position socket.
        driver.emit("join", JSONObject().put("room", 10))
        // The tracker's join and the driver's, each logged once the client is in the room.
        AppDriver.waitUntil { joins(3003, "10", mark).takeIf { it >= 2 } }
        // The driver's client sends a position with battery 77; the tracker keeps batteries per
        // driver id in batteryMap, which is awaited to know the message has been handled.
        driver.emit("position", JSONObject().put("idDriver", 10).put("latitude", 51.5042).put("longitude", -0.1201)
            .put("needReload", false).put("battery", 77))
        AppDriver.waitUntil { tracker.batteryMap[10] }
        // Robolectric's paused main looper runs posted and delayed work only when idled, so 700 ms
        // are advanced before the car's position is read; the asserts allow 1e-3 degrees of
        // difference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(51.5042, car.position.latitude, 1e-3)
        assertEquals(-0.1201, car.position.longitude, 1e-3)

        // The car's click listener is read from osmdroid's private field mOnMarkerClickListener by
        // reflection and called directly, as a tap on the car would, without a touch at its screen
        // position.
        val click = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (click.get(car) as Marker.OnMarkerClickListener).onMarkerClick(car, map)
        // The driver card is reached as the parent of lblPassengers; it shows the driver's name
        // and the battery from the position message.
        val card = tracker.findViewById<View>(R.id.lblPassengers).parent as View
        assertEquals("Rita Runner", card.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals("Battery: 77%", card.findViewById<TextView>(R.id.lblHour).text.toString())
    }

    @Test
    fun job5_communicationsSearchesUsersOpensAChatAndSendsARequest() {
        val main = openSchoolRun("srparent")
        main.findViewById<View>(R.id.clCommunications).performClick()
        val comms = AppDriver.next(main) as CommunicationsActivity
        val list = comms.findViewById<RecyclerView>(R.id.recyParents)
        // allDrivers backs the list and is filled asynchronously, so its first load is awaited
        // before the search is typed.
        AppDriver.waitUntil { comms.allDrivers.takeIf { it.isNotEmpty() } }
        comms.findViewById<EditText>(R.id.txtSearch).setText("rita")
        comms.findViewById<View>(R.id.imgSearch).performClick()
        AppDriver.waitUntil { comms.allDrivers.takeIf { it.size == 1 } }
        assertEquals("Rita Runner", row(list, 0).findViewById<TextView>(R.id.lblName).text.toString())

        comms.findViewById<EditText>(R.id.txtSearch).setText("")
        comms.findViewById<View>(R.id.imgSearch).performClick()
        // An empty search brings the full list back, recognised by having several drivers
        // including Oscar Olsen.
        AppDriver.waitUntil { comms.allDrivers.takeIf { list -> list.size > 1 && list.any { it.name == "Oscar Olsen" } } }
        comms.findViewById<View>(R.id.imgAddFilter).performClick()
        val filters = ShadowDialog.getLatestDialog()
        // The seek bar's value, 1, is the distance the filter applies; the label shows
        // distance_filter formatted with it, and only Rita is left.
        filters.findViewById<SeekBar>(R.id.seekDistance).progress = 1
        filters.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(comms.getString(R.string.distance_filter).format(1), comms.findViewById<TextView>(R.id.lblFilters).text.toString())
        assertEquals(listOf("Rita Runner"), AppDriver.waitUntil { comms.allDrivers.map { it.name }.takeIf { it.size == 1 } })

        row(list, 0).findViewById<View>(R.id.imgChat).performClick()
        val chat = AppDriver.next(comms) as ChatSchoolRunActivity
        assertEquals("sr-1", chat.room.idRoom)

        row(list, 0).findViewById<View>(R.id.imgRequest).performClick()
        val request = ShadowDialog.getLatestDialog()
        // settle runs the work posted while the dialog opened before its buttons are used.
        settle()
        // Applying with no weekday ticked is refused with the select_day_least toast.
        request.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(comms.getString(R.string.select_day_least), AppDriver.lastToast())
        // The new request is read back at index before, the list's size now, so it must be
        // appended at the end.
        val before = store.list("srRequests").size()
        request.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        request.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
        request.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(comms.getString(R.string.resquest_success),
            AppDriver.waitUntil { AppDriver.lastToast()?.takeIf { it != comms.getString(R.string.select_day_least) } })
        // The stored request goes from parent 1601 to driver 10 for child 1611, with the two
        // ticked weekdays as a JSON array, travel type inbound and stop 1.
        val sent = store.list("srRequests")[before].asJsonObject
        assertEquals(1601, sent["idFrom"].asInt)
        assertEquals(10, sent["idTo"].asInt)
        assertEquals(1611, sent["idPassenger"].asInt)
        assertEquals("[\"monday\",\"thursday\"]", sent["weekdays"].toString())
        assertEquals("inbound", sent["typeTravel"].asString)
        assertEquals(1, sent["idStop"].asInt)
    }

    @Test
    fun job6_requestsAreListedCancelledAcceptedAndRejected() {
        val main = openSchoolRun("schoolrun")
        main.findViewById<View>(R.id.imgRequest).performClick()
        val requests = AppDriver.next(main) as RequestsActivity
        AppDriver.waitUntil { requests.allRequests.takeIf { it.isNotEmpty() } }
        // tap finds a request's row by its id, since positions shift as statuses change, taps one
        // of its buttons, then waits twice: for the store to leave "pending" and for the
        // activity's list to drop its pending copy, so the next tap works on fresh rows.
        fun tap(idRequest: Int, button: Int) {
            val position = requests.allRequests.indexOfFirst { it.idRequest == idRequest }
            row(requests.findViewById(R.id.recyRequests), position).findViewById<View>(button).performClick()
            AppDriver.waitUntil { store.find("srRequests", "idRequest", idRequest)["status"].asString.takeIf { it != "pending" } }
            AppDriver.waitUntil { requests.allRequests.takeIf { list -> list.none { it.idRequest == idRequest && it.status == "pending" } } }
        }
        // Request 2 is this driver's own (isMine) and is cancelled; requests 1 and 3 are answered
        // with Accept and Reject.
        assertTrue(requests.allRequests.first { it.idRequest == 2 }.isMine)
        tap(2, R.id.btnCancel)
        assertEquals("cancelled", store.find("srRequests", "idRequest", 2)["status"].asString)
        tap(1, R.id.btnAccept)
        assertEquals("accepted", store.find("srRequests", "idRequest", 1)["status"].asString)
        // Accepting request 1 gives child 1613, whose driver job 2 cleared, back to driver 10.
        assertEquals(10, store.find("srChildren", "idChild", 1613)["idDriver"].asInt)
        tap(3, R.id.btnReject)
        assertEquals("rejected", store.find("srRequests", "idRequest", 3)["status"].asString)
        // Rejecting request 3 leaves child 1612 without a driver.
        assertEquals("null", store.find("srChildren", "idChild", 1612)["idDriver"].toString())
    }

    @Test
    fun job7_transportSettingsAreSavedAndShownAgain() {
        val main = openSchoolRun("schoolrun")
        main.findViewById<View>(R.id.imgSettings).performClick()
        var settings = AppDriver.next(main) as TransportSettingsActivity
        val postCode = settings.findViewById<EditText>(R.id.txtPostCode)
        assertEquals("SW1A 2AA", postCode.text.toString())
        postCode.setText("")
        settings.findViewById<View>(R.id.btnSave).performClick()
        // Saving with an empty post code is refused with the postcode_required toast.
        assertEquals(settings.getString(R.string.postcode_required), AppDriver.lastToast())

        postCode.setText("SW1A 1AA")
        settings.findViewById<CheckBox>(R.id.chkBus).isChecked = true
        settings.findViewById<EditText>(R.id.txtMake).setText("Toyota")
        val tracking = settings.findViewById<CheckBox>(R.id.chkAllowTracking)
        // The box is unticked first if needed, so the next tap is always a tick, which is what
        // opens the signature dialog.
        if (tracking.isChecked) tracking.performClick()
        tracking.performClick()
        // Closed without signing: tracking is unticked again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.imgClose).performClick()
        until { !tracking.isChecked }
        tracking.performClick()
        val sign = ShadowDialog.getLatestDialog()
        Environment.getExternalStorageDirectory().mkdirs()
        settle()
        // AppDriver.draw puts strokes on the pad so there is a signature to send; the saved
        // signatureBytes must then be above zero.
        AppDriver.draw(sign.findViewById(R.id.signaturePad))
        sign.findViewById<View>(R.id.btnSend).performClick()
        settings.findViewById<View>(R.id.btnSave).performClick()
        until { settings.isFinishing }
        val saved = store.find("srDriveSettings", "idUserapp", 10)
        assertEquals("SW1A 1AA", saved["postalCode"].asString)
        // car, not touched here, stays in transportType ahead of the newly ticked bus.
        assertEquals("[\"car\",\"bus\"]", saved["transportType"].toString())
        assertEquals("Toyota", saved.getAsJsonObject("car")["make"].asString)
        assertTrue(saved["isTracking"].asBoolean && saved["signatureBytes"].asInt > 0)

        // Settings was started for a result, which Robolectric does not hand back when it
        // finishes, so RESULT_OK is delivered to main by hand; main then reloads infoRun, awaited
        // below until it carries the new post code.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult?.intent ?: Intent(), Activity.RESULT_OK, null)
        AppDriver.waitUntil { main.infoRun?.driveSetting?.postalCode?.takeIf { it == "SW1A 1AA" } }
        main.findViewById<View>(R.id.imgSettings).performClick()
        settings = AppDriver.next(main) as TransportSettingsActivity
        assertEquals("SW1A 1AA", settings.findViewById<EditText>(R.id.txtPostCode).text.toString())
        assertTrue(settings.findViewById<CheckBox>(R.id.chkBus).isChecked)
    }

    @Test
    fun job8_theChatPagesHistoryTalksToAnotherClientAndSendsAFile() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openSchoolRun("srparent")
        main.findViewById<View>(R.id.clCommunications).performClick()
        val comms = AppDriver.next(main) as CommunicationsActivity
        // rita is the row position of driver 10 in the communications list.
        val rita = AppDriver.waitUntil { comms.allDrivers.indexOfFirst { it.idUser == 10 }.takeIf { it >= 0 } }
        val mark = AppDriver.socketMark()
        row(comms.findViewById(R.id.recyParents), rita).findViewById<View>(R.id.imgChat).performClick()
        val chat = AppDriver.next(comms) as ChatSchoolRunActivity
        // Counted before paging so that the full history can be compared with the store's count of
        // messages in room sr-1.
        val total = store.list("messages").count { it.asJsonObject["idRoom"]?.asString == "sr-1" }
        // The chat loads its history in pages of 20; the first page is awaited.
        AppDriver.waitUntil { chat.allHistory.takeIf { it.size == 20 } }
        val messages = chat.findViewById<RecyclerView>(R.id.rcMessages)
        // Each pass scrolls to the last loaded message, which makes the chat ask for the next
        // page, until isLastPage is set; history is newest first, so its last item is Message 1.
        until {
            messages.scrollToPosition(chat.allHistory.size - 1)
            chat.isLastPage
        }
        assertEquals(total, chat.allHistory.size)
        assertEquals("Message 1", chat.allHistory.last().text)

        // The driver's client, in the same room.
        val driver = socket("https://chat-ws.example:3002")
        // Socket callbacks run on the client's own event thread while the test thread reads, hence
        // a thread-safe list.
        val received = CopyOnWriteArrayList<JSONObject>()
        driver.on("newMessage") { received.add(it[0] as JSONObject) }
        driver.on("isTyping") { received.add(it[0] as JSONObject) }
        driver.emit("join", JSONObject().put("room", "sr-1"))
        // This chat's join and the driver's.
        AppDriver.waitUntil { joins(3002, "sr-1", mark).takeIf { it >= 2 } }

        val text = chat.findViewById<EditText>(R.id.txtMessage)
        text.requestFocus()
        text.setText("Hello Rita")
        // Typing in the focused field is expected to send isTyping with from "Petra", which the
        // driver's client receives.
        AppDriver.waitUntil { received.firstOrNull { it.optBoolean("isTyping") && it.optString("from") == "Petra" } }
        chat.findViewById<View>(R.id.btnSend).performClick()
        val message = AppDriver.waitUntil { received.firstOrNull { it.optString("message") == "Hello Rita" } }
        // The message reaches the driver with room user 1621 and is stored as sent by user 1601.
        assertEquals(1621, message.getInt("idRommUser"))
        assertTrue(store.list("messages").any { it.asJsonObject["text"].asString == "Hello Rita" && it.asJsonObject["idUserapp"].asInt == 1601 })

        // The driver's isTyping shows in lblIsTyping as the sender's name followed by the
        // is_typing string.
        driver.emit("isTyping", JSONObject().put("from", "Rita").put("room", "sr-1").put("isTyping", true))
        assertEquals("Rita " + chat.getString(R.string.is_typing), AppDriver.waitUntil {
            chat.findViewById<TextView>(R.id.lblIsTyping).text.toString().takeIf { it.startsWith("Rita") }
        })
        // A text message from the driver's client, type 1 with idFile -1 and no file name; the
        // chat puts it first in allHistory.
        driver.emit("createMessage", JSONObject().put("from", "Rita").put("text", "Hi Petra").put("type", 1).put("idFile", -1)
            .put("idRoomUser", 1621).put("nameFile", "").put("idUser", 10))
        AppDriver.waitUntil { chat.allHistory.firstOrNull()?.takeIf { it.text == "Hi Petra" && it.idUserapp == 10 } }

        chat.findViewById<View>(R.id.btnAttach).performClick()
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        settle()
        // The chooser's first item starts a pick activity for a result, taken from Robolectric
        // just after.
        choose.listView.performItemClick(choose.listView.getChildAt(0), 0, 0)
        val gallery = shadowOf(chat).nextStartedActivityForResult
        val image = Uri.parse("content://media/external/images/media/7")
        // An 8 by 8 PNG is registered as the content of the picked URI, so the chat reads real
        // image bytes through the content resolver.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(image, ByteArrayInputStream(png.toByteArray()))
        Environment.getExternalStorageDirectory().mkdirs()
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(image))
        // The upload is stored in srFiles for user 1601, and the message sent with type 3 carries
        // that file's url; the chat's newest item is type 3 too.
        val file = AppDriver.waitUntil { store.list("srFiles").map { it.asJsonObject }.lastOrNull { it["idUserapp"].asInt == 1601 } }
        val sent = AppDriver.waitUntil { received.firstOrNull { it.optInt("type") == 3 } }
        assertEquals(file["url"].asString, sent.getString("urlFile"))
        assertEquals(3, chat.allHistory.first().type)
    }

    // ---- helpers ----

    private fun openSchoolRun(username: String): MainSchoolRunActivity {
        val main = AppDriver.openModule(AppDriver.home(username), 13) as MainSchoolRunActivity
        // infoRun is set by an asynchronous load, and the screen is only used once it is there.
        AppDriver.waitUntil { main.infoRun }
        settle()
        return main
    }


    /**
     * Bridges a Boolean to waitUntil, whose block returns null for not yet: false becomes null,
     * and true ends the wait.
     */
    private fun until(condition: () -> Boolean) = AppDriver.waitUntil { if (condition()) true else null }

    /**
     * Advances the paused main looper by 300 ms, running the posted and delayed UI work due in
     * that time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** The row view at position of a recycler, scrolled into view and laid out. */
    private fun row(recycler: RecyclerView, position: Int): View {
        recycler.scrollToPosition(position)
        // findViewHolderForAdapterPosition gives null until the scroll has been laid out, which
        // the wait covers.
        return AppDriver.waitUntil { recycler.findViewHolderForAdapterPosition(position)?.itemView }
    }

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun fix(provider: String, latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The provider is enabled before the fix is simulated; the fix has 5 m accuracy and is
        // stamped with the current wall-clock and elapsed times.
        shadowOf(manager).setProviderEnabled(provider, true)
        shadowOf(manager).simulateLocation(Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** How many joins of the room the socket server of port has had since the mark. */
    private fun joins(port: Int, room: String, mark: Long) = AppDriver.socketSince(mark).count {
        // A numeric room is matched as a JSON number and any other as a quoted string: room "10"
        // looks for "room":10, and room "sr-1" for "room":"sr-1".
        it["port"].asInt == port && it["event"].asString == "join" &&
            it["data"].toString().contains("\"room\":" + (room.toIntOrNull()?.toString() ?: "\"$room\""))
    }

    /** The driver's positions the position socket received since the mark, oldest first. */
    private fun positions(mark: Long): List<JsonObject> = AppDriver.socketSince(mark)
        .filter { it["port"].asInt == 3003 && it["event"].asString == "position" }
        .map { it.getAsJsonObject("data") }
        .filter { it["idDriver"].asInt == 10 }

    private fun socket(url: String): Socket {
        // Each test client uses the platform's default SSL context and hostname verifier; forceNew
        // gives it its own connection rather than one shared with another client for the same URL.
        val options = IO.Options()
        options.sslContext = SSLContext.getDefault()
        options.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        options.forceNew = true
        // The socket is listed before connecting, so closeSockets reaches it even if the test
        // fails later.
        return IO.socket(url, options).also { sockets.add(it); it.connect() }
    }

}
