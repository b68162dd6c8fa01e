/*
 * Signs in through the launcher and then, account by account, opens each activity listed in
 * screens, recording whether it came up. The screens table maps an account name to lambdas that
 * build an Intent the way that screen's caller does; some also set the app globals events and
 * noteToSend that the screen reads. check opens one screen, lets the main looper and the backend's
 * replies run, and stores "opened" or a failure reason in shown, keyed by activity name and
 * account. Login and tutorial come first on a fresh start, then tutorialSeen, and each account
 * signs in before its lambdas run. One assertion at the end reports all failures together.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.StartApp
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.ui.health.HealthActivity
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.notes.CreateNoteTeacherActivity
import com.obvaria.sbt_integration.ui.notes.DetailsNoteActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.notes.model.NoteAnswer
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.performance.AnalyticsPerformanceActivity
import com.obvaria.sbt_integration.ui.performance.CreateAchievementActivity
import com.obvaria.sbt_integration.ui.performance.CreateExamActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import com.obvaria.sbt_integration.ui.performance.model.ChildMark
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.sat.AnalyticsActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sat.OtherClassActivity
import com.obvaria.sbt_integration.ui.sat.SendExcuseActivity
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity
import com.obvaria.sbt_integration.ui.sat.ValidateExcuseActivity
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Classes
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.Student
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sbt.AlertZoneActivity
import com.obvaria.sbt_integration.ui.sbt.ArrivingDropActivity
import com.obvaria.sbt_integration.ui.sbt.AssignmentsActivity
import com.obvaria.sbt_integration.ui.sbt.BookVehicleVtcActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.ChangeRouteActivity
import com.obvaria.sbt_integration.ui.sbt.GoCheckoutActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.NoSchoolBusAttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.SetAlertPointActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.ui.schoolrun.ChatSchoolRunActivity
import com.obvaria.sbt_integration.ui.schoolrun.CommunicationsActivity
import com.obvaria.sbt_integration.ui.schoolrun.JourneyTrackerActivity
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.ui.schoolrun.RequestsActivity
import com.obvaria.sbt_integration.ui.schoolrun.RouteInProgressActivity
import com.obvaria.sbt_integration.ui.schoolrun.TransportSettingsActivity
import com.obvaria.sbt_integration.ui.schoolrun.model.Car
import com.obvaria.sbt_integration.ui.schoolrun.model.DriveSetting
import com.obvaria.sbt_integration.ui.schoolrun.model.IdName
import com.obvaria.sbt_integration.ui.schoolrun.model.Parent
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.events
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Serializable
import java.time.Duration
import java.util.Date

/**
 * Every activity of the manifest opens from the Intent its callers build (extras as they
 * give them), for an account that reaches it, signed in through the launcher as the app does it.
 */
@RunWith(AppTestRunner::class)
class EveryScreenOpensTest {

    /**
     * A getter, so each use asks RuntimeEnvironment for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds an explicit Intent for T and copies each pair into its extras by runtime type. An
     * Int, Double, Boolean or String takes its typed putExtra, and any other Serializable value,
     * such as the ArrayLists and model objects below, goes in as Serializable. A null, or a value
     * of any other type, adds no extra, because the when has no else branch.
     */
    private inline fun <reified T : Activity> to(vararg extras: Pair<String, Any?>) = Intent(app, T::class.java).apply {
        // The typed branches come before Serializable because String and the boxed numbers are
        // Serializable too; in this order they reach their own overloads.
        for ((k, v) in extras) when (v) {
            is Int -> putExtra(k, v); is Double -> putExtra(k, v); is Boolean -> putExtra(k, v)
            is String -> putExtra(k, v); is Serializable -> putExtra(k, v)
        }
    }

