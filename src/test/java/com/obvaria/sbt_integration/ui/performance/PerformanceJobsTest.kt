package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Performance's jobs (Home module 5 for the parent, 9 for the teacher) against the stand-in's
 * seed-performance.json: the parent's children Peter (1711, Year 5 Oak) and Polly (2001), the
 * teacher's classes Year 5 Oak (Peter) and Year 6 Elm (Nina, 1712). Jobs run in name order
 * (later ones change what earlier ones read).
 */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PerformanceJobsTest {
    /**
     * A getter: AppDriver.server.store() is called on every access.
     */
    private val store get() = AppDriver.server.store()

    @Before
    fun standIn() {
        // Reads AppDriver.server before each job, so anything its getter sets up happens before
        // the test body.
        AppDriver.server
    }

    @Test
    fun job1_aParentSeesExamsHomeworkAndAchievementsAndSwitchesChild() {
        val perf = openModule("parent", 5) as PerformanceActivity
        val list = perf.findViewById<RecyclerView>(R.id.recyExamHome)
        // Each row is read as its title and mark joined by a space, e.g. "Fractions test B".
        assertEquals(listOf("Fractions test B", "Plants quiz A", "Times tables A"), rows(list) { "${text(it, R.id.lblTitle)} ${text(it, R.id.lblMark)}" })
        assertEquals("10 Dec", text(row(list, 0), R.id.lblDate))

        // rl2 switches the same list to homework.
        perf.findViewById<View>(R.id.rl2).performClick()
        assertEquals(listOf("Fractions worksheet", "Grow a bean"), rows(list) { text(it, R.id.lblTitle) })
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.imgSign).visibility)

        val achievements = perf.findViewById<RecyclerView>(R.id.recyAchievement)
        assertEquals(2, achievements.adapter!!.itemCount)
        row(achievements, 1).performClick()
        // Tapping an achievement shows a dialog, which is read from its decor view.
        assertEquals("Maths whizz", text(ShadowDialog.getLatestDialog().window!!.decorView, R.id.lblTitle))

        // rlSon opens the child chooser; settle lets the dialog and its list appear.
        perf.findViewById<View>(R.id.rlSon).performClick()
        settle()
        val children = perf.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance)
        assertEquals(listOf("Peter Parent", "Polly Parent"), rows(children) { text(it, R.id.lblNameChildSat) })
        row(children, 1).performClick()
        settle()
        // Choosing Polly changes selectChild and reloads the list, which stays on homework.
        assertEquals(2001, perf.selectChild!!.idStudent)
        assertEquals(listOf("Draw a tree"), rows(list) { text(it, R.id.lblTitle) })
        perf.findViewById<View>(R.id.rl1).performClick()
        assertEquals(listOf("Colour wheel C"), rows(list) { "${text(it, R.id.lblTitle)} ${text(it, R.id.lblMark)}" })
        // The same achievements list now holds Polly's single achievement.
        assertEquals(1, achievements.adapter!!.itemCount)
    }

    @Test
    fun job2_aParentSignsAHomework() {
        val perf = openModule("parent", 5) as PerformanceActivity
        perf.findViewById<View>(R.id.rl2).performClick()
        val list = perf.findViewById<RecyclerView>(R.id.recyExamHome)
        assertEquals("Fractions worksheet", text(row(list, 0), R.id.lblTitle))
        // Before signing, the first homework row shows no sign icon.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.imgSign).visibility)

        row(list, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        settle()
        assertEquals("Mark: B", text(dialog.window!!.decorView, R.id.lblMark))
        // A blank pad is refused before any request.
        dialog.findViewById<View>(R.id.btnSend).performClick()
        assertEquals(perf.getString(R.string.must_sign_homework), AppDriver.lastToast())
        settle()
        // Proves that no sign was stored for student 1711 on homework 1951.
        assertNull(sign(1951, 1711))

        // Draws on the signature pad so it is no longer blank.
        AppDriver.draw(dialog.findViewById(R.id.signaturePad))
        dialog.findViewById<View>(R.id.btnSend).performClick()
        // Waits until the store holds the sign, which must carry a positive byte count.
        val sign = AppDriver.waitUntil { sign(1951, 1711) }
        assertTrue(sign["bytes"].asInt > 0)
        AppDriver.waitUntil { AppDriver.lastToast()?.takeIf { it == perf.getString(R.string.homework_signed) } }
        // After the homework_signed toast the dialog is closed, and the row is re-bound with its
        // sign icon shown.
        assertFalse(dialog.isShowing)
        AppDriver.waitUntil { row(list, 0).takeIf { it.findViewById<View>(R.id.imgSign).visibility == View.VISIBLE } }
        assertEquals("Fractions worksheet", text(row(list, 0), R.id.lblTitle))

        // Signed homework opens no second signature.
        row(list, 0).performClick()
        // If the latest dialog is still the earlier one, the tap opened no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun job3_aParentSeesAChildsChartsPerSubject() {
        val perf = openModule("parent", 5) as PerformanceActivity
        perf.findViewById<View>(R.id.imgAnalytics).performClick()
        val analytics = AppDriver.next(perf) as AnalyticsPerformanceActivity
        val subjects = analytics.findViewById<Spinner>(R.id.spnClassChoose)
        AppDriver.waitUntil { subjects.adapter }
        assertEquals(listOf("Maths", "Science"), items(subjects))
        val exams = analytics.findViewById<BarChart>(R.id.chart)
        val homework = analytics.findViewById<BarChart>(R.id.chartBar)
        val grades = analytics.findViewById<BarChart>(R.id.chartLine)
        // Waits until the exam chart has data.
        AppDriver.waitUntil { exams.data }
        // Maths: Peter got an A and a B; one homework, marked B.
        assertEquals(listOf(1f, 1f, 0f, 0f, 0f), heights(exams))
        assertEquals("A", exams.xAxis.valueFormatter.getFormattedValue(0f, exams.xAxis))
        // job2 may or may not have stored Peter's sign, so the expected label is computed from the
        // store; after job2 it reads "(1 of 1)".
        val signed = if (sign(1951, 1711) != null) 1 else 0
        assertEquals(listOf("Signed homework ($signed of 1)", "Graded homework (1 of 1)"), homework.data.dataSets.map { it.label })
        // The grades chart has one bar for Maths, height 4.
        assertEquals(listOf(4f), heights(grades))

        subjects.setSelection(1)
        // Selecting Science reloads the charts: one exam bar at index 0, a signed homework, and a
        // grade bar of 5.
        AppDriver.waitUntil { heights(exams).takeIf { it == listOf(1f, 0f, 0f, 0f, 0f) } }
        assertEquals("Signed homework (1 of 1)", homework.data.dataSets[0].label)
        assertEquals(listOf(5f), heights(grades))

        val child = analytics.findViewById<Spinner>(R.id.spnChildChoose)
        assertEquals(listOf("Peter", "Polly"), items(child))
        child.setSelection(1)
        // Switching to Polly reloads the subjects to Art only, and then her exam bar at index 2.
        AppDriver.waitUntil { items(subjects).takeIf { it == listOf("Art") } }
        AppDriver.waitUntil { heights(exams).takeIf { it == listOf(0f, 0f, 1f, 0f, 0f) } }
        assertEquals("Graded homework (0 of 1)", homework.data.dataSets[1].label)
    }

    @Test
    fun job4_aTeacherPicksAClassAndSeesExamsHomeworkAndStudents() {
        val perf = openModule("teacher", 9) as PerformanceTeacherActivity
        val classes = perf.findViewById<Spinner>(R.id.spnClassChoose)
        // The spinner must list exactly the store's classes with idTeacher 3, in store order.
        val mine = synchronized(store) { store.list("classes").map { it.asJsonObject }.filter { it["idTeacher"].asInt == 3 }.map { it["className"].asString } }
        assertEquals(mine, items(classes))
        val list = perf.findViewById<RecyclerView>(R.id.recyExamHome)
        assertEquals(listOf("Fractions test", "Plants quiz", "Times tables"), rows(list) { text(it, R.id.lblTitle) })
        perf.findViewById<View>(R.id.rl2).performClick()
        assertEquals(listOf("Fractions worksheet", "Grow a bean"), rows(list) { text(it, R.id.lblTitle) })
        perf.findViewById<View>(R.id.rl3).performClick()
        // On the students tab (rl3) the title holds the student's name and the mark field holds
        // the achievement count.
        assertEquals(listOf("Peter Parent: 2 achievements"), rows(list) { "${text(it, R.id.lblTitle)}: ${text(it, R.id.lblMark)}" })

        classes.setSelection(mine.indexOf("Year 6 Elm"))
        // Waits until the class change has reloaded the students to Nina alone.
        AppDriver.waitUntil { perf.performanceTeacher.students.takeIf { s -> s.map { it.name } == listOf("Nina") } }
        settle()
        assertEquals(listOf("Nina Newparent: 1 achievements"), rows(list) { "${text(it, R.id.lblTitle)}: ${text(it, R.id.lblMark)}" })
        perf.findViewById<View>(R.id.rl1).performClick()
        assertEquals(listOf("Spelling test"), rows(list) { text(it, R.id.lblTitle) })
    }

    @Test
    fun job5_aTeacherCreatesAnExamAndAHomeworkWithMarksAndEditsOne() {
        val perf = openModule("teacher", 9) as PerformanceTeacherActivity
        val list = perf.findViewById<RecyclerView>(R.id.recyExamHome)

        // A new exam in Science with Peter's A; an empty title is refused first.
        shadowOf(perf).clickMenuItem(R.id.app_add_exam)
        // The same variable holds each of the three create screens in turn.
        var create = AppDriver.next(perf) as CreateExamActivity
        val subject = create.findViewById<Spinner>(R.id.spnClassChoose)
        AppDriver.waitUntil { subject.adapter }
        assertEquals(listOf("Maths", "Science"), items(subject))
        // With the title empty, sending is refused with the title_empty toast.
        create.findViewById<View>(R.id.btnSend).performClick()
        assertEquals(create.getString(R.string.title_empty), AppDriver.lastToast())
        subject.setSelection(1)
        // Picking Science sets idSubject to 1802.
        AppDriver.waitUntil { create.idSubject.takeIf { it == 1802 } }
        markRow(create, 0, "A")
        AppDriver.waitUntil { create.students[0].mark.takeIf { it == "A" } }
        create.findViewById<EditText>(R.id.txtTitle).setText("Decimals test")
        create.findViewById<View>(R.id.btnSend).performClick()
        AppDriver.waitUntil { create.isFinishing.takeIf { it } }
        val exam = item("perfExams") { it["title"].asString == "Decimals test" }
        assertEquals(1802, exam["idSubject"].asInt)
        // The marks are stored as a JSON array holding only Peter's entry.
        assertEquals("[{\"idStudent\":1711,\"mark\":\"A\"}]", exam["marks"].toString())
        // Hands the result back so the list reloads with the new exam.
        backTo(perf, create)
        AppDriver.waitUntil { rows(list) { text(it, R.id.lblTitle) }.takeIf { "Decimals test" in it } }

        // A new homework in Maths with no mark.
        perf.findViewById<View>(R.id.rl2).performClick()
        shadowOf(perf).clickMenuItem(R.id.app_add_homework)
        create = AppDriver.next(perf) as CreateExamActivity
        AppDriver.waitUntil { create.findViewById<RecyclerView>(R.id.recyStudents).adapter }
        // The homework form starts on subject 1801 without a spinner pick.
        AppDriver.waitUntil { create.idSubject.takeIf { it == 1801 } }
        create.findViewById<EditText>(R.id.txtTitle).setText("Spellings")
        create.findViewById<EditText>(R.id.txtDetails).setText("Learn the ten words")
        create.findViewById<View>(R.id.btnSend).performClick()
        AppDriver.waitUntil { create.isFinishing.takeIf { it } }
        val homework = item("perfHomework") { it["title"].asString == "Spellings" }
        assertEquals(1801, homework["idSubject"].asInt)
        assertEquals("Learn the ten words", homework["description"].asString)
        // The homework is stored with an empty marks array.
        assertEquals(0, homework["marks"].asJsonArray.size())
        backTo(perf, create)
        AppDriver.waitUntil { rows(list) { text(it, R.id.lblTitle) }.takeIf { "Spellings" in it } }

        // Editing the Maths exam "Fractions test": new title, Peter's B becomes C, same subject.
        perf.findViewById<View>(R.id.rl1).performClick()
        // Rows were added by earlier steps, so the exam is found by its title rather than a fixed
        // position.
        val at = rows(list) { text(it, R.id.lblTitle) }.indexOf("Fractions test")
        row(list, at).performClick()
        create = AppDriver.next(perf) as CreateExamActivity
        assertEquals("Fractions test", create.findViewById<EditText>(R.id.txtTitle).text.toString())
        // In edit mode the subject spinner holds only the exam's own subject.
        assertEquals(listOf("Maths"), items(create.findViewById(R.id.spnClassChoose)))
        AppDriver.waitUntil { create.findViewById<RecyclerView>(R.id.recyStudents).adapter }
        settle()
        // When editing, marks are read from studentsWithMarks; Peter starts with B.
        assertEquals("B", create.studentsWithMarks[0].mark)
        markRow(create, 0, "C")
        AppDriver.waitUntil { create.studentsWithMarks[0].mark.takeIf { it == "C" } }
        create.findViewById<EditText>(R.id.txtTitle).setText("Fractions test (retake)")
        create.findViewById<View>(R.id.btnSend).performClick()
        AppDriver.waitUntil { create.isFinishing.takeIf { it } }
        // Exam 1901 keeps its id and subject 1801, and gets the new title and Peter's C.
        val edited = item("perfExams") { it["idExam"].asInt == 1901 }
        assertEquals("Fractions test (retake)", edited["title"].asString)
        assertEquals(1801, edited["idSubject"].asInt)
        assertEquals("[{\"idStudent\":1711,\"mark\":\"C\"}]", edited["marks"].toString())
    }

    @Test
    fun job6_aTeacherAssignsAndRemovesAnAchievementAndCreatesOne() {
        val perf = openModule("teacher", 9) as PerformanceTeacherActivity
        perf.findViewById<View>(R.id.rl3).performClick()
        row(perf.findViewById(R.id.recyExamHome), 0).performClick()
        val student = ShadowDialog.getLatestDialog()
        settle()
        val own = student.findViewById<RecyclerView>(R.id.recyAch)
        // The first student's own achievements before any change.
        assertEquals(listOf("Star reader", "Maths whizz"), rows(own) { text(it, R.id.lblTitle) })

        // Assign "Team player" from the school's list.
        student.findViewById<View>(R.id.lblAssign).performClick()
        val all = ShadowDialog.getLatestDialog()
        settle()
        val school = all.findViewById<RecyclerView>(R.id.recyAch)
        assertEquals(listOf("Star reader", "Maths whizz", "Team player"), rows(school) { text(it, R.id.lblTitle) })
        row(school, 2).performClick()
        // Tapping "Team player" in the school list links achievement 3 to Peter; links are sorted,
        // so the order of insertion does not matter.
        AppDriver.waitUntil { links(1711).takeIf { it == listOf(1, 2, 3) } }
        AppDriver.waitUntil { rows(own) { text(it, R.id.lblTitle) }.takeIf { it == listOf("Star reader", "Maths whizz", "Team player") } }
        // Assigning closes the school list dialog.
        assertFalse(all.isShowing)

        // Remove "Star reader".
        row(own, 0).findViewById<View>(R.id.imgRemove).performClick()
        // Removing the first row deletes Peter's link to achievement 1.
        AppDriver.waitUntil { links(1711).takeIf { it == listOf(2, 3) } }
        AppDriver.waitUntil { rows(own) { text(it, R.id.lblTitle) }.takeIf { it == listOf("Maths whizz", "Team player") } }

        // A new achievement with the book icon; no icon is refused first.
        shadowOf(perf).clickMenuItem(R.id.app_add_achievement)
        val create = AppDriver.next(perf) as CreateAchievementActivity
        create.findViewById<View>(R.id.btnSave).performClick()
        // Saving without an icon is refused with must_select_image.
        assertEquals(create.getString(R.string.must_select_image), AppDriver.lastToast())
        create.findViewById<View>(R.id.imgPhoto).performClick()
        val icons = ShadowDialog.getLatestDialog()
        settle()
        val grid = icons.findViewById<RecyclerView>(R.id.recyAch)
        assertEquals(4, grid.adapter!!.itemCount)
        // Picking the icon at position 3 closes the picker and sets idImage to 4.
        row(grid, 3).performClick()
        assertFalse(icons.isShowing)
        assertEquals(4, create.idImage)
        create.findViewById<EditText>(R.id.txtTitle).setText("Kind heart")
        create.findViewById<EditText>(R.id.txtDetails).setText("Looked after a new classmate")
        create.findViewById<View>(R.id.btnSave).performClick()
        AppDriver.waitUntil { create.isFinishing.takeIf { it } }
        val made = item("perfAchievements") { it["title"].asString == "Kind heart" }
        assertEquals(4, made["idImage"].asInt)
        // The new achievement is stored under school 37 with the chosen idImage.
        assertEquals(37, made["idSchool"].asInt)
        backTo(perf, create)
        // After the result is handed back, the teacher's achievements reload and include the new
        // one with its image resolved to a URL.
        AppDriver.waitUntil { perf.performanceTeacher.achievements.find { it.title == "Kind heart" } }
        assertEquals("https://media.example/achievements/book.png", perf.performanceTeacher.achievements.first { it.title == "Kind heart" }.image)
    }

    // ---- helpers ----

    private fun openModule(username: String, module: Int): Activity {
        val home = AppDriver.home(username) as HomeActivity
        // Calls the module click handler directly, with position 0 and the user's module whose
        // moduleId matches; first throws if the user lacks that module.
        home.onModuleClick(home.window.decorView, 0, userLogged!!.modules.first { it.moduleId == module })
        val screen = AppDriver.next(home)
        // Waits for the exam/homework list's adapter, then settles the looper, before returning
        // the screen.
        AppDriver.waitUntil { screen.findViewById<RecyclerView>(R.id.recyExamHome).adapter }
        settle()
        return screen
    }

    /** Hands a finished create screen's result to the screen that started it. */
    private fun backTo(perf: Activity, create: Activity) {
        // receiveResult matches the request by intent, so create.intent (the intent perf started)
        // carries the create screen's result code and data back to perf.
        shadowOf(perf).receiveResult(create.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
    }

    /** Picks a mark in a student's row of the create screen. */
    private fun markRow(create: CreateExamActivity, position: Int, mark: String) {
        // Selects the spinner item whose text equals mark, then settles so the selection listener
        // runs.
        val spinner = row(create.findViewById(R.id.recyStudents), position).findViewById<Spinner>(R.id.spnMarkChoose)
        spinner.setSelection(items(spinner).indexOf(mark))
        settle()
    }

    /** The laid-out row of a list (its click listeners read the holder's position). */
    private fun row(recycler: RecyclerView, position: Int): View {
        // Waits until the adapter has an item at position.
        AppDriver.waitFor { recycler.adapter?.takeIf { it.itemCount > position } }
        settle()
        // With no bound holder, a layout pass of 1080 by 4000 pixels is forced so holders get
        // created for the rows that fit.
        if (recycler.findViewHolderForAdapterPosition(position) == null) {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 4000)
        }
        // Throws if the holder is still missing after the forced layout.
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun <T> rows(recycler: RecyclerView, read: (View) -> T): List<T> {
        settle()
        // Reads every adapter position through row, so each item is bound before read takes its
        // values.
        return (0 until recycler.adapter!!.itemCount).map { read(row(recycler, it)) }
    }

    /**
     * Returns the spinner adapter's items as they are, without converting them to text.
     */
    private fun items(spinner: Spinner): List<Any> = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    /**
     * Returns the y values of the first dataset's entries, or an empty list when the chart has no
     * data yet.
     */
    private fun heights(chart: BarChart): List<Float> = chart.data?.dataSets?.get(0)?.let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } } ?: emptyList()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun item(list: String, match: (JsonObject) -> Boolean): JsonObject = synchronized(store) {
        // first throws if nothing matches. deepCopy keeps later store changes out of the object
        // being asserted.
        store.list(list).map { it.asJsonObject }.first(match).deepCopy()
    }

    private fun sign(idHomework: Int, idStudent: Int): JsonObject? = synchronized(store) {
        // Returns a copy of the sign that student made on that homework, or null if there is none.
        store.find("perfHomework", "idHomework", idHomework)["signs"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["idStudent"].asInt == idStudent }?.deepCopy()
    }

    private fun links(idStudent: Int): List<Int> = synchronized(store) {
        // Returns the ids of a student's achievement links, sorted so comparisons do not depend on
        // store order.
        store.list("perfStudentAchievements").map { it.asJsonObject }.filter { it["idStudent"].asInt == idStudent }.map { it["idAchievement"].asInt }.sorted()
    }



    /**
     * Advances the main looper by 300 ms of clock time, running posted tasks and delayed tasks
     * that fall due within it.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}
