/*
 * Drives the attendance screens end to end under Robolectric, for a parent and a teacher: each
 * test signs in through AppDriver, opens the attendance module from Home, taps and fills real
 * views, and then checks both what the lists show and what the server store holds afterwards. A
 * snapshot taken before each test and restored after it covers three store lists, which keeps
 * tests independent even though they add, edit and reorder excuse and attendance rows. Helpers lay
 * out RecyclerViews at a fixed size so their rows exist, flatten rows into their visible strings,
 * follow started intents into the next activity, and answer file choosers with content registered
 * on the shadow content resolver. Every store read and write here locks the store object.
 */
package com.obvaria.sbt_integration.ui.sat

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/** Attendance (ui/sat) for a parent (module 2) and a teacher (module 7), against the stand-in. */
@RunWith(AppTestRunner::class)
class AttendanceJobsTest {
    /**
     * A getter, so every use asks Robolectric for the current application instead of holding the
     * one from construction time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-read through AppDriver on each use. The snapshot, the restore and every assertion
     * therefore lock and read the same store object.
     */
    private val store get() = AppDriver.server.store()
    /**
     * Only these lists are snapshotted and restored. A test that changed any other list would
     * carry that change into the tests that follow.
     */
    private val changed = listOf("satLessons", "satAttendance", "satExcuses")
    /**
     * Filled by keepSeed before each test and read back by restoreSeed after it.
     */
    private lateinit var seed: Map<String, JsonArray>

    @Before
    fun keepSeed() {
        // deepCopy matters here: keeping the live JsonArray would alias the rows the test is about
        // to change, and the restore would write the changed rows back.
        seed = synchronized(store) { changed.associateWith { store.list(it).deepCopy() } }
        // Granted up front so the attachment pickers normally skip the permission prompt.
        // permissionAsked still handles a prompt if one is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun restoreSeed() = synchronized(store) {
        // Empties each live array in place and refills it from the snapshot rather than swapping
        // in a new array, so any holder of the instance returned by store.list sees the restored
        // rows.
        for ((name, rows) in seed) store.list(name).apply { while (size() > 0) remove(0); addAll(rows) }
    }

