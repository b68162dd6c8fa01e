/*
 * Checks what the home screen, and the screens it opens, do for signed-in accounts, comparing it
 * with the JSON in the backend server's store. Each test signs in through AppDriver and acts on
 * real views; layOut sizes them by hand so that RecyclerView rows exist. The test then reads what
 * was started from the shadow activity's queue and compares what the app shows or saves with the
 * store. The store is shared by all tests of the class, and AppTestRunner resets it only once per
 * class. So tests that change an account or the notifications list run inside restoring, and the
 * school flag test undoes its own change in finally. Every store access here holds the store's
 * monitor.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obvaria.crypto.gcm.MyGcmListenerService
import com.obvaria.crypto.gcm.MyInstanceIDListenerService
import com.obvaria.crypto.gcm.RegistrationIntentService
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.StartApp
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.ui.health.HealthActivity
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.Store
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(AppTestRunner::class)
class HomeJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = AppDriver.server.store()
    /**
     * The app's own preferences file, read to see what its screens saved.
     */
    private fun prefs() = app.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
    /**
     * Returns the store's own JSON object for the user, not a copy: restoring writes into it and
     * the tests read saved fields from it.
     */
    private fun account(username: String) = synchronized(store) { store.find("accounts", "username", username) }

    /** Runs block, then puts back the account's seed fields and the notifications list. */
    private fun restoring(username: String, block: () -> Unit) {
        // Deep copies are taken before block runs, so changes the app makes to the live objects
        // cannot reach them.
        val saved = account(username).deepCopy()
        val notifications = synchronized(store) { store.list("notifications").deepCopy() }
        try {
            block()
        } finally {
            synchronized(store) {
                val a = account(username)
                // Writes each seed key back over the live object; a key that only the block added
                // stays.
                for ((k, v) in saved.entrySet()) a.add(k, v)
                // Empties and refills the live array in place rather than swapping in a new one,
                // so anything holding that JsonArray sees the restored list.
                store.list("notifications").apply { while (size() > 0) remove(0); addAll(notifications) }
            }
        }
    }

    /**
     * Measures and lays out at exactly 480 by height pixels. At 8000 px a RecyclerView has room to
     * bind rows far down, and findViewHolderForAdapterPosition returns null for any row not laid
     * out.
     */
    private fun layOut(view: View, height: Int = 8000) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, height)
    }

    /** Lays the list out tall enough for every row, then taps the row at position. */
    private fun tapRow(list: RecyclerView, position: Int) {
        layOut(list)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun rowTitle(list: RecyclerView, position: Int): String {
        layOut(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.lblTitle).text.toString()
    }

    /**
     * nextStartedActivity removes the Intent it returns from the queue, so each call consumes one
     * start; waitFor gets null while nothing is queued.
     */
    private fun started(from: Activity): Intent = AppDriver.waitFor { shadowOf(from).nextStartedActivity }

    private fun menuRow(home: HomeActivity, id: Int): Intent {
        // The first ImageButton child of the bottom bar is the button that opens viewMenu. The
        // Intent started by the clicked row is returned unopened, so callers can inspect it or
        // pass it to AppDriver.open.
        val bar = home.findViewById<BottomAppBar>(R.id.bottom_appbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(home.viewMenu!!.isAttachedToWindow)
        home.viewMenu!!.findViewById<View>(id).performClick()
        return started(home)
    }

    private fun openNotifications(home: HomeActivity): RecyclerView {
        // The bell is a toolbar menu item, clicked through the shadow; the panel's list is
        // returned for row lookups.
        shadowOf(home).clickMenuItem(R.id.app_bar_notification)
        assertTrue(home.viewNotifications!!.isAttachedToWindow)
        return home.viewNotifications!!.findViewById(R.id.recyNotifications)
    }

    @Test
    fun homeListsTheModulesAndEachModuleOpensItsArea() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Maps each module id to the activity its row must start; ids 2 and 7, 4 and 8, and 10 and
        // 11 share an activity.
        val areas = mapOf(
            1 to MapActivity::class.java, 2 to AttendanceActivity::class.java, 3 to NewsActivity::class.java,
            4 to NotesActivity::class.java, 5 to PerformanceActivity::class.java, 6 to FeedbackModuleActivity::class.java,
            7 to AttendanceActivity::class.java, 8 to NotesActivity::class.java, 9 to PerformanceTeacherActivity::class.java,
            10 to HealthActivity::class.java, 11 to HealthActivity::class.java, 12 to LateRouteActivity::class.java,
            13 to MainSchoolRunActivity::class.java, 14 to BookingServiceActivity::class.java
        )
        // Collects ids across the three accounts; the final check needs them together to cover
        // exactly ids 1 to 14.
        val tapped = mutableSetOf<Int>()
        for (username in listOf("parent", "teacher", "schoolrun")) {
            val home = AppDriver.home(username) as HomeActivity
            // Row order must follow the account's modules array: the row at position p shows the
            // module with the p-th id.
            val ids = account(username).getAsJsonArray("modules").map { it.asInt }
            val list = home.findViewById<RecyclerView>(R.id.recyModules)
            assertEquals(ids.size, list.adapter!!.itemCount)
            ids.forEachIndexed { position, moduleId ->
                val name = synchronized(store) { store.find("modules", "moduleId", moduleId) }.get("name").asString
                assertEquals(name, rowTitle(list, position))
                tapRow(list, position)
                // areas[moduleId]!! fails with NullPointerException for an id the map lacks; the
                // assertion message names the module.
                assertEquals("module $moduleId", areas[moduleId]!!.name, started(home).component!!.className)
                tapped += moduleId
            }
        }
        assertEquals(areas.keys, tapped)
    }

    @Test
    fun module1AsksForStorageFirst() {
        val home = AppDriver.home("busviewer") as HomeActivity
        tapRow(home.findViewById(R.id.recyModules), 0)
        // Nothing grants storage in this test, so the tap asks for it instead of opening a screen.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivity.action)
        // Answers request code 1 with PERMISSION_DENIED (-1) for the one permission, as Android
        // does after a refusal.
        home.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals("You must accept the permission to enter in SchoolBusTracker@", AppDriver.lastToast())
    }

    @Test
    fun notificationsPanelListsOpensAndClearsAll() = restoring("parent") {
        val home = AppDriver.home("parent") as HomeActivity
        val list = openNotifications(home)
        // The panel must show the store's notifications with idUserapp 1, in store order.
        val mine = synchronized(store) { store.list("notifications").filter { it.asJsonObject["idUserapp"].asInt == 1 } }
        // Retries until the adapter exists, then reads the title of every row.
        val titles = AppDriver.waitFor { list.adapter?.let { a -> (0 until a.itemCount).map { rowTitle(list, it) } } }
        assertEquals(mine.map { it.asJsonObject["title"].asString }, titles)
        val targets = mapOf(
            "Sports day" to NewsActivity::class.java, "New note" to NotesActivity::class.java,
            "New survey" to FeedbackModuleActivity::class.java, "Booking confirmed" to BookingDetailsActivity::class.java,
            "Payment due" to PaymentDetailsActivity::class.java
        )
        for ((title, screen) in targets) {
            // A tapped row may close the panel, so it is reopened before the next tap.
            if (!home.viewNotifications!!.isAttachedToWindow) openNotifications(home)
            // indexOf gives -1 for a title the panel lacks, and tapRow then fails on the missing
            // row.
            tapRow(list, titles.indexOf(title))
            val intent = started(home)
            assertEquals(screen.name, intent.component!!.className)
            // The booking handed on must be the one the notification points to, id 71; the extra's
            // toString is the failure message.
            if (title == "Booking confirmed") assertEquals(intent.getSerializableExtra("booking").toString(), 71, (intent.getSerializableExtra("booking") as Booking).idBooking)
            if (title == "Payment due") assertEquals(55, (intent.getSerializableExtra("payment") as Payment).idPayment)
        }
        if (!home.viewNotifications!!.isAttachedToWindow) openNotifications(home)
        home.viewNotifications!!.findViewById<View>(R.id.imgClear).performClick()
        // takeIf turns false into null, so waitFor gets null until the list is empty.
        AppDriver.waitFor { (list.adapter!!.itemCount == 0).takeIf { it } }
        assertEquals(View.VISIBLE, home.viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif).visibility)
        // The clear reached the server, and restoring puts these notifications back afterwards.
        synchronized(store) { assertTrue(store.list("notifications").none { it.asJsonObject["idUserapp"].asInt == 1 }) }
    }

    @Test
    fun editProfileSavesNamesPasswordAndAGalleryPhoto() = restoring("parent") {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = AppDriver.home("parent") as HomeActivity
        val request = menuRow(home, R.id.rlEditProfile)
        val edit = AppDriver.open(request) as EditProfileActivity
        val name = edit.findViewById<EditText>(R.id.txtNameEditProfile)
        assertEquals("Paula", name.text.toString())
        name.setText("")
        edit.findViewById<View>(R.id.btnSaveChangesEditProfile).performClick()
        // An empty name is refused with this toast, and the screen stays open for the next step.
        assertEquals(edit.getString(R.string.not_empty_name), AppDriver.lastToast())

        name.setText("Pat")
        edit.findViewById<EditText>(R.id.txtSurname1EditProfile).setText("Parker")
        edit.findViewById<EditText>(R.id.txtPasswordEditProfile).setText("new-pass")
        edit.findViewById<EditText>(R.id.txtRepeatPasswordEditProfile).setText("new-pass")
        edit.findViewById<View>(R.id.imgAddPhoto).performClick()
        // Dexter asks through its own transparent activity (the permission is already granted).
        val choices = AppDriver.waitFor {
            (shadowOf(edit).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.let { AppDriver.open(it) }
            // Each round opens whatever was started from the screen or the application, so
            // Dexter's activity runs its check. It then looks for the choice dialog and yields
            // null until the dialog exists.
            ShadowDialog.getLatestDialog() as? AlertDialog
        }
        // Taps the choice at position 0, with no item view.
        choices.listView.performItemClick(null, 0, 0)
        // The gallery answers the chooser with a content URI of a picture.
        val chooser = started(edit)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val photo = Uri.parse("content://media/external/images/media/42")
        // An 8 by 8 ARGB bitmap compressed to PNG gives real image bytes for the app to read.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Reading that URI through the content resolver now yields those bytes.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        // Delivered against the chooser Intent, as the gallery's RESULT_OK reply carrying the
        // picture's URI as data.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        edit.findViewById<View>(R.id.btnSaveChangesEditProfile).performClick()
        AppDriver.waitFor { edit.isFinishing.takeIf { it } }

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val saved = account("parent")
        assertEquals("Pat", saved["name"].asString)
        assertEquals("Parker", saved["surname1"].asString)
        // The store keeps the SHA-1 of the password, so the new text is hashed with Store.sha1
        // before comparing.
        assertEquals(Store.sha1("new-pass"), saved["passwordSha1"].asString)
        // The last userImages entry is this save's upload; a size above 0 shows the PNG bytes
        // arrived.
        val upload = synchronized(store) { store.list("userImages").last().asJsonObject }
        assertTrue(upload["size"].asInt > 0)
        // The account, the upload record and the in-memory user must name the same image.
        assertEquals(saved["img"].asString, upload["img"].asString)
        assertEquals(saved["img"].asString, userLogged!!.img)
        // Home receives the profile screen's OK result and refills the menu's labels from the new
        // names.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("Pat", home.viewMenu!!.findViewById<TextView>(R.id.lblName).text)
        assertEquals("Parker ", home.viewMenu!!.findViewById<TextView>(R.id.lblUsername).text)
    }

    @Test
    fun notificationSettingsAreSavedAndRevertedWhenLeftUnsaved() = restoring("parent") {
        val home = AppDriver.home("parent") as HomeActivity
        val intent = menuRow(home, R.id.rlNotificationSettings)
        // Looked up again for each screen instance, and the list must hold seven rows.
        fun firstSwitch(screen: Activity): Switch {
            val list = screen.findViewById<RecyclerView>(R.id.recyNotificationSetting)
            layOut(list)
            assertEquals(7, list.adapter!!.itemCount)
            return list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.switchBus)
        }
        var screen = AppDriver.open(intent)
        assertTrue(firstSwitch(screen).isChecked)
        firstSwitch(screen).performClick()
        // Toggling changes the in-memory user's first module value at once, from "1" to "0".
        assertEquals("0", userLogged!!.notificationModules[0].value)
        screen.findViewById<View>(R.id.imgCloseEditProfile).performClick()
        // Closing without saving puts "1" back.
        assertEquals("1", userLogged!!.notificationModules[0].value)

        screen = AppDriver.open(intent)
        // The reopened screen shows the reverted value, switched on.
        assertTrue(firstSwitch(screen).isChecked)
        firstSwitch(screen).performClick()
        screen.findViewById<View>(R.id.btnSaveChangesNotifSettings).performClick()
        // A val copy of screen, for the waitFor lambda.
        val done = screen
        AppDriver.waitFor { done.isFinishing.takeIf { it } }
        // After saving, the store's first notification module holds the new value.
        val first = account("parent").getAsJsonArray("notificationModules")[0].asJsonObject
        assertEquals("moduleAttendanceTrackerNotifications", first["key"].asString)
        assertEquals("0", first["value"].asString)
    }

    /** The speech engine reports that it is ready, as Android's TTS service does; then what it spoke. */
    private fun spoken(): String? {
        // Null when the app never created a TextToSpeech.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
        // Calls the app's own init listener with SUCCESS, as the service would, then returns
        // lastSpokenText.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).lastSpokenText
    }

    @Test
    fun accessibilitySwitchesAreKeptAndSpeakThroughTextToSpeech() {
        val home = AppDriver.home("parent") as HomeActivity
        val intent = menuRow(home, R.id.rlAccessibility)
        var screen = AppDriver.open(intent)
        // No voice switch is on yet, so opening the screen created no speech engine.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        screen.findViewById<Switch>(R.id.swVoiceScreen).performClick()
        screen.findViewById<Switch>(R.id.swVoiceMessage).performClick()
        screen.findViewById<Switch>(R.id.swContrast).performClick()
        // The contrast switch shows the restart toast, and the next line shows that it was also
        // spoken.
        assertEquals("Please, close the app and open it again", AppDriver.lastToast())
        assertEquals("Please, close the app and open it again", spoken())
        // Read with a default of false, so true means the key was stored as true.
        assertTrue(prefs().getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false))
        assertTrue(prefs().getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
        assertTrue(prefs().getBoolean("ACCESSIBILITY_TOAST_VOICE", false))

        screen = AppDriver.open(intent)
        // On reopening, the screen's title is spoken, so the title-voice setting was kept.
        assertEquals(screen.getString(R.string.accessibility), spoken())
        assertTrue(screen.findViewById<Switch>(R.id.swContrast).isChecked)
        screen.findViewById<Switch>(R.id.swVoiceScreen).performClick()
        // Read with a default of true, so false proves the switch stored false rather than leaving
        // the key absent.
        assertFalse(prefs().getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", true))
    }

    @Test
    fun contactPrivacyAboutAndLogOut() {
        val home = AppDriver.home("parent") as HomeActivity
        // The contact row hands a mail Intent to another app instead of opening a screen of its
        // own.
        val mail = menuRow(home, R.id.rlContact)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(emailSupport, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        val privacy = menuRow(home, R.id.rlPrivacy)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("http://privacy-site.example/privacy-policy.html", privacy.dataString)

        val about = AppDriver.open(menuRow(home, R.id.rlAbout))
        assertTrue(about is AboutUsActivity)
        assertEquals(about.getString(R.string.about_text), about.findViewById<TextView>(R.id.lblAbout).text)
        assertTrue(about.findViewById<TextView>(R.id.lblVersion).text.contains("1.1.2"))

        val token = userLogged!!.token
        // Before logout, the session token is known to the server.
        synchronized(store) { assertTrue(store.tokens.containsKey(token)) }
        val login = menuRow(home, R.id.rlLogout)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK is tested as a single bit, since other flags may be set too.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        AppDriver.waitFor { (userLogged == null).takeIf { it } }
        // Logout made the server drop the token.
        synchronized(store) { assertFalse(store.tokens.containsKey(token)) }
        assertEquals("", prefs().getString("token", null))
    }

    @Test
    fun theVirtualBoardingPassShowsTheQrOfThePassenger() {
        // Three accounts whose home shows a boarding pass.
        for (username in listOf("student", "uni", "passenger")) {
            val home = AppDriver.home(username) as HomeActivity
            home.findViewById<View>(R.id.fab).performClick()
            assertTrue(home.viewVirtualBoarding!!.isAttachedToWindow)
            // A second tap leaves the pass on screen instead of hiding it.
            home.findViewById<View>(R.id.fab).performClick()
            assertTrue(home.viewVirtualBoarding!!.isAttachedToWindow)
            val qr = (home.viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgQR).drawable as BitmapDrawable).bitmap
            // getPixels fills an ARGB array row by row with a stride equal to the width, the
            // layout RGBLuminanceSource reads.
            val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
            // The text decoded by ZXing must equal the account's qr field in the store.
            assertEquals(account(username)["qr"].asString, text)
        }
        val parent = AppDriver.home("parent") as HomeActivity
        parent.findViewById<View>(R.id.fab).performClick()
        // For the parent, the same button does not show a pass.
        assertFalse(parent.viewVirtualBoarding!!.isAttachedToWindow)
    }

    @Test
    fun aFirstLoginMustChooseANewPasswordThatWorksNextTime() = restoring("newparent") {
        val home = AppDriver.home("newparent") as HomeActivity
        // The first-login dialog appears after home opens; waitFor gets null until a dialog is
        // showing.
        val dialog = AppDriver.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).setText("fresh-pass")
        // One letter short, so the two fields differ.
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("fresh-pas")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(home.getString(R.string.not_equal_password), AppDriver.lastToast())
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("fresh-pass")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        // A matching pair is saved, and the user is sent back to login.
        assertEquals(LoginActivity::class.java.name, started(home).component!!.className)
        assertFalse(dialog.isShowing)
        // The store holds the new hash and firstLogin 0, which the sign-in below then relies on.
        assertEquals(Store.sha1("fresh-pass"), account("newparent")["passwordSha1"].asString)
        assertEquals(0, account("newparent")["firstLogin"].asInt)

        // The new password signs in, and the screen after login is home.
        assertTrue(AppDriver.next(AppDriver.signIn("newparent", "fresh-pass")) is HomeActivity)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun thePayToUnlockGateStaysOffAsHomeSetsIt() {
        // The store's school with idSchool 37 has its pay flag set true for this test only.
        val school = synchronized(store) { store.find("schools", "idSchool", 37) }
        school.addProperty("payNecessary", true)
        try {
            val home = AppDriver.home("parent") as HomeActivity
            // The school on the signed-in user reports false, although the store said true.
            assertFalse(userLogged!!.schools[0].payNecessary)
            // Row 2 opens News directly, and no dialog is shown.
            tapRow(home.findViewById(R.id.recyModules), 2)
            assertEquals(NewsActivity::class.java.name, started(home).component!!.className)
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        } finally {
            // Reset in finally, because restoring covers only accounts and notifications.
            school.addProperty("payNecessary", false)
        }
    }

    @Test
    fun pushGetsADeviceTokenSentAtLoginAndAMessageOpensLogin() {
        AppDriver.tutorialSeen()
        StartApp.launch()
        // Launching starts the registration service; Robolectric only records it, so the service
        // is built and started by hand next.
        val registration = shadowOf(app).nextStartedService
        assertEquals(RegistrationIntentService::class.java.name, registration.component!!.className)
        Robolectric.buildService(RegistrationIntentService::class.java, registration).create().startCommand(0, 1)
        val device = AppDriver.waitFor { prefs().getString("token_device", null) }
        // A real device token, not the not_valid marker.
        assertNotEquals("not_valid", device)

        AppDriver.home("parent")
        // Signing in sent that device token to the server with the session, stored under
        // token_app.
        synchronized(store) { assertEquals(device, store.tokens[userLogged!!.token]!!["token_app"].asString) }

        // A token refresh through the instance-ID service starts registration again.
        Robolectric.buildService(MyInstanceIDListenerService::class.java, Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 2)
        assertEquals(RegistrationIntentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val push = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
            .putExtra("title", "Bus delayed").putExtra("message", "The bus is ten minutes late.")
        Robolectric.buildService(MyGcmListenerService::class.java, push).create().startCommand(0, 3)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bus delayed", posted.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals("The bus is ten minutes late.", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        // The notification's content intent opens LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        val untitled = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("message", "School closes early.")
        Robolectric.buildService(MyGcmListenerService::class.java, untitled).create().startCommand(0, 4)
        // any() rather than single(), because the first notification is still posted.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() == "School closes early." })
    }

    @Test
    fun theTutorialShowsFourPagesAndIsNotShownAgain() {
        val login = StartApp.launch()
        val tutorial = AppDriver.next(login) as TutorialActivity
        val pager = tutorial.findViewById<ViewPager>(R.id.container)
        assertEquals(4, pager.adapter!!.count)
        // Selects page i and lays the pager out 800 px tall so that fragment views get created. It
        // then finds the page's fragment by the tag FragmentPagerAdapter gives it,
        // android:switcher:<pager id>:<position>, getting null until the fragment exists.
        fun page(i: Int): View {
            pager.currentItem = i
            return AppDriver.waitFor {
                layOut(pager, 800)
                tutorial.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.container}:$i")?.view
            }
        }
        assertEquals(View.VISIBLE, page(0).findViewById<View>(R.id.rl_first).visibility)
        assertEquals("Tracking...", page(1).findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("Attendance...", page(2).findViewById<TextView>(R.id.lblTitle).text)
        val go = page(3).findViewById<Button>(R.id.btnGo)
        assertEquals(View.VISIBLE, go.visibility)
        go.performClick()
        // Go finishes the tutorial and stores tutorialComplete.
        assertTrue(tutorial.isFinishing)
        assertTrue(prefs().getBoolean("tutorialComplete", false))

        val second = StartApp.launch()
        // With the tutorial complete, the second launch starts no activity from login.
        assertNull(shadowOf(second).nextStartedActivity)
    }
}