    // Objects as the callers hand them on (from the backend's replies), with the seed's school.
    private val symbols = arrayListOf(Symbol(1, 1, "/", "present"), Symbol(2, 1, "N", "absent"))
    /**
     * Student id 101 recurs in the excuse, marks, transport children, order and passenger fixtures
     * and in the idStudent extras, so they all name the same child.
     */
    private val students = listOf(Student(101, "Sam", "Parent", "", "", "", symbols[0]))
    /**
     * Class id 7 with the label "Year 7" recurs in Classes, IdName and the idClass extra, so the
     * teacher and school-run screens see one class.
     */
    private val lesson = SubjectTeacher(1, "Maths", 7, "Year 7", "09:00", false, students)
    /**
     * Sent both inside the parent's attendance child and as the teacher's EXCUSE extra.
     */
    private val excuse = Excuse(1, 101, "2026-12-14", "Doctor", "illness", "", "", "", "", "Maths", "09:00", "Sam", "Parent")
    /**
     * One list shared by the four transport screens that take a "childs" extra.
     */
    private val childsSbt = arrayListOf(ChildSbt("Sam", "Parent", 101, "home"))
    /**
     * Used twice by CreateExamActivity: inside the StudentExam and again as its students extra.
     */
    private val marks = arrayListOf(ChildMark(101, "Sam", "Parent", "7"))
    private val booking = Booking(1, "Kingswood School", 1, 0, "", 1, 1, "Trip", "2026-12-20 09:00:00", 10.0, 2.0, 12.0, 10.0, 12.0, "2026-12-20 17:00:00", "GBP", "\u00a3", "")
    private val payment = Payment(1, "Term fee", 20.0, "GBP", "\u00a3")
    private val order = OrderBooking(1, 1, 101, "day", "1,2,3", "Route 1", "Stop 1", "Sam", 5.0, "2026-12-20", "BA1 1AA", "GBP", "\u00a3")
    /**
     * Its isTracking flag also feeds the RouteInProgressActivity extra, so both school-run screens
     * see the same value.
     */
    private val driveSetting = DriveSetting(arrayListOf("car"), "BA1 1AA", true, "2026-12-01", "2027-06-30", arrayListOf("1", "2"), Car("Ford", "Focus", "AB12 CDE", "2020", "petrol", 4), true)
    /**
     * The same object goes into noteToSend and into the EXTRA_NOTE extra, so DetailsNoteActivity
     * finds the note by either route.
     */
    private val note = NoteModel(1, "Trip", "Museum", "2026-12-14 09:00:00", "09:00", "single", "Sign please", listOf("Yes", "No"),
        NoteAnswer("", mutableListOf(false, false)), false, "Year 7", "Mr Teacher", 1)

