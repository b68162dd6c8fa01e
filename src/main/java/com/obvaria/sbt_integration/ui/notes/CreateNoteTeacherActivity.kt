/*
 * Shows a form where a teacher writes a note and sends it to the server, optionally pre-filled
 * from a NoteModel passed in the intent. onCreate copies any passed note into the fields, requests
 * the class list, wires the listeners and shows the option list. When the class request succeeds,
 * setupSpinners fills both spinners and reapplies the passed note's class and type. The send
 * button checks the inputs, reformats the date, turns the options into indexed form fields and
 * posts them. noteOptions is the one list that the option adapter, addOption and the type listener
 * all work on.
 */
package com.obvaria.sbt_integration.ui.notes

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.adapter.AddOptionsNoteAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.askForHour
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_create_note_teacher.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateNoteTeacherActivity : AppCompatActivity(), AddOptionsNoteAdapter.RemoveOptionClickListener {
    /**
     * Display labels for the type spinner, filled in onCreate in the same order as noteTypes, so a
     * spinner position indexes both arrays.
     */
    lateinit var types: Array<String>
    /**
     * Class names built from subjectClasses in the same order, so a class spinner position also
     * indexes subjectClasses.
     */
    var classes = ArrayList<String>()
    var subjectClasses = ArrayList<SubjectTeacher>()
    val noteTypes = arrayOf(
        NoteType.INFO.type, NoteType.MULTIPLE.type, NoteType.MULTIPLE_REASON.type,
        NoteType.SINGLE.type, NoteType.SINGLE_REASON.type
    )
    var noteOptions = ArrayList<String>()
    /**
     * Built on noteOptions, which is only added to or cleared and never reassigned, so this
     * adapter and the code below work on the same list object.
     */
    val adapter = AddOptionsNoteAdapter(noteOptions)
    private lateinit var note: NoteModel
    private val EXTRA_NOTE = "EXTRA_NOTE"
    /**
     * Date format used in the value sent to the server; simpleNormal below is the day/month/year
     * format read from the date picker text.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_note_teacher)

        types = arrayOf(
            getString(R.string.info), getString(R.string.multi), getString(R.string.multi_text),
            getString(R.string.single), getString(R.string.single_text)
        )

        // A note in the intent puts the form in pre-filled mode; without one, note stays
        // uninitialized and the isInitialized checks in setupSpinners skip the selection step.
        if (intent.getSerializableExtra(EXTRA_NOTE) != null) {
            note = intent.getSerializableExtra(EXTRA_NOTE) as NoteModel

            loadNoteData()
        }

        loadClasses()
        clicks()
        loadRecyclerViewNoteOptions()

        if (userLogged?.permission == UserTypes.CORPORATE.type) {
            spnClassCreateNote.visibility = View.GONE
            lblClassCreateNote.visibility = View.GONE
        }
    }

    private fun loadNoteData() {
        txtTitleCreateNote.setText(note.title)
        txtSubtitleCreateNote.setText(note.subtitle)
        txtNoteBodyCreateNote.setText(note.content)
        DatePickerCreateNote.text = note.date
        HourPickerCreateNote.text = note.hour

        // The class list is still empty at this point because loadClasses runs afterwards, so this
        // loop matches nothing; setupSpinners selects the class once the list arrives.
        for (clss in classes) {
            if (clss == note.className) {
                spnClassCreateNote.setSelection(classes.indexOf(clss))
            }
        }

        for (tp in noteTypes) {
            if (tp == note.type) {
                spnTypeCreateNote.setSelection(noteTypes.indexOf(tp))
            }
        }
    }

    /**
     * The spinners are filled only from a successful response; on failure only a toast is shown,
     * and a non-successful response shows nothing.
     */
    private fun loadClasses() {
        val api = buildApiClient(this)!!

        api.getClasses().enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onResponse(
                call: Call<List<SubjectTeacher>>,
                response: Response<List<SubjectTeacher>>
            ) {
                if (response.isSuccessful) {
                    subjectClasses = ArrayList(response.body()!!)
                    setupSpinners()
                }
            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {
                StyleableToast.Builder(this@CreateNoteTeacherActivity)
                    .text(t.localizedMessage ?: t.toString())
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    private fun clicks() {
        btnCloseCreateNote.setOnClickListener {
            finish()
        }

        btnDiscardCreateNote.setOnClickListener {
            finish()
        }

        btnSendCreateNote.setOnClickListener {
            if (txtTitleCreateNote.text.isNotEmpty()) {
                if (txtNoteBodyCreateNote.text.isNotEmpty()) {
                    // Date and hour must be either both set or both left optional
                    if (!(DatePickerCreateNote.text.toString() == getString(R.string.optional) &&
                                HourPickerCreateNote.text.toString() == getString(R.string.optional)) &&
                        !(DatePickerCreateNote.text.toString() != getString(R.string.optional) &&
                                HourPickerCreateNote.text.toString() != getString(R.string.optional))
                    ) {
                        StyleableToast.Builder(this)
                            .text(getString(R.string.must_select_date))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                        return@setOnClickListener
                    }

                    // The position is -1 when the type spinner has no item selected, for example
                    // before setupSpinners has given it an adapter, and sending is then silently
                    // skipped.
                    if (spnTypeCreateNote.selectedItemPosition < 0) {
                        return@setOnClickListener
                    }
                    // The condition is true only when the type is not "info" and no options were
                    // added. For example, a single-choice note with zero options shows the toast,
                    // while an info note with zero options passes.
                    if ((noteTypes[spnTypeCreateNote.selectedItemPosition] == "info" || noteOptions.isEmpty()) &&
                        !(noteTypes[spnTypeCreateNote.selectedItemPosition] == "info")
                    ) {
                        StyleableToast.Builder(this)
                            .text(getString(R.string.add_option))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                        return@setOnClickListener
                    }

                    var zdate = ""
                    // A date left as the optional placeholder sends an empty string. Otherwise the
                    // day/month/year text is rewritten as year-month-day, and a space and the hour
                    // text are appended. The earlier check guarantees the hour is also set in that
                    // case.
                    if (DatePickerCreateNote.text.toString() != getString(R.string.optional)) {
                        zdate =  simpleDB.format(simpleNormal.parse(DatePickerCreateNote.text.toString())) + " " + HourPickerCreateNote.text.toString()
                    }

                    // A LinkedHashMap keeps the insertion order, so the fields go out in index
                    // order. For example, options "Yes" and "No" become options[0]=Yes and
                    // options[1]=No.
                    val noteOption =
                        LinkedHashMap<String, String>()
                    for ((i, option) in noteOptions.withIndex()) {
                        // Each option is keyed by its own position, so equal options stay
                        // separate entries.
                        noteOption["options[" + i + "]"] = option
                    }

                    // Stays 0 when no classes were loaded, for example after a failed class
                    // request.
                    var idClass = 0

                    if (subjectClasses.isNotEmpty()) {
                        // This works because setupSpinners builds the class spinner's items from
                        // subjectClasses in the same order.
                        idClass = subjectClasses[spnClassCreateNote.selectedItemPosition].idClass
                    }

                    val api = buildApiClient(this)!!

                    api.postCreateNote(
                        idClass,
                        txtTitleCreateNote.text.toString(),
                        txtSubtitleCreateNote.text.toString(),
                        txtNoteBodyCreateNote.text.toString(),
                        zdate,
                        noteTypes[spnTypeCreateNote.selectedItemPosition],
                        noteOption, if (switchSign.isChecked) 1 else 0
                    ).enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // Only a successful response closes the form with RESULT_OK. An error
                            // status leaves the form open without a message.
                            if (response.isSuccessful) {
                                StyleableToast.Builder(this@CreateNoteTeacherActivity)
                                    .text(getString(R.string.note_created))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.green))
                                    .show()
                                setResult(RESULT_OK)
                                finish()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            StyleableToast.Builder(this@CreateNoteTeacherActivity)
                                .text(t.localizedMessage ?: t.toString())
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                    })
                } else {
                    StyleableToast.Builder(this)
                        .text(getString(R.string.must_body_note))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            } else {
                StyleableToast.Builder(this)
                    .text(getString(R.string.must_write))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        DatePickerCreateNote.setOnClickListener {
            askForDate(this, DatePickerCreateNote, R.style.AppThemeDatePickerNote)
        }

        HourPickerCreateNote.setOnClickListener {
            askForHour(this, HourPickerCreateNote, R.style.AppThemeDatePickerNote)
        }

        btnAddOptionCreateNote.setOnClickListener {
            addOption()
        }

        // Pressing the keyboard's done action adds the option like the button does. Returning true
        // consumes that action, and any other action is left to the default handling.
        txtOptionCreateNote!!.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addOption()
                handled = true
            }
            handled
        })
    }

    private fun addOption() {
        // This compares the displayed label with R.string.info, unlike the send check, which
        // compares noteTypes codes. For info notes an empty field is ignored silently, with no
        // toast.
        if (txtOptionCreateNote.text.isNotEmpty() && spnTypeCreateNote.selectedItem.toString() != getString(R.string.info)) {
            noteOptions.add(txtOptionCreateNote.text.toString())
            txtOptionCreateNote.setText("")
            // currentFocus can be null, so a new View stands in to supply a window token when
            // hiding the keyboard.
            val view = this.currentFocus ?: View(this)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            loadRecyclerViewNoteOptions()

        } else if (spnTypeCreateNote.selectedItem.toString() != getString(R.string.info)) {
            StyleableToast.Builder(this)
                .text(getString(R.string.need_write_option))
                .textColor(Color.WHITE)
                .backgroundColor(resources.getColor(R.color.Pink))
                .show()
        }
    }

    private fun loadRecyclerViewNoteOptions() {
        // Called after every change to the option list. It reattaches the same adapter and resizes
        // the list without notifying the adapter.
        rcOptionsCreateNote.layoutManager = GridLayoutManager(this, 3)

        adapter.setRemoveOptionClickListenerClickListener(this)
        rcOptionsCreateNote.adapter = adapter

        // The height is option count times one item height, for example 4 options × 48 px = 192
        // px. It does not divide by the 3 grid columns, and zero options give zero height.
        changeParamsView(
            null,
            noteOptions.size * resources.getDimension(R.dimen.item_add_option_note_height)
                .toInt(),
            rcOptionsCreateNote
        )
    }

    /**
     * Runs only once, after a successful class response. Running it again would append the class
     * names to classes a second time.
     */
    private fun setupSpinners() {
        for (clss in subjectClasses) {
            classes.add(clss.className)
        }

        val adapterClass =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, classes)
        adapterClass.setDropDownViewResource(R.layout.item_spinner)
        spnClassCreateNote.adapter = adapterClass
        // Selection has to happen after the adapter is set, which is why a passed note's class and
        // type are applied here rather than in loadNoteData.
        if (::note.isInitialized && classes.contains(note.className)) {
            spnClassCreateNote.setSelection(classes.indexOf(note.className))
        }

        val adapterType =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, types)
        adapterClass.setDropDownViewResource(R.layout.item_spinner)

        // The listener is set before the adapter, so the first selection, including the one below,
        // also goes through it.
        spnTypeCreateNote.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                // pos indexes noteTypes because the labels in types are in the same order.
                // Choosing info empties the option list and disables the sign switch.
                if (noteTypes[pos] == "info") {
                    noteOptions.clear()
                    loadRecyclerViewNoteOptions()
                    switchSign.isEnabled = false
                } else {
                    switchSign.isEnabled = true
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        spnTypeCreateNote.adapter = adapterType
        if (::note.isInitialized && noteTypes.contains(note.type)) {
            spnTypeCreateNote.setSelection(noteTypes.indexOf(note.type))
        }
    }

    /**
     * Called by the adapter when an option is removed. Reloading recomputes the list height from
     * the current size of noteOptions.
     */
    override fun onRemoveClickListener() {
        loadRecyclerViewNoteOptions()
    }
}
