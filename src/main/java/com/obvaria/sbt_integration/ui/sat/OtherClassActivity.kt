/*
 * Lets the user pick a class from a spinner, loads that class's schedule from the API, and shows
 * its subjects split into a morning list and an afternoon list. onCreate reads the "classes" and
 * "symbols" extras. setupSpinner fills the spinner, and each selection calls getOtherSubjects,
 * whose response refills the two shared lists through filterByHourTeacher and rebinds both
 * RecyclerViews. For teachers, tapping a row opens SetupClassActivity with request code 1, and an
 * OK result reloads the selected class.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleTeacherAdapter
import com.obvaria.sbt_integration.ui.sat.model.Classes
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtherClassActivity : AppCompatActivity() {

    /**
     * Kept in the same order as the spinner entries, so spinner position i maps to
     * classes[i].idClass.
     */
    private var classes = arrayListOf<Classes>()
    /**
     * Set only by a successful response, and filterByHourTeacher reads it only after that
     * assignment.
     */
    private lateinit var schedule: Schedule
    /**
     * The adapters and the row click handlers share this list, so a tapped position indexes the
     * row shown. It is cleared and refilled in place, never replaced.
     */
    private val scheduleAMteacher = arrayListOf<SubjectTeacher>()
    private val schedulePMteacher = arrayListOf<SubjectTeacher>()
    private var symbols = arrayListOf<Symbol>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_class)

        // The launching intent must carry both "classes" and "symbols" as serializable lists.
        classes = intent.getSerializableExtra("classes") as ArrayList<Classes>

        val extras = intent
        symbols = (extras?.getSerializableExtra("symbols") as ArrayList<Symbol>)

        // Setting the spinner adapter makes the spinner report its initial selection, which
        // triggers the first schedule load.
        setupSpinner()
        clicks()
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        // Rows only get click handlers for teacher permission. Other users see lists they cannot
        // tap.
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment).addOnItemClickListener(object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {
                    val intent = Intent(this@OtherClassActivity, SetupClassActivity::class.java)
                    // The tapped subject goes as "CLASS", and symbols are passed on unchanged to
                    // the next screen.
                    intent.putExtra("CLASS", scheduleAMteacher[position])
                    intent.putExtra("symbols", symbols)
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(intent, 1)
                }
            })

            findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment).addOnItemClickListener(object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {
                    val intent = Intent(this@OtherClassActivity, SetupClassActivity::class.java)
                    intent.putExtra("CLASS", schedulePMteacher[position])
                    intent.putExtra("symbols", symbols)
                    startActivityForResult(intent, 1)
                }
            })
        }
    }

    private fun setupSpinner() {
        // Names are added in the order of classes, so spinner positions line up with that list.
        val nameClasses = arrayListOf<String>()
        classes.forEach {
            nameClasses.add(it.className)
        }

        ArrayAdapter(
            this, R.layout.item_student_bus,
            R.id.lblTextSpinner, nameClasses
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.item_student_bus)
            findViewById<Spinner>(R.id.spnClassChoose).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Each selection starts a new request, and earlier requests may still be in
                    // flight.
                    getOtherSubjects(classes[position].idClass)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            findViewById<Spinner>(R.id.spnClassChoose).adapter = adapter
        }
    }

    private fun getOtherSubjects(classId: Int) {
        buildApiClient(this)?.getOtherClass(classId)?.enqueue(object : Callback<Schedule> {
            override fun onResponse(call: Call<Schedule>, response: Response<Schedule>) {
                // Drops responses for a class that is no longer selected. For example, if the user
                // switches from class A to B before A's reply arrives, A's reply is ignored. A
                // non-successful response leaves the lists unchanged.
                if (classId != classes[findViewById<Spinner>(R.id.spnClassChoose).selectedItemPosition].idClass) return
                if (response.isSuccessful) {
                    schedule = response.body()!!
                    filterByHourTeacher()
                    // The adapters are rebuilt only after both lists are refilled.
                    setupSchedulesAMteacher()
                    setupSchedulesFMteacher()
                }
            }

            // On a failed call for the selected class both lists are emptied, so no rows of
            // another class stay on screen.
            override fun onFailure(call: Call<Schedule>, t: Throwable) {
                if (classId != classes[findViewById<Spinner>(R.id.spnClassChoose).selectedItemPosition].idClass) return
                scheduleAMteacher.clear()
                schedulePMteacher.clear()
                setupSchedulesAMteacher()
                setupSchedulesFMteacher()
            }
        })
    }

    // Subjects starting after 11 h go to the afternoon list, the rest to the morning list
    private fun filterByHourTeacher() {
        scheduleAMteacher.clear()
        schedulePMteacher.clear()
        schedule.subjects.forEach { subjectTeacher: SubjectTeacher ->
            when (subjectTeacher.time.split(":")[0].toInt() > 11) {
                true -> schedulePMteacher.add(subjectTeacher)
                false -> scheduleAMteacher.add(subjectTeacher)
            }
        }
    }

    private fun setupSchedulesFMteacher() {
        findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = ScheduleTeacherAdapter(schedulePMteacher)
            // Passes a size of row count times the row dimension. For example, 3 rows of 48 px
            // give 144, and an empty list gives 0.
            changeParamsView(
                null,
                schedulePMteacher.size * resources.getDimension(R.dimen.height_file_schedule)
                    .toInt(), this
            )
        }
    }

    /**
     * Same steps as the afternoon list, applied to scheduleAMteacher and the morning RecyclerView.
     */
    private fun setupSchedulesAMteacher() {
        findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = ScheduleTeacherAdapter(scheduleAMteacher)
            changeParamsView(
                null,
                scheduleAMteacher.size * resources.getDimension(R.dimen.height_file_schedule)
                    .toInt(),
                this
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Reloads the currently selected class so changes made in SetupClassActivity show up.
            // Other request codes and cancelled results do nothing.
            getOtherSubjects(classes[findViewById<Spinner>(R.id.spnClassChoose).selectedItemPosition].idClass)
        }
    }

}
