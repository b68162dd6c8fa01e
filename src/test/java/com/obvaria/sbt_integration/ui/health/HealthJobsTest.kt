/*
 * Drives the health screen end to end under Robolectric: each test signs in through AppDriver as a
 * parent or a teacher, opens the module from the home screen, works its views and dialogs, and
 * then checks both what the screen shows and what AppDriver.server's store holds. The helpers at
 * the bottom do the plumbing. openHealth goes from home to HealthActivity and waits for the notes
 * adapter, bound builds any row straight from its adapter, and child and notes take deep copies of
 * store records under the store's lock. Store changes and screen updates are polled with
 * AppDriver.waitUntil rather than asserted at once, and settle advances the main looper so pending
 * dialog and spinner work runs.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Health's jobs (Home module 10 for the parent, 11 for the teacher) against the stand-in's
 * seed-health.json: the parent's children Peter (1711) and Polly (2001), the teacher's classes
 * Year 5 Oak (Peter) and Year 6 Elm (Nina, 1712).
 */
@RunWith(AppTestRunner::class)
class HealthJobsTest {
    /**
     * A getter, so each use asks AppDriver.server for its store again; every read below locks on
     * the returned object with synchronized before touching it.
     */
    private val store get() = AppDriver.server.store()

    /** The stand-in the checks read is the one the app signs in to. */
    @Before
    fun standIn() {
        AppDriver.server
    }

    @Test
    fun job1_aParentSeesEachChildsHealthAndSavesBirthdayAndEmergencyNumber() {
        val health = openHealth("parent", 10)
        val strip = health.findViewById<RecyclerView>(R.id.recyChild)
        // Every row is bound by hand through bound, so rows the RecyclerView has not laid out are
        // still read. The expected labels show that the strip puts the name parts on separate
        // lines.
        assertEquals(listOf("Peter\nParent", "Polly\nParent\nGreen"), (0 until strip.adapter!!.itemCount).map {
            bound(strip, it).findViewById<TextView>(R.id.lblName).text.toString()
        })
        // Before any tap, the first child (student 1711) is shown. The label shows day/month/year
        // while the store keeps ISO dates, as the later 2018-09-04 check shows.
        assertEquals("12/04/2016", text(health, R.id.lblBirthDay))
        assertEquals("+44 7700 900111", text(health, R.id.txtEmergency))
        assertEquals(listOf("Peanut allergy", "Appendix removed", "Glasses"), noteTitles(health))

        // The clicked view is one that bound made, so this depends on the adapter wiring its click
        // listener while binding. The click switches the details to student 2001.
        bound(strip, 1).performClick()
        assertEquals("Polly Parent Green", name(health))
        assertEquals("03/09/2018", text(health, R.id.lblBirthDay))
        assertEquals(listOf("Asthma", "Exam anxiety"), noteTitles(health))

        health.findViewById<View>(R.id.lblBirthDay).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so (2018, 8, 4) is 4 September 2018. The store keeps
        // it as 2018-09-04 and the label shows 04/09/2018.
        picker.updateDate(2018, 8, 4)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // There are two waits. First the store record for 2001 must get the new date, then the
        // activity's own childHealth entry at index 1 must match. The label is checked only after
        // both.
        AppDriver.waitUntil { child(2001)["dateOfBirth"].asString.takeIf { it == "2018-09-04" } }
        AppDriver.waitUntil { health.childHealth.getOrNull(1)?.dateOfBirth?.takeIf { it == "2018-09-04" } }
        assertEquals("04/09/2018", text(health, R.id.lblBirthDay))

        val emergency = health.findViewById<EditText>(R.id.txtEmergency)
        // The number is saved on loss of focus here, so the field is focused, edited and then
        // unfocused, in that order.
        emergency.requestFocus()
        emergency.setText("+44 7700 900999")
        emergency.clearFocus()
        AppDriver.waitUntil { child(2001)["emergencyNumber"].asString.takeIf { it == "+44 7700 900999" } }
        // Saving the number must not undo the earlier birthday change or switch the shown child.
        assertEquals("2018-09-04", child(2001)["dateOfBirth"].asString)
        assertEquals("Polly Parent Green", name(health))
    }