    @Test
    fun aParentSeesTheDaysLessonsMorningAndAfternoonAndSwitchesChild() {
        val (_, screen) = attendance("parent")
        // The header label holds the two-letter text of the selected child. It reads "MP" after
        // the switch further down.
        assertEquals("LP", screen.findViewById<TextView>(R.id.lblSon).text.toString())
        // waitFor polls until its lambda returns non-null. takeIf turns the size check into null
        // until both morning rows have been bound.
        val am = AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.size == 2 } }
        // Each row flattens into several strings. Picking the subject string out of each row
        // checks the order of the lessons without depending on where the name sits inside a row.
        assertEquals(listOf("Maths", "History"), am.map { it.first { t -> t == "Maths" || t == "History" } })
        assertTrue(am[0].containsAll(listOf("09:00", "with Tom Teacher")))
        // History was taken present, English late (the stand-in's register of today).
        assertEquals("present", attendanceOf(7002, 101)["status"].asString)
        assertTrue(am[1].containsAll(listOf("10:30", "Present")))
        assertTrue(rowTexts(screen, R.id.rcFmPeriodClassCheckFragment).single().containsAll(listOf("English", "13:30", "Late")))

        // Tapping the child header opens the child picker. Its list is then looked up through the
        // screen's view tree.
        screen.findViewById<View>(R.id.rlSon).performClick()
        val picker = screen.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance)
        // The full name is taken as the first text in the row that contains a space.
        assertEquals(listOf("Liam Parent", "Mia Parent"), rows(picker).map { texts(it).first { t -> t.contains(" ") } })
        rows(picker)[1].performClick()
        // Waits for the label to change before reading rows, so the lessons read next belong to
        // the second child and not to the first.
        AppDriver.waitFor { (screen.findViewById<TextView>(R.id.lblSon).text.toString() == "MP").takeIf { it } }
        val mia = AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.size == 1 && "Science" in it[0] } }
        assertTrue(mia[0].contains("Absent"))
        assertTrue(rowTexts(screen, R.id.rcFmPeriodClassCheckFragment).single().contains("Art"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.below1).visibility)
    }

    @Test
    fun aParentOpensAPendingExcuseAndSendsItWithMessageAndAttachments() {
        val (_, screen) = attendance("parent")
        // rl2 switches the screen to its excuse lists.
        screen.findViewById<View>(R.id.rl2).performClick()
        val pending = AppDriver.waitFor { rowTexts(screen, R.id.rcPendingExcuseFragment).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("History"), pending.map { it[0] })
        // The archived list is read only after this toggle is tapped.
        screen.findViewById<View>(R.id.lblShowAndHideExcuse).performClick()
        assertEquals(listOf("Maths", "English"), rowTexts(screen, R.id.rcArchievedExcuseFragment).map { it[0] })

        rows(screen.findViewById(R.id.rcPendingExcuseFragment))[0].performClick()
        // The intent is kept because the list screen needs it later to receive the result.
        val request = started(screen)
        val send = AppDriver.open(request) as SendExcuseActivity
        // Opening a pending excuse marks it read in the store. The test waits for that before
        // going on.
        AppDriver.waitFor { excuse(1)["read"].asBoolean.takeIf { it } }
        send.findViewById<View>(R.id.btnSendExcuse).performClick()
        // An empty message is refused with a toast, and the activity stays open.
        assertEquals(send.getString(R.string.message_empty), AppDriver.lastToast())

        send.findViewById<EditText>(R.id.txtMessageExcuse).setText("He was at the doctor's.")
        pickPicture(send, R.id.imgPicExcuse)
        pickPdf(send, R.id.imgFileExcuse1)
        send.findViewById<View>(R.id.btnSendExcuse).performClick()
        // The activity finishing is the sign that the send and the uploads are done.
        AppDriver.waitFor { (send.isFinishing).takeIf { it } }

        val saved = excuse(1)
        assertEquals("sent", saved["type"].asString)
        assertEquals("He was at the doctor's.", saved["message"].asString)
        // The stored link carries the excuse id (1) and the slot name, followed by a generated
        // suffix.
        assertTrue(saved["image1"].asString.startsWith("https://media.example/excuses/1/image1-"))
        assertTrue(saved["file1"].asString.endsWith("file1-example.pdf"))
        // Only one picture slot was filled, so the second image field is stored as an empty
        // string.
        assertEquals("", saved["image2"].asString)
        assertEquals(send.getString(R.string.excuse_sent), AppDriver.lastToast())
        // Robolectric does not deliver activity results by itself. Feeding RESULT_OK back makes
        // the list screen reload, and then the excuse moves from pending to archived.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        AppDriver.waitFor { (rowTexts(screen, R.id.rcPendingExcuseFragment).isEmpty()).takeIf { it } }
        assertEquals(setOf("History", "Maths", "English"), rowTexts(screen, R.id.rcArchievedExcuseFragment).map { it[0] }.toSet())
    }

    @Test
    fun aParentSendsAnExcuseInAdvanceForChosenLessons() {
        val (home, screen) = attendance("parent")
        // The menu entry opens SendExcuseActivity with no existing excuse, so a date and lessons
        // must be chosen on it.
        shadowOf(screen).clickMenuItem(R.id.app_add_excuse)
        val send = AppDriver.next(screen) as SendExcuseActivity
        send.findViewById<View>(R.id.btnSendExcuse).performClick()
        // With no date chosen, sending stops at this toast.
        assertEquals(send.getString(R.string.you_select_date), AppDriver.lastToast())

        // The date is three days ahead. The picker then offers an "All day" entry plus the three
        // lessons of that day.
        val day = LocalDate.now().plusDays(3)
        send.findViewById<View>(R.id.txtDateExcuse2).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based and LocalDate months are one-based. For example, March
        // is monthValue 3 and is passed as 2.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val subjects = send.findViewById<RecyclerView>(R.id.recySubjects)
        // The subject rows load after the date is set, so the test waits for all four entries.
        AppDriver.waitFor { (subjects.adapter?.itemCount == 4).takeIf { it } }
        assertEquals(listOf("All day", "Maths 09:00", "History 10:30", "English 13:30"), boxes(subjects).map { it.text.toString() })
        send.findViewById<View>(R.id.btnSendExcuse).performClick()
        // A date with no lesson ticked is refused with a toast.
        assertEquals(send.getString(R.string.you_select_subject), AppDriver.lastToast())

        // Positions 1 and 3 are the two ticked lessons. "All day" at position 0 is left unticked,
        // as the next assertion confirms.
        box(subjects, 1).performClick()
        box(subjects, 3).performClick()
        assertEquals(listOf(false, true, false, true), boxes(subjects).map { it.isChecked })
        send.findViewById<EditText>(R.id.txtMessageExcuse).setText("Family wedding.")
        // A picture in slot imgPicExcuse1 is stored under the image2 key, as checked below.
        pickPicture(send, R.id.imgPicExcuse1)
        send.findViewById<View>(R.id.btnSendExcuse).performClick()
        AppDriver.waitFor { (send.isFinishing).takeIf { it } }

        // The new excuses are found by their message, since the store assigns their ids.
        val made = synchronized(store) { store.list("satExcuses").map { it.asJsonObject }.filter { it["message"].asString == "Family wedding." } }
        // One excuse row is made for each ticked lesson, in the order of the list: 7001 for
        // position 1 and 7003 for position 3.
        assertEquals(listOf(7001, 7003), made.map { it["idSubjectTimetable"].asInt })
        assertTrue(made.all { it["date"].asString == day.toString() && it["type"].asString == "sent" && it["idStudent"].asInt == 101 })
        assertTrue(made.all { it["image2"].asString.contains("image2-") })

        // Back on Home and into Attendance again: the new excuses are listed, sent (awaiting the teacher).
        screen.finish()
        // Opens the module again from the same Home activity, which was left running under the
        // finished screen.
        val again = openModule(home, 2)
        again.findViewById<View>(R.id.rl2).performClick()
        // waitFor returns the toggle once the fragment has inflated it, and the toggle is then
        // tapped.
        AppDriver.waitFor { again.findViewById<View>(R.id.lblShowAndHideExcuse) }.performClick()
        // Keeps only archived rows that contain the ISO date text of the chosen day, and waits
        // until both new excuses appear.
        val listed = AppDriver.waitFor { rowTexts(again, R.id.rcArchievedExcuseFragment).filter { day.toString() in it }.takeIf { it.size == 2 } }
        assertEquals(listOf("Maths", "English"), listed.map { it[0] })
    }

    @Test
    fun aParentSeesAChildsChartsComputedFromTheRegister() {
        val (_, screen) = attendance("parent")
        // The analytics icon starts AnalyticsActivity for the children of the signed-in parent.
        screen.findViewById<View>(R.id.imgAnalytics).performClick()
        val analytics = AppDriver.next(screen) as AnalyticsActivity
        val spinner = analytics.findViewById<Spinner>(R.id.spnChildChoose)
        // A Spinner reports its selection only after layout, so the charts for the first child
        // load only after this call.
        layOut(spinner)
        // Polls until the pie chart has data, because the register data arrives asynchronously.
        val today = AppDriver.waitFor { analytics.findViewById<PieChart>(R.id.chart).data }
        // Liam today: History present, English late, Maths not taken yet (3 lessons).
        assertEquals(listOf(1f, 0f, 1f, 0f, 1f), today.dataSets[0].entries.map { it.y })
        // Every register of Liam: present 5, absent 1, late 1, other (late with a reason) 1.
        assertEquals(listOf(5f, 1f, 1f, 1f), analytics.findViewById<PieChart>(R.id.chartPie).data.dataSets[0].entries.map { it.y })
        // The three bar data sets are compared position by position. Each data set has three
        // entries.
        val bars = analytics.findViewById<BarChart>(R.id.chartBar).data
        assertEquals(listOf(1f, 2f, 2f), bars.dataSets[0].entries.map { it.y })
        assertEquals(listOf(0f, 1f, 0f), bars.dataSets[1].entries.map { it.y })
        assertEquals(listOf(0f, 0f, 1f), bars.dataSets[2].entries.map { it.y })
        val line = analytics.findViewById<LineChart>(R.id.chartLine).data
        // The line chart holds 14 points. Only the last three values are checked.
        assertEquals(14, line.dataSets[0].entryCount)
        assertEquals(listOf(2f, 2f, 1f), line.dataSets[0].entries.takeLast(3).map { it.y })

        // Picks the second child. Laying out again delivers the new selection to the activity.
        spinner.setSelection(1)
        layOut(spinner)
        // Mia today: Science absent, Art not taken.
        AppDriver.waitFor { analytics.findViewById<PieChart>(R.id.chart).data.dataSets[0].entries.map { it.y }.takeIf { it == listOf(0f, 1f, 0f, 0f, 1f) } }
    }

    @Test
    fun aTeacherTakesTheRegisterOfALessonWithTapsALongPressAndAnNfcTag() {
        val (_, screen) = attendance("teacher")
        val am = AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.isNotEmpty() } }
        // The teacher sees the lesson with the class name in place of a teacher name.
        assertTrue(am.single().containsAll(listOf("Maths", "09:00", "with Year 7 Ash")))
        assertTrue(rowTexts(screen, R.id.rcFmPeriodClassCheckFragment).single().contains("English"))

        // Tapping a lesson starts SetupClassActivity, which holds one row per student.
        rows(screen.findViewById(R.id.rcAmPeriodClassCheckFragment))[0].performClick()
        val request = started(screen)
        val setup = AppDriver.open(request) as SetupClassActivity
        val register = setup.findViewById<RecyclerView>(R.id.rcChildsSetupClass)
        // Attendance buttons stay disabled until the lesson has been started.
        assertFalse(button(register, 0).isEnabled)
        // The state button opens a confirmation dialog, and starting the lesson there enables the
        // register.
        setup.findViewById<View>(R.id.btnStateSetupClass).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnStartClassDialogClass).performClick()
        assertEquals(setup.getString(R.string.started), setup.findViewById<TextView>(R.id.btnStateSetupClass).text.toString())

        // Taps cycle the button text from "/" to "N" to "L" and back to "/". For example, two taps
        // take a present row to late, as the next row shows.
        button(register, 0).performClick()                        // Liam: present -> absent
        assertEquals("N", button(register, 0).text.toString())
        button(register, 1).performClick(); button(register, 1).performClick()   // Nina: -> absent -> late
        assertEquals("L", button(register, 1).text.toString())

        // Liam's tag: present again (with the success sound).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // A single NDEF text record in language "en". The toast below names the student that the
        // tag's text matches.
        val tag = NdefMessage(NdefRecord.createTextRecord("en", "NFC-101"))
        // Delivers the intent through onNewIntent, as NFC dispatch to a running activity would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(setup,
            Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag)))
        assertEquals("Liam " + setup.getString(R.string.is_present), AppDriver.lastToast())
        assertEquals("/", button(register, 0).text.toString())

        // A long press opens a dialog that asks for a reason text.
        button(register, 2).performLongClick()                    // Sam: other, with a reason
        val reason = ShadowDialog.getLatestDialog()
        // Sending the reason dialog empty is refused. The toast is read from ShadowToast directly.
        reason.findViewById<View>(R.id.btnSendStateDialog).performClick()
        assertEquals(setup.getString(R.string.must_fill_state), ShadowToast.getTextOfLatestToast())
        reason.findViewById<EditText>(R.id.txtNewStateDialog).setText("Music exam")
        reason.findViewById<View>(R.id.btnSendStateDialog).performClick()
        assertEquals(setup.getString(R.string.other), button(register, 2).text.toString())

        // Saving sends the register and finishes the activity once the server accepts it.
        setup.findViewById<View>(R.id.btnSaveNotifySetupClass).performClick()
        AppDriver.waitFor { (setup.isFinishing).takeIf { it } }
        // The save also makes a lesson row for lesson 7001 dated today.
        assertTrue(synchronized(store) { store.list("satLessons").any { it.asJsonObject["idSubjectTimetable"].asInt == 7001 && it.asJsonObject["date"].asString == LocalDate.now().toString() } })
        // Each status is stored with a symbol id: present with "1" and late with "3".
        assertEquals(listOf("present", "1"), attendanceOf(7001, 101).let { listOf(it["status"].asString, it["idAttendanceSymbol"].asString) })
        assertEquals(listOf("late", "3"), attendanceOf(7001, 104).let { listOf(it["status"].asString, it["idAttendanceSymbol"].asString) })
        // The "other" state is stored as late with its reason, and the reason is lower-cased from
        // the typed "Music exam".
        assertEquals(listOf("late", "music exam"), attendanceOf(7001, 105).let { listOf(it["status"].asString, it["reason"].asString) })

        // The lesson list reloads; the lesson opens started, and a change goes to updateLessonAttendance.
        val before = screen.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment).adapter
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        AppDriver.waitFor { screen.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment).adapter.takeIf { it !== before } }
        rows(screen.findViewById(R.id.rcAmPeriodClassCheckFragment))[0].performClick()
        // The reopened lesson keeps the late mark set before the save, as the next assertion
        // checks.
        val reopened = AppDriver.open(started(screen)) as SetupClassActivity
        val register2 = reopened.findViewById<RecyclerView>(R.id.rcChildsSetupClass)
        assertEquals("L", button(register2, 1).text.toString())
        button(register2, 1).performClick()                       // Nina: late -> present
        reopened.findViewById<View>(R.id.btnSaveNotifySetupClass).performClick()
        AppDriver.waitFor { (reopened.isFinishing).takeIf { it } }
        assertEquals("present", attendanceOf(7001, 104)["status"].asString)
    }

    @Test
    fun aReasonSurvivesARedrawAndARefusedSaveAndIsSentOnTheRetry() {
        // The steps up to the reason dialog repeat the previous test, this time without tapping
        // any button.
        val (_, screen) = attendance("teacher")
        AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.isNotEmpty() } }
        rows(screen.findViewById(R.id.rcAmPeriodClassCheckFragment))[0].performClick()
        val setup = AppDriver.open(started(screen)) as SetupClassActivity
        val register = setup.findViewById<RecyclerView>(R.id.rcChildsSetupClass)
        setup.findViewById<View>(R.id.btnStateSetupClass).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnStartClassDialogClass).performClick()
        button(register, 2).performLongClick()                    // Sam: other, with a reason
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.txtNewStateDialog).setText("Music exam")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSendStateDialog).performClick()

        // Liam's tag redraws every row; Sam stays "other".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(setup, Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("en", "NFC-101")))))
        // The tag redraw keeps the long-press reason row showing "other" and does not reset it to
        // a tapped state.
        assertEquals(setup.getString(R.string.other), button(register, 2).text.toString())

        // The lesson was started meanwhile on another device: the stand-in refuses the start.
        val elsewhere = JsonObject().apply { addProperty("idSubjectTimetable", 7001); addProperty("date", LocalDate.now().toString()) }
        synchronized(store) { store.list("satLessons").add(elsewhere) }
        setup.findViewById<View>(R.id.btnSaveNotifySetupClass).performClick()
        // The failure shows the dont_leave toast, and the activity stays open with its marks kept.
        AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it == setup.getString(R.string.dont_leave) } }
        assertFalse(setup.isFinishing)

        // JsonArray.remove drops the first element equal to the object added above, so the retry
        // finds no lesson row for today.
        synchronized(store) { store.list("satLessons").remove(elsewhere) }
        setup.findViewById<View>(R.id.btnSaveNotifySetupClass).performClick()
        AppDriver.waitFor { (setup.isFinishing).takeIf { it } }
        // The reason set before the refused save is still sent on the retry.
        assertEquals(listOf("late", "music exam"), attendanceOf(7001, 105).let { listOf(it["status"].asString, it["reason"].asString) })
    }

    @Test
    fun aTeacherOpensAnotherClassAndTakesItsRegister() {
        val (_, screen) = attendance("teacher")
        AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.isNotEmpty() } }
        // The other-class icon starts OtherClassActivity, which has its own class spinner and
        // lesson lists.
        screen.findViewById<View>(R.id.imgOtherClass).performClick()
        val other = AppDriver.next(screen) as OtherClassActivity
        val spinner = other.findViewById<Spinner>(R.id.spnClassChoose)
        // The first layout delivers the spinner's initial selection, which loads the first class's
        // lessons.
        layOut(spinner)
        val year7 = AppDriver.waitFor { rowTexts(other, R.id.rcAmPeriodClassCheckFragment).takeIf { it.size == 2 } }
        assertEquals(listOf("Maths", "History"), year7.map { it.first { t -> t == "Maths" || t == "History" } })

        spinner.setSelection(1)
        layOut(spinner)
        AppDriver.waitFor { rowTexts(other, R.id.rcAmPeriodClassCheckFragment).takeIf { it.size == 1 && "Science" in it[0] } }
        assertTrue(rowTexts(other, R.id.rcFmPeriodClassCheckFragment).single().contains("Art"))
        rows(other.findViewById(R.id.rcAmPeriodClassCheckFragment))[0].performClick()
        val request = started(other)
        val setup = AppDriver.open(request) as SetupClassActivity
        val register = setup.findViewById<RecyclerView>(R.id.rcChildsSetupClass)
        // The row starts as absent, taken from the register already stored for this lesson.
        assertEquals("N", button(register, 0).text.toString())   // Mia, absent this morning
        // One tap moves absent to late, following the button cycle.
        button(register, 0).performClick()                        // -> late
        setup.findViewById<View>(R.id.btnSaveNotifySetupClass).performClick()
        AppDriver.waitFor { (setup.isFinishing).takeIf { it } }
        // The change is stored for lesson 8001 and student 102 with the late symbol "3".
        assertEquals(listOf("late", "3"), attendanceOf(8001, 102).let { listOf(it["status"].asString, it["idAttendanceSymbol"].asString) })
        shadowOf(other).receiveResult(request, Activity.RESULT_OK, null)
        // After the result, the list reloads and still shows the single morning lesson of the
        // chosen class.
        AppDriver.waitFor { rowTexts(other, R.id.rcAmPeriodClassCheckFragment).takeIf { it.size == 1 && "Science" in it[0] } }
    }

    @Test
    fun aTeacherRejectsAnExcuseWithAReasonThenAcceptsIt() {
        val (_, screen) = attendance("teacher")
        AppDriver.waitFor { rowTexts(screen, R.id.rcAmPeriodClassCheckFragment).takeIf { it.isNotEmpty() } }
        screen.findViewById<View>(R.id.rl2).performClick()
        val pending = AppDriver.waitFor { rowTexts(screen, R.id.rcPendingExcuseFragment).takeIf { it.isNotEmpty() } }
        // The teacher's pending list has one excuse, for lesson Maths of the first student.
        assertTrue(pending.single().containsAll(listOf("Maths", "Liam")))

        rows(screen.findViewById(R.id.rcPendingExcuseFragment))[0].performClick()
        val request = started(screen)
        val validate = AppDriver.open(request) as ValidateExcuseActivity
        assertEquals("Liam", validate.findViewById<TextView>(R.id.lblStudentNameValidateExcuse).text.toString())
        // The more-options label reveals the reason field used for rejecting.
        validate.findViewById<View>(R.id.lblMoreOptionsValidateExcuse).performClick()
        validate.findViewById<EditText>(R.id.txtReasonRejectValidateExcuse).setText("No appointment letter")
        validate.findViewById<View>(R.id.btnRejectValidateExcuse).performClick()
        AppDriver.waitFor { (validate.isFinishing).takeIf { it } }
        // Excuse 2 is stored as rejected, with the typed reason.
        assertEquals(listOf("rejected", "No appointment letter"), excuse(2).let { listOf(it["type"].asString, it["reason"].asString) })

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        AppDriver.waitFor { (rowTexts(screen, R.id.rcPendingExcuseFragment).isEmpty()).takeIf { it } }
        screen.findViewById<View>(R.id.lblShowAndHideExcuse).performClick()
        val archived = rowTexts(screen, R.id.rcArchievedExcuseFragment)
        // The rejected excuse now sits in the archived list, with the rejected label among its
        // texts.
        assertTrue(archived.any { it.containsAll(listOf("Maths", validate.getString(R.string.rejected))) })

        // The archived rows are searched again for the Maths excuse, so the test does not depend
        // on their order.
        rows(screen.findViewById(R.id.rcArchievedExcuseFragment))[archived.indexOfFirst { "Maths" in it }].performClick()
        val again = AppDriver.open(started(screen)) as ValidateExcuseActivity
        // For an excuse that is already rejected the reject button is hidden, and only accepting
        // remains.
        assertEquals(View.GONE, again.findViewById<View>(R.id.btnRejectValidateExcuse).visibility)
        again.findViewById<View>(R.id.btnAcceptValidateExcuse).performClick()
        AppDriver.waitFor { (again.isFinishing).takeIf { it } }
        // Accepting stores the excuse as accepted and clears its reason to an empty string.
        assertEquals(listOf("accepted", ""), excuse(2).let { listOf(it["type"].asString, it["reason"].asString) })
    }

    // ----- helpers

    /** Signs in, taps the Attendance module on Home (2 for a parent, 7 for a teacher) and waits for its first data. */
    private fun attendance(username: String): Pair<Activity, AttendanceActivity> {
        val home = AppDriver.home(username)
        // Module 7 for "teacher" and 2 for any other username, as the helper's comment states.
        val screen = openModule(home, if (username == "teacher") 7 else 2)
        return home to screen
    }

    private fun openModule(home: Activity, moduleId: Int): AttendanceActivity {
        val screen = AppDriver.openModule(home, moduleId) as AttendanceActivity
        // The screen counts as ready once the fragment in flAttendance has a view. Tests then poll
        // further for its rows.
        AppDriver.waitFor { screen.supportFragmentManager.findFragmentById(R.id.flAttendance)?.view }
        return screen
    }

    /**
     * nextStartedActivity removes the intent it returns, so each launch must be read by exactly
     * one call. waitFor polls until one has been started.
     */
    private fun started(from: Activity): Intent = AppDriver.waitFor { shadowOf(from).nextStartedActivity }

    /** The gallery: Dexter's activity (the permission is granted), the picture dialog, the chooser answered with a picture. */
    private fun pickPicture(screen: Activity, slot: Int) {
        // Clicking the slot starts the picture flow. The permission check comes first, then a
        // dialog whose first item leads to the chooser.
        screen.findViewById<View>(slot).performClick()
        permissionAsked(screen)
        AppDriver.waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }.listView.performItemClick(null, 0, 0)
        val chooser = started(screen)
        // Masking the view id to its low 16 bits gives each slot its own content URI.
        val photo = Uri.parse("content://media/external/images/media/${slot and 0xffff}")
        // Writes an 8 by 8 PNG into memory, so the activity can decode and upload real image
        // bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The shadow resolver returns these bytes when the URI is opened. The registration must
        // happen before the result is delivered.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        // Closes any dialog left open after the chooser returns. The call does nothing when there
        // is none.
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    private fun pickPdf(screen: Activity, slot: Int) {
        screen.findViewById<View>(slot).performClick()
        permissionAsked(screen)
        val chooser = started(screen)
        val pdf = Uri.parse("content://downloads/doctor-letter.pdf")
        // The body starts with a PDF header, so the picked file reads as a small PDF document.
        shadowOf(app.contentResolver).registerInputStream(pdf, ByteArrayInputStream("%PDF-1.4 letter".toByteArray()))
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pdf))
    }

    /** Dexter asks through its own activity only for a permission not granted yet. */
    private fun permissionAsked(screen: Activity) {
        // Runs pending main-thread work so that a permission request, if any, has already been
        // started before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Peeking does not consume the intent, so when no permission activity was started, the
        // chooser intent stays for started() to take.
        if (shadowOf(screen).peekNextStartedActivity()?.component?.className?.startsWith("com.karumi.dexter") == true) AppDriver.open(started(screen))
    }

    private fun layOut(view: View) {
        // An exact 4000 by 4000 measure gives a RecyclerView room to bind many rows. Only rows
        // within that size become children.
        view.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 4000, 4000)
        // Idling the main looper runs the posts and listener calls that the layout queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(list: RecyclerView): List<View> {
        layOut(list)
        // Returns only the attached children, in their on-screen order, and not every adapter
        // position.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowTexts(screen: Activity, id: Int): List<List<String>> =
        screen.findViewById<RecyclerView>(id)?.let { list -> rows(list).map { texts(it) } } ?: emptyList()

    /**
     * Depth-first, so the strings come in view order. EditText and Button subclass TextView, so
     * their text is included too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The subject picker is a horizontal list of full-width rows: one row is brought on screen at a time. */
    private fun box(list: RecyclerView, position: Int): CheckBox {
        // Scrolling and then laying out makes the holder for that position bound. The !! below
        // fails the test if it is still not bound.
        list.scrollToPosition(position)
        layOut(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.chkOptionNote)
    }

    /**
     * Visits every adapter position in turn, scrolling each one into view.
     */
    private fun boxes(list: RecyclerView): List<CheckBox> = (0 until list.adapter!!.itemCount).map { box(list, it) }

    private fun button(register: RecyclerView, row: Int): TextView = rows(register)[row].findViewById(R.id.btnAttendanceChild)

    /**
     * Returns a copy, so a later change in the store cannot alter a value that is already being
     * asserted.
     */
    private fun excuse(id: Int): JsonObject = synchronized(store) { store.find("satExcuses", "idExcuse", id).deepCopy() }

    /**
     * Finds today's row for the lesson and student. first throws NoSuchElementException, failing
     * the test, when no such row exists.
     */
    private fun attendanceOf(idLesson: Int, idStudent: Int): JsonObject = synchronized(store) {
        store.list("satAttendance").map { it.asJsonObject }.first {
            it["idSubjectTimetable"].asInt == idLesson && it["idStudent"].asInt == idStudent && it["date"].asString == LocalDate.now().toString()
        }.deepCopy()
    }
}
