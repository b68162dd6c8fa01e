/*
 * Shows a screen for creating or editing a class exam or homework and sends each student's mark to
 * the server. The "object" extra chooses edit mode, with an existing StudentExam or
 * StudentHomework and ChildMark students. Without it the screen is in create mode: subjects load
 * from the server for idClass and students arrive as AchievementChild. The "exam" flag picks exam
 * or homework, setupStudentList fills the student list from getMarks, and Send flattens the
 * students into indexed form keys, posts them, and on success returns RESULT_OK.
 */
package com.obvaria.sbt_integration.ui.performance

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.ChildMarkAdapter
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.muddzdev.styleabletoastlibrary.StyleableToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each request is enqueued asynchronously, so the student list and the subject spinner fill in
 * after onCreate has returned.
 */
class CreateExamActivity : AppCompatActivity() {

    /**
     * Initialized only in edit mode for a homework; setupHomework is its only reader, so it is
     * never touched in other modes.
     */
    lateinit var homework: StudentHomework
    /**
     * Initialized only in edit mode for an exam, where setupExam reads it.
     */
    lateinit var exam: StudentExam
    /**
     * Read from the "idClass" extra with default 0, and used only to ask for the class's subjects
     * in create mode.
     */
    var idClass = 0
    /**
     * Taken from the edited exam; in create mode it stays 0 and is sent as is.
     */
    var idExam = 0
    /**
     * Taken from the edited homework; in create mode it stays 0 and is sent as is.
     */
    var idHomework = 0
    /**
     * Set from the edited object in edit mode, or from the spinner's onItemSelected in create
     * mode; until that callback runs it stays 0.
     */
    var idSubject = 0
    var childMarks: ArrayList<ChildMark> = ArrayList()
    /**
     * Edit mode students; this same list goes to ChildMarkAdapter and is read again when building
     * the request, so the marks held in these objects at send time are what get posted.
     */
    var studentsWithMarks: ArrayList<ChildMark> = ArrayList()
    /**
     * Create mode students, handed to ChildMarkAdapter and read back the same way when sending.
     */
    var students: ArrayList<AchievementChild> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_exam)

        // The layout manager is attached first because the adapter is set later from an
        // asynchronous callback.
        setupRecycler()

        idClass = intent.getIntExtra("idClass", 0)

        // A non-null "object" extra means edit mode; setupStudentList and both send methods repeat
        // this same check.
        if (intent.getSerializableExtra("object") != null) {
            val subjectsList: List<String>
            if (intent.getBooleanExtra("exam", false)) {
                findViewById<EditText>(R.id.txtDetails).visibility = View.GONE
                // The cast throws if the extra is not a StudentExam, so callers must pair "exam" =
                // true with that type.
                exam = intent.getSerializableExtra("object") as StudentExam
                setupExam()
                // A one-item list makes the spinner show only the subject of the entry being
                // edited.
                subjectsList = listOf(exam.subject)
                idExam = exam.idExam
                idSubject = exam.idSubject
            } else {
                findViewById<TextView>(R.id.lblTitle).text = getString(R.string.create_homework)
                homework = intent.getSerializableExtra("object") as StudentHomework
                setupHomework()
                subjectsList = listOf(homework.subject)
                idHomework = homework.idHomework
                idSubject = homework.idSubject
            }
            // The spinner is disabled so the subject cannot change in edit mode.
            findViewById<Spinner>(R.id.spnClassChoose).isEnabled = false
            val adapter = ArrayAdapter(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                subjectsList
            )

            adapter.setDropDownViewResource(R.layout.item_spinner)
            findViewById<Spinner>(R.id.spnClassChoose).adapter = adapter
            // In edit mode the "students" extra must hold ChildMark items; the cast is unchecked,
            // so a wrong element type only fails when an element is used.
            studentsWithMarks =
                intent.getSerializableExtra("students") as java.util.ArrayList<ChildMark>
        } else {
            // This runs after idClass is read at the top of onCreate, because the subject request
            // needs that id.
            setupSpinner()
            students =
                intent.getSerializableExtra("students") as java.util.ArrayList<AchievementChild>
        }

        // This repeats the edit branch's mode setup so create mode also hides details for exams or
        // gets the homework title.
        if (intent.getBooleanExtra("exam", false)) {
            findViewById<EditText>(R.id.txtDetails).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.lblTitle).text = getString(R.string.create_homework)
        }

        clicks()
        setupStudentList()
    }

    /**
     * Fetches a list of strings with getMarks and builds ChildMarkAdapter, with one student list
     * empty depending on mode and the boolean true in edit mode. A failed or unsuccessful response
     * leaves the RecyclerView without an adapter; a null body throws at the !! operator.
     */
    private fun setupStudentList() {
        val api = buildApiClient(this)
        val call = api!!.getMarks()
        call.enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    if (intent.getSerializableExtra("object") != null) {
                        findViewById<RecyclerView>(R.id.recyStudents).adapter = ChildMarkAdapter(
                            studentsWithMarks,
                            ArrayList(),
                            response.body()!!,
                            true,
                            this@CreateExamActivity
                        )
                    } else {
                        findViewById<RecyclerView>(R.id.recyStudents).adapter = ChildMarkAdapter(
                            ArrayList(),
                            students,
                            response.body()!!,
                            false,
                            this@CreateExamActivity
                        )
                    }
                }
            }

            // A failure leaves the student list empty and shows no message.
            override fun onFailure(call: Call<List<String>>, t: Throwable) {}

        })
    }

    /**
     * Fills the spinner with subject names from getSubjects(idClass). The adapter list and
     * response.body() share the same order, so a position maps back to its Subject, e.g. body
     * [Math id 4, Art id 9] and position 1 sets idSubject to 9.
     */
    private fun setupSpinner() {
        val api = buildApiClient(this)
        val call = api!!.getSubjects(idClass)
        call.enqueue(object : Callback<List<Subject>> {
            override fun onResponse(call: Call<List<Subject>>?, response: Response<List<Subject>>) {

                if (response.isSuccessful) {

                    val subjects = arrayListOf<String>()

                    response.body()!!.forEach {
                        subjects.add((it as Subject).subject)
                    }

                    val adapter = ArrayAdapter(
                        this@CreateExamActivity,
                        R.layout.item_student_bus,
                        R.id.lblTextSpinner,
                        subjects
                    )

                    adapter.setDropDownViewResource(R.layout.item_student_bus)
                    // The listener is installed before the adapter is assigned below.
                    findViewById<Spinner>(R.id.spnClassChoose).onItemSelectedListener =
                        object :
                            AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View?,
                                pos: Int,
                                id: Long
                            ) {
                                val myItem = response.body()!![pos] as Subject
                                idSubject = myItem.idSubject
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}

                        }
                    findViewById<Spinner>(R.id.spnClassChoose).adapter = adapter
                }
            }

            // A failure leaves the spinner empty and idSubject at 0.
            override fun onFailure(call: Call<List<Subject>>?, t: Throwable?) {

            }
        })
    }

    private fun setupHomework() {
        findViewById<EditText>(R.id.txtTitle).setText(homework.title)
        findViewById<EditText>(R.id.txtDetails).setText(homework.description)
    }

    /**
     * Only the title is filled; in exam mode the details field is hidden.
     */
    private fun setupExam() {
        findViewById<EditText>(R.id.txtTitle).setText(exam.title)
    }

    private fun clicks() {
        findViewById<Button>(R.id.btnDiscard).setOnClickListener {
            finish()
        }

        // Send requires a non-empty title in both modes; otherwise it shows the title_empty toast
        // and sends nothing.
        findViewById<Button>(R.id.btnSend).setOnClickListener {
            if (intent.getBooleanExtra("exam", false)) {
                if (findViewById<EditText>(R.id.txtTitle).text.isNotEmpty()) {
                    createUpdateExam()
                } else {
                    StyleableToast.Builder(this).text(getString(R.string.title_empty))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                        .show();
                }
            } else {
                if (findViewById<EditText>(R.id.txtTitle).text.isNotEmpty()) {
                    createUpdateHomework()
                } else {
                    StyleableToast.Builder(this).text(getString(R.string.title_empty))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                        .show();
                }

            }
        }
    }

    /**
     * Vertical list with a divider between rows.
     */
    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.recyStudents).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyStudents).addItemDecoration(
            DividerItemDecoration(
                this,
                LinearLayoutManager.VERTICAL
            )
        )
    }

    /**
     * Flattens students into keys like students[0][idStudent] and students[0][mark], indexed by
     * list position. For example, two students with ids 12 and 15 give four entries, indices 0 and
     * 1. It then posts idSubject, title, idExam and the map.
     */
    private fun createUpdateExam() {

        val studentsMap = mutableMapOf<String, String>()

        if (intent.getSerializableExtra("object") != null) {
            studentsWithMarks.forEachIndexed { i, exams ->
                studentsMap["students[${i}][idStudent]"] = "${exams.idStudent}"
                studentsMap["students[${i}][mark]"] = "${exams.mark}"
            }
        } else {
            // Create mode takes marks from the AchievementChild list.
            students.forEachIndexed { i, mark ->
                studentsMap["students[${i}][idStudent]"] = "${mark.idStudent}"
                // "..." is the placeholder for a student without a mark
                if (mark.mark == "...") {
                    studentsMap["students[${i}][mark]"] = ""
                } else {
                    studentsMap["students[${i}][mark]"] = "${mark.mark}"
                }
            }
        }

        buildApiClient(this@CreateExamActivity)!!.postCreateUpdateExam(
            idSubject,
            findViewById<EditText>(R.id.txtTitle).text.toString(),
            idExam,
            studentsMap
        )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        // RESULT_OK is set only on a successful response. Any other response leaves
                        // the screen open with no message; a failure shows its error message.
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    showSendFailure(t)
                }

            })
    }

    /**
     * Builds the same indexed student map as createUpdateExam, then posts idSubject, the details
     * text, the title, idHomework and the map.
     */
    private fun createUpdateHomework() {
        val studentsMap = mutableMapOf<String, String>()

        if (intent.getSerializableExtra("object") != null) {
            studentsWithMarks.forEachIndexed { i, exams ->
                studentsMap["students[${i}][idStudent]"] = "${exams.idStudent}"
                studentsMap["students[${i}][mark]"] = "${exams.mark}"
            }
        } else {
            students.forEachIndexed { i, mark ->
                studentsMap["students[${i}][idStudent]"] = "${mark.idStudent}"
                // "..." is the placeholder for a student without a mark
                if (mark.mark == "...") {
                    studentsMap["students[${i}][mark]"] = ""
                } else {
                    studentsMap["students[${i}][mark]"] = "${mark.mark}"
                }
            }
        }

        // The details text comes before the title in this call.
        buildApiClient(this@CreateExamActivity)!!.postCreateUpdateHomework(
            idSubject,
            findViewById<EditText>(R.id.txtDetails).text.toString(),
            findViewById<EditText>(R.id.txtTitle).text.toString(),
            idHomework,
            studentsMap
        )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>
                ) {
                    // As for exams, a response that is not successful leaves the screen open and
                    // shows no message.
                    if (response.isSuccessful) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    showSendFailure(t)
                }

            })
    }

    /**
     * Shows the throwable's localized message, or "Request failed" when the throwable or its
     * message is null.
     */
    private fun showSendFailure(t: Throwable?) {
        StyleableToast.Builder(this).text(t?.localizedMessage ?: "Request failed")
            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
            .show()
    }
}