    /** Activity -> Intent as its caller builds it, grouped by the account that reaches it. */
    private val screens: List<Pair<String, List<() -> Intent>>> = listOf(
        "parent" to listOf(
            { to<AccessibilityActivity>() }, { to<CalendarActivity>() }, { to<EditProfileActivity>() },
            { events = arrayListOf(EventModel(5, "Open day", "School", "2026-12-20", "2026-12-20", "10:00", "https://media.example/events/5.png", 1,
                "Come along", listOf(Survey(0, "Yes", "No", null, null, null, 0, 0, null, 1, "Coming?", 1, "options")), false))
              // The lambda first replaces the global events list, then asks for event 5, the id of
              // the one event in that list. The assignment happens when the lambda runs, just
              // before the screen opens, not when screens is built.
              to<EventDetailActivity>("idEvent" to 5) },
            { to<FeedbackChannelActivity>("survey" to arrayListOf(Survey(0, "Yes", "No", null, null, null, 0, 0, null, 1, "Coming?", 1, "options"))) },
            { to<ManageBalanceActivity>() }, { to<MyBookingsActivity>() }, { to<NotificationsSettingsActivity>() },
            { to<PaymentDetailsActivity>("payment" to payment) }, { to<PaymentMethodsActivity>() },
            { to<AboutUsActivity>() },
            { val s = userLogged!!.schools[0]; to<PaymentActivity>("price" to s.payValue, "currency" to s.payCurrency,
                "currencySymbol" to s.payCurrencySymbol, "code" to "buyApp", "idBuy" to 0) },
            { to<AddCardActivity>() }, { to<FeedbackModuleActivity>() }, { to<HealthActivity>() }, { to<LateRouteActivity>() },
            { to<NewsActivity>() }, { to<ShowImageActivity>("image" to "https://media.example/news/1.png") },
            { to<NotesActivity>() }, { noteToSend = note; to<DetailsNoteActivity>("EXTRA_NOTE" to note) },
            { to<PerformanceActivity>() },
            { to<AnalyticsPerformanceActivity>("childs" to arrayListOf(PerformanceChild(101, "Sam", "Parent", arrayListOf(), arrayListOf(), arrayListOf()))) },
            { to<AttendanceActivity>() },
            { to<AnalyticsActivity>("childs" to arrayListOf(Child(101, "Sam", "Parent", "", listOf(), listOf(excuse)))) },
            { to<SendExcuseActivity>("IS_EXUCSE_IN_ADANCE" to true, "idStudent" to 101) },
            { to<MapActivity>() }, { to<AlertZoneActivity>("childs" to childsSbt) }, { to<ArrivingDropActivity>("childs" to childsSbt) },
            { to<AssignmentsActivity>() }, { to<BookingDetailsActivity>("booking" to booking) }, { to<BookingServiceActivity>() },
            { to<ChangeRouteActivity>("childs" to childsSbt) }, { to<GoCheckoutActivity>("orderRoutes" to arrayListOf(order)) },
            { to<NoSchoolBusAttendanceActivity>("childs" to childsSbt) },
            { to<SetAlertPointActivity>("idRoute" to 1, "idStudent" to 101, "radius" to 80, "latitude" to 51.3556, "longitude" to -2.3791,
                "stops" to arrayListOf(Stop("Stop 1", 1, 51.35, -2.37, "08:00", "1"))) },
        ),
        "teacher" to listOf(
            { to<PerformanceTeacherActivity>() }, { to<CreateAchievementActivity>("images" to arrayListOf(Image(1, "https://media.example/a/1.png"))) },
            { to<CreateExamActivity>("exam" to true, "object" to StudentExam(1, "Test", "2026-12-14", "Maths", marks), "students" to marks, "idClass" to 7) },
            { to<CreateNoteTeacherActivity>() },
            { to<OtherClassActivity>("classes" to arrayListOf(Classes(7, "Year 7")), "symbols" to symbols) },
            { to<SetupClassActivity>("CLASS" to lesson, "symbols" to symbols) }, { to<ValidateExcuseActivity>("EXCUSE" to excuse) },
        ),
        "corporate" to listOf({ to<BookingActivity>() }),
        "vtc" to listOf({ to<BookVehicleVtcActivity>() }),
        "schoolrun" to listOf(
            { to<MainSchoolRunActivity>() },
            { to<ChatSchoolRunActivity>("room" to Room("r1", "Year 7 run", 1, "", "#FF0000", 1, "", "", 0, arrayListOf()),
                "simpleData" to SimpleDataRun(arrayListOf(IdName(7, "Year 7")), arrayListOf(IdName(101, "Sam")), arrayListOf(IdName(1, "Stop 1")))) },
            { to<CommunicationsActivity>() }, { to<JourneyTrackerActivity>() }, { to<RequestsActivity>() },
            { to<RouteInProgressActivity>("passengers" to arrayListOf(Passenger(101, "Sam", "2027-06-30", "waiting", arrayListOf(Parent(1, "Paula")), Date(), false)),
                "isTracking" to driveSetting.isTracking, "firstStop" to true) },
            { to<TransportSettingsActivity>("driveSetting" to driveSetting) },
        ),
    )

