/*
 * Walks the news and notes screens as a parent, a teacher and a passenger, each time starting from
 * the home screen's module list. Each test checks both the views and the records left in
 * AppDriver.server's store. module taps the home row for a module id, and next turns the activity
 * that screen started into a running one after passing its Intent through a Parcel. returnTo feeds
 * a finished screen's result back to the one that started it, and the lists are checked again
 * after that. rowWith only searches rows currently attached to a list, so most waits call settle
 * inside the loop so rows can bind and lay out between tries.
 */
package com.obvaria.sbt_integration.ui.news

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.notes.CreateNoteTeacherActivity
import com.obvaria.sbt_integration.ui.notes.DetailsNoteActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The jobs of ui/news and ui/notes, each from the launcher against the stand-in. */
@RunWith(AppTestRunner::class)
class NewsNotesJobsTest {

    @Before
    fun standIn() {
        AppDriver.server // the stand-in this sandbox talks to, before any change
    }

    @Test
    fun aParentReadsTheNewsAndOpensPicturesFromTheNewsAndTheGallery() {
        // Module 3 opens news for the parent, and the seeded list holds three items.
        val news = module(AppDriver.home("parent"), 3) as NewsActivity
        val list = news.findViewById<RecyclerView>(R.id.news_recycler_view)
        val sports = AppDriver.waitFor { settle(); rowWith(list, "Sports day") }
        assertEquals(3, list.adapter!!.itemCount)
        // The card shows its date as day/month/year.
        assertEquals("14/12/2026", sports.findViewById<TextView>(R.id.lblNewsDate).text.toString())

        // A like goes to the server and counts on the card.
        val likes = sports.findViewById<TextView>(R.id.lblLikes).text.toString().toInt()
        sports.findViewById<View>(R.id.imgLike).performClick()
        AppDriver.waitFor { settle(); rowWith(list, "Sports day")!!.findViewById<TextView>(R.id.lblLikes).text.toString().takeIf { it == "${likes + 1}" } }
        assertNotNull(find("newsLikes") { it["idNews"].asInt == 1701 && it["idUserapp"].asInt == 1 })

        // The row is fetched again after the like, because the earlier view may have been rebound.
        rowWith(list, "Sports day")!!.findViewById<View>(R.id.imgNews).performClick()
        assertEquals("https://media.example/news/1701.jpg", (next(news) as ShowImageActivity).intent.getStringExtra("image"))

        // rl2 switches to the gallery. Four grid cells are expected, and cell 1 opens the picture
        // for 1702 through the "image" extra.
        news.findViewById<View>(R.id.rl2).performClick()
        val grid = AppDriver.waitFor { settle(); news.findViewById<GridView>(R.id.gallery_grid_view)?.takeIf { it.childCount == 4 } }
        grid.getChildAt(1).performClick()
        val image = next(news) as ShowImageActivity
        assertEquals("https://media.example/gallery/1702.jpg", image.intent.getStringExtra("image"))
        image.findViewById<View>(R.id.imgClose).performClick()
        // The close button finishes the picture screen.
        assertTrue(image.isFinishing)
    }