    @Test
    fun job2_aParentAddsEditsAndDeletesANote() {
        val health = openHealth("parent", 10)
        // The add-note dialog is opened through the toolbar item app_add_excuse. settle runs the
        // pending main-looper work before the dialog's views are used.
        shadowOf(health).clickMenuItem(R.id.app_add_excuse)
        var dialog = ShadowDialog.getLatestDialog()
        settle()
        // An empty form is refused with the all_fields toast, and the dialog stays open.
        dialog.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(health.getString(R.string.all_fields), AppDriver.lastToast())
        assertTrue(dialog.isShowing)

        // Spinner positions are zero-based and the stored ids are one higher. Type position 3 is
        // saved as idHealthNoteType 4, and severity position 2 as idHealthNoteSeverity 3.
        dialog.findViewById<Spinner>(R.id.spnType).setSelection(3)
        dialog.findViewById<Spinner>(R.id.spnSeverity).setSelection(2)
        settle()
        dialog.findViewById<EditText>(R.id.txtTitleCreateNote).setText("Bee sting")
        dialog.findViewById<EditText>(R.id.txtNoteBodyCreateNote).setText("Swells up, give antihistamine")
        dialog.findViewById<EditText>(R.id.txtPhone).setText("+44 7700 900444")
        dialog.findViewById<Button>(R.id.btnSave).performClick()
        // waitUntil hands back the block's value, so added is the new store record itself, found
        // by its title under student 1711.
        val added = AppDriver.waitUntil { notes(1711).firstOrNull { it["title"].asString == "Bee sting" } }
        assertEquals(4, added["idHealthNoteType"].asInt)
        assertEquals(3, added["idHealthNoteSeverity"].asInt)
        assertEquals("+44 7700 900444", added["phone"].asString)
        AppDriver.waitUntil { noteTitles(health).takeIf { "Bee sting" in it } }
        assertFalse(dialog.isShowing)
        assertEquals(health.getString(R.string.health_created), AppDriver.lastToast())

        val notes = health.findViewById<RecyclerView>(R.id.recyNotes)
        // The row is found by title because the test does not fix where the new note sits in the
        // list.
        bound(notes, noteTitles(health).indexOf("Bee sting")).performClick()
        dialog = ShadowDialog.getLatestDialog()
        settle()
        assertEquals("Swells up, give antihistamine", dialog.findViewById<EditText>(R.id.txtNoteBodyCreateNote).text.toString())
        // Reopening the note shows its saved values: type id 4 maps back to spinner position 3.
        assertEquals(3, dialog.findViewById<Spinner>(R.id.spnType).selectedItemPosition)
        dialog.findViewById<EditText>(R.id.txtTitleCreateNote).setText("Wasp and bee stings")
        // Severity position 0 is stored as id 1, which is checked below.
        dialog.findViewById<Spinner>(R.id.spnSeverity).setSelection(0)
        settle()
        dialog.findViewById<Button>(R.id.btnSave).performClick()
        val id = added["idHealthNote"].asInt
        // The edit is matched on the same idHealthNote as well as the new title, so a new record
        // with that title would not pass.
        val edited = AppDriver.waitUntil { notes(1711).firstOrNull { it["idHealthNote"].asInt == id && it["title"].asString == "Wasp and bee stings" } }
        assertEquals(1, edited["idHealthNoteSeverity"].asInt)
        assertEquals(4, edited["idHealthNoteType"].asInt)
        AppDriver.waitUntil { noteTitles(health).takeIf { "Wasp and bee stings" in it } }

        bound(notes, noteTitles(health).indexOf("Wasp and bee stings")).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnDelete).performClick()
        AppDriver.waitUntil { noteTitles(health).takeIf { "Wasp and bee stings" !in it } }
        // The record is gone from the store, and the list is back to the three seeded notes.
        assertNull(notes(1711).firstOrNull { it["idHealthNote"].asInt == id })
        assertEquals(health.getString(R.string.note_deleted), AppDriver.lastToast())
        assertEquals(listOf("Peanut allergy", "Appendix removed", "Glasses"), noteTitles(health))
    }

    @Test
    fun job3_aParentGivesConsentWithASignatureAndRemovesIt() {
        val health = openHealth("parent", 10)
        // Row 1 of the child strip is student 2001, whose record the consent checks read.
        bound(health.findViewById(R.id.recyChild), 1).performClick()
        val button = health.findViewById<Button>(R.id.btnGiveConsent)
        assertEquals(health.getString(R.string.give_consent), button.text.toString())

        // The same button opens a signature dialog. settle runs pending looper work before
        // AppDriver.draw puts strokes on the pad.
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        settle()
        val pad = dialog.findViewById<SignaturePad>(R.id.signaturePad)
        AppDriver.draw(pad)
        assertFalse(pad.isEmpty)
        dialog.findViewById<View>(R.id.btnSend).performClick()
        // Sending sets healthConsent in the store, and then the same button is relabelled
        // remove_consent. A single button serves both actions.
        AppDriver.waitUntil { child(2001).takeIf { it["healthConsent"].asBoolean } }
        AppDriver.waitUntil { button.text.toString().takeIf { it == health.getString(R.string.remove_consent) } }
        assertFalse(dialog.isShowing)

        // A second tap removes consent with no dialog step in between, and the label returns to
        // give_consent.
        button.performClick()
        AppDriver.waitUntil { child(2001).takeIf { !it["healthConsent"].asBoolean } }
        AppDriver.waitUntil { button.text.toString().takeIf { it == health.getString(R.string.give_consent) } }
        assertEquals("Polly Parent Green", name(health))
    }

    @Test
    fun job4_aTeacherPicksAClassAndAChildAndSeesTheChildsHealth() {
        val health = openHealth("teacher", 11)
        val classes = health.findViewById<Spinner>(R.id.spnClassChoose)
        // For a teacher the class picker is shown and the consent button is gone.
        assertEquals(View.VISIBLE, classes.visibility)
        assertEquals(View.GONE, health.findViewById<View>(R.id.btnGiveConsent).visibility)
        // The expected classes come from the store, filtered on idTeacher 3 and kept in store
        // order. The spinner must list exactly those names, in that order.
        val mine = synchronized(store) { store.list("classes").map { it.asJsonObject }.filter { it["idTeacher"].asInt == 3 }.map { it["className"].asString } }
        assertEquals(mine, (0 until classes.adapter.count).map { classes.adapter.getItem(it) })
        assertTrue("Year 5 Oak" in mine && "Year 6 Elm" in mine)
        val children = health.findViewById<Spinner>(R.id.spnChildChoose)
        // The child spinner gets its adapter after the classes load, and a name appears in the
        // details once a child is shown.
        AppDriver.waitUntil { children.adapter }
        AppDriver.waitUntil { name(health).takeIf { it.isNotEmpty() } }

        // Picking that class reloads the child spinner until it holds exactly one entry. Selecting
        // position 0 then shows that child's details.
        classes.setSelection(mine.indexOf("Year 6 Elm"))
        AppDriver.waitUntil { children.adapter?.takeIf { it.count == 1 && it.getItem(0) == "Nina Newparent" } }
        children.setSelection(0)
        AppDriver.waitUntil { name(health).takeIf { it.startsWith("Nina Newparent") } }
        assertEquals("20/01/2015", text(health, R.id.lblBirthDay))
        assertEquals("+44 7700 900333", text(health, R.id.txtEmergency))
        // Titles are compared twice: once with the store's notes for student 1712 in store order,
        // and once with the literal seeded list.
        assertEquals(notes(1712).map { it["title"].asString }, noteTitles(health))
        assertEquals(listOf("Lactose intolerance", "Epilepsy"), noteTitles(health))

        // Notes are read-only for a teacher: a tap opens no dialog.
        val before = ShadowDialog.getLatestDialog()
        bound(health.findViewById(R.id.recyNotes), 0).performClick()
        assertEquals(before, ShadowDialog.getLatestDialog())

        // Leaving the emergency number sends the shown child's; the stand-in keeps it for the parent.
        val emergency = health.findViewById<EditText>(R.id.txtEmergency)
        emergency.requestFocus()
        emergency.clearFocus()
        // settle gives any work triggered by losing focus time to run. The field was not edited,
        // so the stored number must still be the shown one.
        settle()
        assertEquals("+44 7700 900333", child(1712)["emergencyNumber"].asString)
        assertEquals("Nina Newparent", name(health))
    }

    // ---- helpers ----

    private fun openHealth(username: String, module: Int): HealthActivity {
        // onModuleClick is called directly with the logged-in user's module whose moduleId
        // matches. first throws if the user has no such module.
        val home = AppDriver.home(username) as HomeActivity
        home.onModuleClick(home.window.decorView, 0, userLogged!!.modules.first { it.moduleId == module })
        val health = AppDriver.next(home) as HealthActivity
        // The screen counts as ready once the notes list has an adapter. settle then drains
        // pending main-looper work before the test acts.
        AppDriver.waitUntil { health.findViewById<RecyclerView>(R.id.recyNotes).adapter }
        settle()
        return health
    }

    /** A row of the list as its adapter makes and binds it. */
    private fun bound(recycler: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound on every call instead of reading an on-screen one.
        // Any position can therefore be read even if it was never laid out, but the returned view
        // is not attached to the list.
        val holder = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    private fun noteTitles(health: HealthActivity): List<String> {
        val notes = health.findViewById<RecyclerView>(R.id.recyNotes)
        // Reads the titles of all notes in adapter order, one bound row at a time.
        return (0 until notes.adapter!!.itemCount).map { bound(notes, it).findViewById<TextView>(R.id.lblTitle).text.toString() }
    }

    /** The child's name above the details (the strip's rows have a lblName too). */
    private fun name(health: HealthActivity): String {
        // Only the direct children of recyChild's parent are searched. The details name must
        // therefore stay a sibling of the strip, and the first TextView there with id lblName is
        // used.
        val column = health.findViewById<View>(R.id.recyChild).parent as ViewGroup
        return (0 until column.childCount).map { column.getChildAt(it) }.filterIsInstance<TextView>()
            .first { it.id == R.id.lblName }.text.toString().trim()
    }

    private fun text(health: HealthActivity, id: Int) = health.findViewById<TextView>(id).text.toString().trim()

    /**
     * find looks up the healthChildren record by idStudent. deepCopy gives the check its own
     * snapshot to read after the lock is released.
     */
    private fun child(idStudent: Int): JsonObject = synchronized(store) { store.find("healthChildren", "idStudent", idStudent).deepCopy() }

    private fun notes(idStudent: Int): List<JsonObject> = synchronized(store) {
        // Each record is copied before filtering on idStudent, and store order is kept, which the
        // title comparisons rely on.
        store.list("healthNotes").map { it.asJsonObject.deepCopy() }.filter { it["idStudent"].asInt == idStudent }
    }



    /**
     * Advances the main looper by 300 ms, running any work posted within that window.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}