    /**
     * All accounts run in one test, and check catches every error, so one failing screen does not
     * stop the others from being tried.
     */
    @Test
    fun everyActivityOfTheManifestOpens() {
        // Granted before any screen opens, so screens that check storage, location or camera find
        // these permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // Insertion-ordered, so the printout follows the order in which screens were opened; a
        // second result under the same key replaces the first.
        val shown = linkedMapOf<String, String>()
        // Opens, waits, classifies and records one entry; anything open or the checks throw is
        // caught and recorded, never passed on.
        fun check(account: String, label: String, open: () -> Activity) {
            // Starts as the label, so a failure before any activity exists is still recorded under
            // a readable name.
            var name = label
            val result = try {
                val activity = open()
                // com.obvaria.sbt_integration.ui.LoginActivity, for example, becomes
                // ui.LoginActivity, the same form as the labels, so a screen keeps one key whether
                // it opened or failed.
                name = activity.javaClass.name.removePrefix("com.obvaria.sbt_integration.")
                // Each of fifteen rounds advances the main looper clock by 100 ms and sleeps 40 ms
                // of real time: about 1.5 s of app time and 0.6 s of wall time, so replies that
                // need real time to arrive can be handled.
                repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(40) } // replies to the screen's first calls
                when {
                    // Checked before content, so a screen that set a layout and then finished
                    // still counts as failed.
                    activity.isFinishing -> "failed: finishes itself"
                    // android.R.id.content is the frame that setContentView fills; no child there
                    // means no layout was ever set.
                    activity.findViewById<ViewGroup>(android.R.id.content).childCount == 0 -> "failed: no content view"
                    else -> "opened"
                }
            } catch (e: Throwable) {
                // Prints a short trace: only the lines that name a cause or the app's package, at
                // most 12 of them.
                println("$label ($account): " + e.stackTraceToString().lines().filter { "Caused" in it || "obvaria" in it }.take(12).joinToString("\n"))
                // Follows the cause chain to its innermost throwable and reports that class with
                // the first line of its message. A RuntimeException wrapping
                // IllegalStateException("a\nb") gives "failed: IllegalStateException: a"; a null
                // message prints as null.
                generateSequence(e) { it.cause }.last().let { "failed: ${it.javaClass.simpleName}: ${it.message?.lineSequence()?.firstOrNull()}" }
            }
            // A key such as "ui.LoginActivity (none)".
            shown["$name ($account)"] = result
        }
        // Set inside the first check's lambda. If launch throws, reading login in the next lambda
        // throws UninitializedPropertyAccessException, which that check records as the tutorial's
        // failure.
        lateinit var login: Activity
        check("none", "ui.LoginActivity") { StartApp.launch().also { login = it } }
        check("none", "ui.TutorialActivity") { AppDriver.next(login) } // a first start shows the tutorial
        // Marked as seen only after the tutorial's own check has run.
        AppDriver.tutorialSeen()
        // Accounts go in the order of screens, and each signs in before any of its Intents is
        // built.
        for ((account, intents) in screens) {
            shadowOf(app).clearNextStartedActivities() // what the screens before started
            // The label is used only on failure; on success the key is the activity that home
            // returns.
            check(account, "sign-in") { AppDriver.home(account) }
            // intent() runs here, after sign-in, so the PaymentActivity lambda reads the signed-in
            // parent's first school and the globals a lambda sets are fresh. The label drops the
            // leading dot of shortClassName, so .ui.sbt.MapActivity becomes ui.sbt.MapActivity.
            for (intent in intents) intent().let { check(account, it.component!!.shortClassName.removePrefix(".")) { AppDriver.open(it) } }
        }
        // Printed whatever the outcome, so a passing run still shows each screen's state.
        println(shown.entries.joinToString("\n", "Screens:\n") { "${it.key}: ${it.value}" })
        // Comparing the joined failures with an empty expected text makes the assertion message
        // list every failed screen and its reason at once, instead of stopping at the first.
        assertEquals("", shown.filterValues { it != "opened" }.entries.joinToString("\n"))
    }
}
