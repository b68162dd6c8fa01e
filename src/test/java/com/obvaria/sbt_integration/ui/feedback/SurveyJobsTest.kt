/*
 * Exercises the feedback module against the store behind AppDriver.server: its calendar of events,
 * the surveys list, answering surveys, and the module's notifications panel and side menu. Helpers
 * measure and lay views out by hand so RecyclerView rows and calendar cells exist, then tap them.
 * Navigation is followed with AppDriver.next, and background results are awaited with waitFor
 * blocks that yield null until ready. Survey answers written to the store are read back by
 * recorded() and cleared after each test by forgetAnswers. The notifications test restores its
 * list in a finally block.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EventDetailActivity
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.utils.userLogged
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SurveyJobsTest {
    private val store get() = AppDriver.server.store()

    /**
     * Empties surveyAnswers after each test, under the store's lock, so recorded() in the next
     * test sees only that test's submissions.
     */
    @After
    fun forgetAnswers() {
        // size() and remove(index) are JsonArray's, and removing from the front until the array is
        // empty clears it in place.
        synchronized(store) { store.list("surveyAnswers").apply { while (size() > 0) remove(0) } }
    }

    private fun day(text: String): Date = SimpleDateFormat("yyyy-MM-dd").parse(text)

    /**
     * Measures with EXACTLY specs and lays the view out at the origin, so a RecyclerView binds
     * rows and the calendar has a size before it is drawn or touched.
     */
    private fun layOut(view: View, width: Int = 480, height: Int = 800) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    /**
     * Signs the user in to home and opens the feedback module from there. The cast throws if a
     * different activity starts.
     */
    private fun feedback(username: String) = AppDriver.openModule(AppDriver.home(username), 6) as FeedbackModuleActivity

    /** The module's bottom bar calendar item (shown when BuildConfig.isCalendar is on; the shadow taps it either way). */
    private fun calendar(module: FeedbackModuleActivity): CalendarActivity {
        shadowOf(module).clickMenuItem(R.id.app_bar_calendar)
        val calendar = AppDriver.next(module) as CalendarActivity
        val view = calendar.findViewById<CompactCalendarView>(R.id.compact_calendar_view)
        // Events load in the background. The block yields null until 2026-06-25, the day of the
        // canteen open day the tests open later, has events.
        AppDriver.waitFor { view.getEvents(day("2026-06-25")).takeIf { it.isNotEmpty() } }
        return calendar
    }

    /** Brings the date's month into view and taps its cell (7 columns from Monday, a header row). */
    private fun tapDay(view: CompactCalendarView, date: Date) {
        view.setCurrentDate(date)
        layOut(view, 700, 700)
        // Drawing once into a bitmap of the laid-out size lets the calendar lay out its cells
        // before the touch is sent.
        view.draw(Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)))
        val first = Calendar.getInstance().apply { time = date; set(Calendar.DAY_OF_MONTH, 1) }
        // The cell index is the weekday offset of the 1st in a Monday-first grid, plus the day
        // minus 1. For 2026-06-11, June 1 is a Monday, so the offset is (2 - 2 + 7) % 7 = 0 and
        // the cell is 10. A month starting on Sunday gives (1 - 2 + 7) % 7 = 6; the +7 keeps the
        // result from going negative.
        val cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH) - 1
        // Cells are 100 pixels wide on the 700 pixel view, and 50 is the centre of a cell. Cell 10
        // is column 3 of week row 1, so x = 350 and y = 50 + 2 * 100 = 250, one row lower to skip
        // the header.
        val x = 50f + cell % 7 * 100f
        val y = 50f + (cell / 7 + 1) * 100f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun titles(list: RecyclerView, id: Int): List<String> {
        // Lays the list out 4000 pixels tall so its rows are bound. A position with no holder
        // gives null and fails on !!.
        layOut(list, 480, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    private fun tapRow(list: RecyclerView, position: Int) {
        layOut(list, 480, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun openEvent(calendar: CalendarActivity, date: String, title: String): EventDetailActivity {
        tapDay(calendar.findViewById(R.id.compact_calendar_view), day(date))
        val list = calendar.findViewById<RecyclerView>(R.id.event_recycler_view)
        // indexOf gives -1 for a missing title, and no holder exists at -1, so an absent event
        // fails on !! in tapRow.
        tapRow(list, titles(list, R.id.row_title).indexOf(title))
        return AppDriver.next(calendar) as EventDetailActivity
    }

    /**
     * The list exists before its data arrives; the block yields null until an adapter is set.
     */
    private fun surveys(module: FeedbackModuleActivity): RecyclerView =
        AppDriver.waitFor { module.findViewById<RecyclerView>(R.id.rcSurveys).takeIf { it.adapter != null } }

    private fun openSurvey(module: FeedbackModuleActivity, name: String): FeedbackChannelActivity {
        val list = surveys(module)
        tapRow(list, titles(list, R.id.lblNoteTittle).indexOf(name))
        return AppDriver.next(module) as FeedbackChannelActivity
    }

    private fun question(survey: Activity) = survey.findViewById<TextView>(R.id.lblQuestion).text.toString()

    /** Answers the question on screen: text, a number on the SeekBar, or the choice rows to tap. */
    private fun fill(survey: Activity, answer: Any) {
        val list = survey.findViewById<RecyclerView>(R.id.recySurvey)
        layOut(list)
        // The row at the first visible position is the question on screen.
        val row = list.findViewHolderForAdapterPosition((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())!!.itemView
        // The answer's type picks the widget. A String is typed into txtMessage, and an Int
        // becomes the SeekBar progress. A List gives choice indices clicked in order, so listOf(0,
        // 2) taps the first and third options.
        when (answer) {
            is String -> row.findViewById<EditText>(R.id.txtMessage).setText(answer)
            is Int -> row.findViewById<SeekBar>(R.id.seekBar).progress = answer
            is List<*> -> row.findViewById<ListView>(R.id.listAnswer).let { options ->
                for (i in answer) options.performItemClick(options.getChildAt(i as Int), i, options.getItemIdAtPosition(i))
            }
        }
    }

    private fun next(survey: Activity) {
        survey.findViewById<View>(R.id.btnNextQuestion).performClick()
        AppDriver.waitFor { true }
    }

    private fun answerAll(survey: FeedbackChannelActivity, vararg answers: Any) {
        for (a in answers) {
            fill(survey, a)
            next(survey)
        }
        // After the last answer the survey finishes itself; the block yields null until
        // isFinishing is true.
        AppDriver.waitFor { survey.isFinishing.takeIf { it } }
    }

    /** The account's recorded answers to the survey, by idAnswer. */
    private fun recorded(idUserapp: Int, idSurvey: Int): Map<Int, JsonObject> = synchronized(store) {
        // single() throws unless exactly one stored record matches both the account and the
        // survey, so a missing or repeated submission fails here.
        store.list("surveyAnswers").map { it.asJsonObject }
            .single { it["idUserapp"].asInt == idUserapp && it["idSurvey"].asInt == idSurvey }
            .getAsJsonArray("answers").associate { it.asJsonObject["idAnswer"].asInt to it.asJsonObject }
    }

    /**
     * Choice answers are stored as five 0/1 fields, answer1 to answer5. Choosing indices 0 and 2
     * reads back as [1, 0, 1, 0, 0].
     */
    private fun flags(answer: JsonObject) = (1..5).map { answer["answer$it"].asInt }

    @Test
    fun theCalendarMarksEventDaysListsADaysEventsAndOpensOne() {
        val calendar = calendar(feedback("parent"))
        val view = calendar.findViewById<CompactCalendarView>(R.id.compact_calendar_view)
        // Sports day runs from the 10th to the 12th and Parents' evening is on the 11th, which
        // gives 0, 1, 2, 1, 0 over the 9th to the 13th.
        assertEquals(listOf(0, 1, 2, 1, 0), listOf("2026-06-09", "2026-06-10", "2026-06-11", "2026-06-12", "2026-06-13").map { view.getEvents(day(it)).size })
        // No day has been tapped yet, so the empty label shows.
        assertEquals(View.VISIBLE, calendar.findViewById<View>(R.id.lblEmptyEvent).visibility)

        tapDay(view, day("2026-06-11"))
        val list = calendar.findViewById<RecyclerView>(R.id.event_recycler_view)
        assertEquals(listOf("Sports day", "Parents' evening"), titles(list, R.id.row_title))
        assertEquals(View.GONE, calendar.findViewById<View>(R.id.lblEmptyEvent).visibility)
        tapDay(view, day("2026-06-13"))
        assertEquals(0, list.adapter!!.itemCount)

        val detail = openEvent(calendar, "2026-06-10", "Sports day")
        assertEquals("Sports day", detail.findViewById<TextView>(R.id.lblTitle).text.toString())
        // A multi-day event shows its first and last day joined by " - ".
        assertEquals("2026-06-10 - 2026-06-12", detail.findViewById<TextView>(R.id.lblDate).text.toString())
        assertEquals("09:00", detail.findViewById<TextView>(R.id.lblHour).text.toString())
    }

    @Test
    fun anEventTiedToAnUnansweredSurveyOpensThatSurvey() {
        val calendar = calendar(feedback("parent"))
        val plain = openEvent(calendar, "2026-06-11", "Parents' evening")
        // An event without a survey hides the feedback icon.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.imgFeedback).visibility)

        val detail = openEvent(calendar, "2026-06-11", "Sports day")
        // Sports day is tied to a survey the parent has not answered, so its icon opens that
        // survey at question 1 of 4.
        detail.findViewById<View>(R.id.imgFeedback).performClick()
        val survey = AppDriver.next(detail) as FeedbackChannelActivity
        assertEquals("Did you enjoy sports day?", question(survey))
        assertEquals("Question 1 of 4", survey.findViewById<TextView>(R.id.lblNumQuestion).text.toString())
    }

    @Test
    fun theSurveysModuleListsTheSchoolsSurveysAndOpensOne() {
        val module = feedback("parent")
        val list = surveys(module)
        // The rows must match the names in the store's surveys list, in the same order.
        val names = synchronized(store) { store.list("surveys").map { it.asJsonObject["name"].asString } }
        assertEquals(names, titles(list, R.id.lblNoteTittle))
        assertEquals(listOf("10 Dec", "12 Dec"), titles(list, R.id.lblNoteDate))

        val survey = openSurvey(module, "Sports day")
        assertEquals("Did you enjoy sports day?", question(survey))
        // Next advances with the first question left unanswered; in the canteen test the
        // all_questions alert appears only when moving past the last question.
        survey.findViewById<View>(R.id.btnNextQuestion).performClick()
        assertEquals("Which races did you watch?", question(survey))
        assertEquals("Question 2 of 4", survey.findViewById<TextView>(R.id.lblNumQuestion).text.toString())
    }

    @Test
    fun aSurveyIsAnsweredEveryAnswerRequiredAndThenShowsAsAnswered() {
        val module = feedback("parent")
        val survey = openSurvey(module, "School canteen")
        fill(survey, "More fruit"); next(survey)
        fill(survey, 7); next(survey)
        fill(survey, listOf(1)); next(survey)
        assertEquals("Which meals should change?", question(survey))
        // The fourth question is left unanswered, so moving past it brings up the all_questions
        // alert, and no answers reach the store.
        next(survey)
        val alert = ShadowDialog.getLatestDialog()
        assertEquals(survey.getString(R.string.all_questions), alert.findViewById<TextView>(android.R.id.message).text.toString())
        alert.dismiss()
        synchronized(store) { assertEquals(0, store.list("surveyAnswers").size()) }

        // Choosing options 0 and 2 completes the survey, which then finishes with the
        // feedback_complete toast.
        fill(survey, listOf(0, 2)); next(survey)
        AppDriver.waitFor { survey.isFinishing.takeIf { it } }
        assertEquals(survey.getString(R.string.feedback_complete), AppDriver.lastToast())
        val answers = recorded(1, 1)
        assertEquals("More fruit", answers[101]!!["text"].asString)
        assertEquals(7, answers[102]!!["num"].asInt)
        assertEquals(listOf(0, 1, 0, 0, 0), flags(answers[103]!!))
        assertEquals(listOf(1, 0, 1, 0, 0), flags(answers[104]!!))

        // The canteen event's survey now shows as answered.
        ShadowToast.reset()
        // Toasts were reset just above, so the toast checked next can only come from tapping the
        // icon. Since the survey is answered, no activity is started.
        val detail = openEvent(calendar(module), "2026-06-25", "Canteen open day")
        detail.findViewById<View>(R.id.imgFeedback).performClick()
        assertEquals(survey.getString(R.string.feedback_complete), AppDriver.lastToast())
        assertNull(shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun aSecondSurveyInTheSameRunRecordsItsOwnAnswers() {
        // One account answers both surveys in a single test, so recorded() must find a separate
        // set for each survey id.
        val module = feedback("teacher")
        answerAll(openSurvey(module, "School canteen"), "Less salt", 3, listOf(0), listOf(3))
        answerAll(openSurvey(module, "Sports day"), listOf(1), listOf(0, 1), 4, "Longer races")

        val canteen = recorded(3, 1)
        assertEquals(setOf(101, 102, 103, 104), canteen.keys)
        assertEquals("Less salt", canteen[101]!!["text"].asString)
        assertEquals(listOf(0, 0, 0, 1, 0), flags(canteen[104]!!))
        val sports = recorded(3, 2)
        assertEquals(setOf(201, 202, 203, 204), sports.keys)
        assertEquals(listOf(0, 1, 0, 0, 0), flags(sports[201]!!))
        assertEquals(listOf(1, 1, 0, 0, 0), flags(sports[202]!!))
        assertEquals(4, sports[203]!!["num"].asInt)
        assertEquals("Longer races", sports[204]!!["text"].asString)
    }

    @Test
    fun theModulesNotificationsPanelAndSideMenuBehaveAsHomes() {
        // Clearing the panel deletes notifications from the store, so the list is deep-copied
        // first and put back in the finally block.
        val saved = synchronized(store) { store.list("notifications").deepCopy() }
        try {
            val module = feedback("parent")
            shadowOf(module).clickMenuItem(R.id.app_bar_notification)
            val list = module.findViewById<RecyclerView>(R.id.recyNotifications)
            AppDriver.waitFor { list.adapter }
            // The panel is expected to hold the entries with idUserapp 1, the same account id
            // under which the parent's survey answers are recorded.
            val mine = synchronized(store) { store.list("notifications").map { it.asJsonObject }.filter { it["idUserapp"].asInt == 1 } }
            assertEquals(mine.map { it["title"].asString }, titles(list, R.id.lblTitle))
            tapRow(list, titles(list, R.id.lblTitle).indexOf("Booking confirmed"))
            // Tapping the Booking confirmed row starts BookingDetailsActivity; the shadow records
            // the intent, and the check compares its class name.
            assertEquals(BookingDetailsActivity::class.java.name, shadowOf(module).nextStartedActivity.component!!.className)

            shadowOf(module).clickMenuItem(R.id.app_bar_notification)
            // Clearing removes this user's notifications except those of module FeedbackChannel,
            // as the store check below confirms.
            module.findViewById<View>(R.id.imgClear).performClick()
            AppDriver.waitFor { (list.adapter!!.itemCount == 0).takeIf { it } }
            assertEquals(View.VISIBLE, module.findViewById<View>(R.id.lblEmptyNotif).visibility)
            synchronized(store) {
                val left = store.list("notifications").map { it.asJsonObject }.filter { it["idUserapp"].asInt == 1 }
                assertEquals(mine.filter { it["module"].asString != "FeedbackChannel" }, left)
            }
            module.onBackPressed()

            val bar = module.findViewById<BottomAppBar>(R.id.bottom_appbar)
            (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
            // The side menu is opened from the bottom bar's first ImageButton. It shows the
            // account's name as the store holds it and hides the calendar entry.
            assertEquals(synchronized(store) { store.find("accounts", "username", "parent")["name"].asString }, module.findViewById<TextView>(R.id.lblName).text.toString())
            assertEquals(View.GONE, module.findViewById<View>(R.id.rlCalendar).visibility)
            module.findViewById<View>(R.id.rlNotificationSettings).performClick()
            assertEquals(NotificationsSettingsActivity::class.java.name, shadowOf(module).nextStartedActivity.component!!.className)
            module.findViewById<View>(R.id.rlLogout).performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(module).nextStartedActivity.component!!.className)
            // Logout starts LoginActivity and clears userLogged in the background, hence the wait
            // until it is null.
            AppDriver.waitFor { (userLogged == null).takeIf { it } }
        } finally {
            // Restores the list in place: it empties the list from the front, then adds back the
            // copy taken at the start.
            synchronized(store) { store.list("notifications").apply { while (size() > 0) remove(0); addAll(saved) } }
        }
    }
}