    @Test
    fun aParentSeesPendingAndArchivedNotesAndOpeningAnInfoNoteMarksItRead() {
        // Module 4 opens notes. Pending and archived are separate lists, and archived rows appear
        // only after lblShowAndHideNotes is tapped.
        val notes = module(AppDriver.home("parent"), 4) as NotesActivity
        val pending = notes.findViewById<RecyclerView>(R.id.rcPendingNotes)
        val archived = notes.findViewById<RecyclerView>(R.id.rcArchievedNotes)
        AppDriver.waitFor { settle(); rowWith(pending, "Christmas jumper day") }
        assertNull(rowWith(pending, "Welcome back"))
        notes.findViewById<View>(R.id.lblShowAndHideNotes).performClick()
        AppDriver.waitFor { settle(); rowWith(archived, "Welcome back") }
        assertNotNull(rowWith(archived, "Photo consent"))

        // This note shows no send button. Just opening it writes a noteReads record for note 1701
        // and user 1.
        rowWith(pending, "Christmas jumper day")!!.performClick()
        val details = next(notes) as DetailsNoteActivity
        assertEquals("Children may wear a Christmas jumper on Friday.", details.findViewById<TextView>(R.id.lblNoteDetailsDescription).text.toString())
        assertFalse(details.findViewById<View>(R.id.btnSendNoteResponse).isShown)
        AppDriver.waitFor { find("noteReads") { it["idNote"].asInt == 1701 && it["idUserapp"].asInt == 1 } }

        details.findViewById<View>(R.id.btnCloseDetailsNote).performClick()
        // After the details close, returnTo delivers their result. The note then shows in archived
        // and no longer in pending.
        returnTo(notes, details)
        AppDriver.waitFor { settle(); rowWith(archived, "Christmas jumper day") }
        assertNull(rowWith(pending, "Christmas jumper day"))
    }

    @Test
    fun aParentAnswersANoteWithOptionsAReasonAndASignatureAndItIsArchived() {
        val notes = module(AppDriver.home("parent"), 4) as NotesActivity
        val pending = notes.findViewById<RecyclerView>(R.id.rcPendingNotes)
        AppDriver.waitFor { settle(); rowWith(pending, "Lunch options") }.performClick()
        val details = next(notes) as DetailsNoteActivity
        val options = details.findViewById<RecyclerView>(R.id.rcNoteOptions)
        val send = details.findViewById<Button>(R.id.btnSendNoteResponse)
        AppDriver.waitFor { settle(); rowWith(options, "Pasta") }

        // Validation runs in the order the toasts show: with no option ticked it gives
        // least_one_option, and with options ticked but no signature it gives must_sign_note.
        send.performClick()
        assertEquals(details.getString(R.string.least_one_option), AppDriver.lastToast())
        // Ticking two options gives two true flags out of the three stored in the answer.
        option(options, "Fish").performClick()
        settle()
        option(options, "Pasta").performClick()
        settle()
        details.findViewById<EditText>(R.id.txtNoteDetailsReason).setText("No nuts, please")
        send.performClick()
        assertEquals(details.getString(R.string.must_sign_note), AppDriver.lastToast())

        // lblSign opens the signature dialog, and sign draws a stroke on its pad before the
        // dialog's send is pressed.
        details.findViewById<View>(R.id.lblSign).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        sign(dialog.findViewById(R.id.signaturePad))
        // This send button's id is taken from the kingswood package's R class. Once it is pressed,
        // the signature image shows on the details screen.
        dialog.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.btnSend).performClick()
        assertTrue(details.findViewById<View>(R.id.imgSign).isShown)
        send.performClick()

        // A successful send finishes the screen. The stored sign must carry a positive byte count.
        AppDriver.waitFor { details.isFinishing.takeIf { it } }
        val answer = find("noteAnswers") { it["idNote"].asInt == 1703 && it["idUserapp"].asInt == 1 }!!
        assertEquals("[false,true,true]", answer["options"].toString())
        assertEquals("No nuts, please", answer["reason"].asString)
        assertTrue(answer["sign"].asJsonObject["bytes"].asInt > 0)

        // After returnTo, the answered note is listed under archived and no longer under pending.
        returnTo(notes, details)
        notes.findViewById<View>(R.id.lblShowAndHideNotes).performClick()
        AppDriver.waitFor { settle(); rowWith(notes.findViewById(R.id.rcArchievedNotes), "Lunch options") }
        assertNull(rowWith(pending, "Lunch options"))
    }

    @Test
    fun aSingleChoiceNoteKeepsOnlyTheLastOptionAndSendsTheReason() {
        val notes = module(AppDriver.home("parent"), 4) as NotesActivity
        AppDriver.waitFor { settle(); rowWith(notes.findViewById(R.id.rcPendingNotes), "Parents' evening") }.performClick()
        val details = next(notes) as DetailsNoteActivity
        val options = details.findViewById<RecyclerView>(R.id.rcNoteOptions)
        AppDriver.waitFor { settle(); rowWith(options, "Tuesday") }
        option(options, "Tuesday").performClick()
        settle()
        // Picking a second option unticks the first, so the stored flags for note 1705 are
        // [false,true].
        option(options, "Thursday").performClick()
        settle()
        assertFalse(option(options, "Tuesday").isChecked)
        details.findViewById<EditText>(R.id.txtNoteDetailsReason).setText("After 5 pm")
        details.findViewById<View>(R.id.btnSendNoteResponse).performClick()

        val answer = AppDriver.waitFor { find("noteAnswers") { it["idNote"].asInt == 1705 && it["idUserapp"].asInt == 1 } }
        assertEquals("[false,true]", answer["options"].toString())
        assertEquals("After 5 pm", answer["reason"].asString)
    }

    @Test
    fun aTeacherDeletesANote() {
        // Module 8 is the teacher's notes, and there the archive toggle is not shown.
        val notes = module(AppDriver.home("teacher"), 8) as NotesActivity
        val list = notes.findViewById<RecyclerView>(R.id.rcPendingNotes)
        assertFalse(notes.findViewById<View>(R.id.lblShowAndHideNotes).isShown)
        AppDriver.waitFor { settle(); rowWith(list, "Swimming kit") }.performClick()
        val details = next(notes) as DetailsNoteActivity
        // For a teacher the send button is shown with the delete label.
        val delete = details.findViewById<Button>(R.id.btnSendNoteResponse)
        assertTrue(delete.isShown)
        assertEquals(details.getString(R.string.delete), delete.text.toString())
        delete.performClick()

        assertEquals(details.getString(R.string.note_deleted), AppDriver.waitFor { AppDriver.lastToast() })
        // Deleting sets hidden on the note in the store while the record stays. After returnTo,
        // the list no longer shows the note.
        assertTrue(find("notes") { it["idNote"].asInt == 1708 }!!["hidden"].asBoolean)
        returnTo(notes, details)
        AppDriver.waitFor { settle(); rowWith(list, "After-school clubs") }
        assertNull(rowWith(list, "Swimming kit"))
    }

    @Test
    fun aTeacherCreatesANoteForAClassAndItReachesTheClasssParents() {
        val notes = module(AppDriver.home("teacher"), 8) as NotesActivity
        shadowOf(notes).clickMenuItem(R.id.app_add_excuse)
        val create = next(notes) as CreateNoteTeacherActivity
        val classes = create.findViewById<Spinner>(R.id.spnClassCreateNote)
        // The teacher has two classes, and position 1 is stored below as idClass 1702.
        AppDriver.waitFor { classes.adapter?.takeIf { it.count == 2 } }
        classes.setSelection(1)
        create.findViewById<Spinner>(R.id.spnTypeCreateNote).setSelection(4) // single_text
        settle()

        // The toasts fix the validation order: the texts come first (must_write), then the date
        // (must_select_date), even when the hour is already set.
        create.findViewById<View>(R.id.btnSendCreateNote).performClick()
        assertEquals(create.getString(R.string.must_write), AppDriver.lastToast())
        create.findViewById<EditText>(R.id.txtTitleCreateNote).setText("Nativity play")
        create.findViewById<EditText>(R.id.txtSubtitleCreateNote).setText("Costumes")
        create.findViewById<EditText>(R.id.txtNoteBodyCreateNote).setText("Can your child bring a costume?")
        val date = create.findViewById<TextView>(R.id.DatePickerCreateNote)
        val hour = create.findViewById<TextView>(R.id.HourPickerCreateNote)
        hour.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(10, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("10:30", hour.text.toString())
        create.findViewById<View>(R.id.btnSendCreateNote).performClick()
        assertEquals(create.getString(R.string.must_select_date), AppDriver.lastToast())
        date.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 0, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("15/01/2027", date.text.toString())
        // Options are added one at a time. The repeated Yes is kept, so the stored list reads Yes,
        // Yes, No.
        for (option in listOf("Yes", "Yes", "No")) {
            create.findViewById<EditText>(R.id.txtOptionCreateNote).setText(option)
            create.findViewById<View>(R.id.btnAddOptionCreateNote).performClick()
        }
        val needsSign = create.findViewById<Switch>(R.id.switchSign)
        assertTrue(needsSign.isEnabled)
        // The switch must be enabled at this point, and tapping it makes needsSign stored as 1.
        needsSign.performClick()
        create.findViewById<View>(R.id.btnSendCreateNote).performClick()

        // The wait needs both a toast and the create screen finishing.
        assertEquals(create.getString(R.string.note_created), AppDriver.waitFor { AppDriver.lastToast()?.takeIf { create.isFinishing } })
        val note = find("notes") { it["title"].asString == "Nativity play" }!!
        assertEquals(1702, note["idClass"].asInt)
        assertEquals("single_text", note["type"].asString)
        assertEquals("2027-01-15 10:30:00", note["date"].asString)
        assertEquals("[\"Yes\",\"Yes\",\"No\"]", note["options"].toString())
        assertEquals(1, note["needsSign"].asInt)
        // The single recipient, 2, is the user whose notification is checked below.
        assertEquals("[2]", note["recipients"].toString())
        returnTo(notes, create)
        AppDriver.waitFor { settle(); rowWith(notes.findViewById(R.id.rcPendingNotes), "Nativity play") }

        // Nina's parent (newparent, Year 6 Elm) is told; Peter's parent (Year 5 Oak) does not get it.
        assertNotNull(find("notifications") { it["idUserapp"].asInt == 2 && it["text"].asString == "Nativity play" })
        // The parent's seeded pending note is awaited first, which proves the list loaded before
        // the new note's absence is checked.
        val parentNotes = module(AppDriver.home("parent"), 4)
        AppDriver.waitFor { settle(); rowWith(parentNotes.findViewById(R.id.rcPendingNotes), "Museum trip") }
        assertNull(rowWith(parentNotes.findViewById(R.id.rcPendingNotes), "Nativity play"))
    }

    @Test
    fun theNewsNotificationsPanelListsAndClearsTheNewsNotifications() {
        val news = module(AppDriver.home("parent"), 3) as NewsActivity
        shadowOf(news).clickMenuItem(R.id.app_bar_notification)
        settle()
        // The notifications item attaches the panel to the window.
        assertTrue(news.viewNotifications.isAttachedToWindow)
        val rows = news.viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        AppDriver.waitFor { settle(); rowWith(rows, "Sports day is on Friday.") }

        news.viewNotifications.findViewById<View>(R.id.imgClear).performClick()
        AppDriver.waitFor { news.viewNotifications.findViewById<View>(R.id.lblEmptyNotif).takeIf { it.isShown } }
        // Clearing removes this user's SchoolNewsTracker notifications, while the
        // SchoolNotesTracker ones stay.
        assertNull(find("notifications") { it["idUserapp"].asInt == 1 && it["module"].asString == "SchoolNewsTracker" })
        assertNotNull(find("notifications") { it["idUserapp"].asInt == 1 && it["module"].asString == "SchoolNotesTracker" })
        // Back detaches the panel, as the check after it shows.
        news.onBackPressed()
        settle()
        assertFalse(news.viewNotifications.isAttachedToWindow)
    }

    @Test
    fun theNotesSideMenuOpensTheProfileForAResultAndGoesHome() {
        val notes = module(AppDriver.home("parent"), 4) as NotesActivity
        // The navigation button opens clNavMenu, which for this parent shows the name Paula and a
        // booking row.
        navigationButton(notes).performClick()
        settle()
        val menu = notes.findViewById<View>(R.id.clNavMenu)
        assertTrue(menu.isShown)
        assertEquals("Paula", menu.findViewById<TextView>(R.id.lblName).text.toString())
        assertTrue(menu.findViewById<View>(R.id.rlBooking).isShown)

        menu.findViewById<View>(R.id.rlEditProfile).performClick()
        val started = shadowOf(notes).nextStartedActivityForResult
        assertEquals(EditProfileActivity::class.java.name, started.intent.component!!.className)
        // Edit profile is started for a result with request code 2, and the Home row finishes the
        // notes screen.
        assertEquals(2, started.requestCode)

        menu.findViewById<View>(R.id.rlHome).performClick()
        assertTrue(notes.isFinishing)
    }

    @Test
    fun aCorporatePassengersNewsMenuHasNoBookingRowAndOpensTheProfileForAResult() {
        val news = module(AppDriver.home("passenger"), 3) as NewsActivity
        navigationButton(news).performClick()
        settle()
        assertTrue(news.viewMenu.isShown)
        // For the passenger login the booking row is not shown.
        assertFalse(news.viewMenu.findViewById<View>(R.id.rlBooking).isShown)
        news.viewMenu.findViewById<View>(R.id.rlEditProfile).performClick()
        assertEquals(2, shadowOf(news).nextStartedActivityForResult.requestCode)
    }

    // Home's module row, tapped; the screen it opens.
    private fun module(home: Activity, moduleId: Int): Activity {
        assertTrue(home is HomeActivity)
        // The module's index in userLogged.modules is used as the adapter position, so the row
        // list must follow that order. If the id is missing, indexOfFirst gives -1, and the wait
        // then never gets a holder.
        val position = userLogged!!.modules.indexOfFirst { it.moduleId == moduleId }
        val list = home.findViewById<RecyclerView>(R.id.recyModules)
        AppDriver.waitFor { settle(); list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
        return next(home)
    }

    // The next screen, its Intent passed through a Parcel as Android passes it between activities.
    private fun next(from: Activity): Activity {
        // The intent is written to a parcel, the parcel is rewound with setDataPosition(0), and a
        // copy is rebuilt from it. The parcel is recycled before the copy is handed to
        // AppDriver.open.
        val intent = AppDriver.waitFor { shadowOf(from).nextStartedActivity }
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return AppDriver.open(copy)
    }

    // Hands the finished screen's result to the screen that started it for a result.
    private fun returnTo(parent: Activity, child: Activity) {
        // Only a finishing screen may return. Its result code and result intent are delivered to
        // the parent with receiveResult, and settle lets the parent react.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        settle()
    }

    private fun settle() {
        // Each call runs 50 ms of main-looper time, and callers usually repeat it inside waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun navigationButton(activity: Activity): View {
        val bar = activity.findViewById<Toolbar>(R.id.bottom_appbar)
        // The first ImageButton child of the bottom app bar is taken as the navigation button.
        return (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }
    }

    // A stroke across the pad.
    private fun sign(pad: SignaturePad) {
        // The stroke goes down at 10% of the width and half the height. Eight moves then step 10%
        // right each and alternate between 70% and 50% of the height, and the stroke lifts at 90%
        // of the width. Event times are 20 ms apart from a single start time.
        val t = SystemClock.uptimeMillis()
        val w = pad.width.toFloat()
        val h = pad.height.toFloat()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0))
        for (i in 1..8) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), h * (0.5f + (i % 2) * 0.2f), 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0))
        assertFalse(pad.isEmpty)
    }

    // The first row of the list whose text, or a child's text, is the given one.
    private fun rowWith(list: ViewGroup, text: String): View? {
        // has walks a row's whole view tree, so a match on any nested TextView picks the top-level
        // row that holds it.
        fun has(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it) }
    }

    /**
     * Uses !! so the test fails at once if no row carries the text.
     */
    private fun option(list: ViewGroup, text: String): CheckBox = rowWith(list, text)!!.findViewById(R.id.chkOptionNote)

    private fun find(list: String, test: (JsonObject) -> Boolean): JsonObject? {
        val store = AppDriver.server.store()
        synchronized(store) {
            // Reads the first matching record under the store's lock. No deepCopy is taken here.
            return store.list(list).map { it.asJsonObject }.firstOrNull(test)
        }
    }
}
