/*
 * Builds the day's check screen by splitting the schedule into a morning RecyclerView and an
 * afternoon RecyclerView by the hour of each entry. The shared AttendanceViewModel supplies the
 * data: the selected child's subjects for a user account, or the loaded schedule for a teacher
 * account. Filtering into the four backing lists must run before the setup methods, which hand
 * those lists to the adapters and size each RecyclerView from the list length. Teacher rows open
 * SetupClassActivity with request code 1. A successful return makes onActivityResult reload the
 * schedule and rebuild both teacher lists.
 */
package com.obvaria.sbt_integration.ui.sat.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleAdapter
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleTeacherAdapter
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

class CheckFragment : Fragment(), Serializable {
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"
    lateinit var v: View
    private lateinit var vm: AttendanceViewModel
    /**
     * Morning and afternoon buckets for the user view. The adapters hold these same list objects,
     * so the lists are cleared and refilled in place rather than replaced.
     */
    private val scheduleAM: ArrayList<Subject> = ArrayList()
    private val schedulePM: ArrayList<Subject> = ArrayList()

    private val scheduleAMteacher: ArrayList<SubjectTeacher> = ArrayList()
    private val schedulePMteacher: ArrayList<SubjectTeacher> = ArrayList()
    /**
     * Each user setup method overwrites this, and setupSchedulesFM runs last, so after
     * onCreateView it refers to the afternoon adapter.
     */
    private var adapter: ScheduleAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_check, container, false)


        // Scoped to the activity, so the schedule and selected child are shared with anything else
        // that asks the same activity for this ViewModel.
        vm = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)


        when (userLogged?.permission) {
            UserTypes.USER.type -> {
                // Without a selected child the user lists are left as they are, and the two
                // RecyclerViews are still set up from them.
                vm.selectChild?.let {
                    filterByHour()
                }
                setupSchedulesAM(v)
                setupSchedulesFM(v)
            }
            UserTypes.TEACHER.type -> {
                // The teacher path reads vm.schedule with !!, so the schedule must already be
                // loaded before this view is created.
                filterByHourTeacher()
                setupSchedulesAMteacher()
                setupSchedulesFMteacher()
            }
        }
        setupDate(v)
        clicks(v)


        return v
    }

    private fun clicks(v: View) {
        when (userLogged?.permission) {
            UserTypes.TEACHER.type -> {

                v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment).addOnItemClickListener(
                    object : OnItemClickListener {
                        // Position indexes the morning teacher list, which is the list given to
                        // the adapter in setupSchedulesAMteacher; request code 1 is the code that
                        // onActivityResult checks.
                        override fun onItemClicked(position: Int, view: View) {
                            val intent = Intent(v.context, SetupClassActivity::class.java)
                            intent.putExtra("CLASS", scheduleAMteacher[position])
                            intent.putExtra("symbols", vm.schedule?.value!!.symbols as ArrayList<Symbol>)
                            startActivityForResult(intent, 1)
                        }

                    }
                )
                v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment).addOnItemClickListener(
                    object : OnItemClickListener {
                        override fun onItemClicked(position: Int, view: View) {
                            val intent = Intent(v.context, SetupClassActivity::class.java)
                            intent.putExtra("CLASS", schedulePMteacher[position])
                            intent.putExtra("symbols", vm.schedule?.value!!.symbols as ArrayList<Symbol>)
                            startActivityForResult(intent, 1)
                        }

                    }
                )
            }
        }
    }


    private fun setupSchedulesFM(v: View) {
        val rc = v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)
        rc.layoutManager = LinearLayoutManager(
            v.context,
            LinearLayoutManager.VERTICAL, false
        )
        adapter = ScheduleAdapter(schedulePM)
        rc.adapter = adapter
        // Every row gets the same fixed height, and the pixel dimension is truncated to an Int
        // before multiplying; for example, 52.5 px and 4 subjects give 52 * 4 = 208.
        val height: Int = (schedulePM.size * (resources.getDimension(R.dimen.height_file_schedule)).toInt())
        changeParamsView(null, height, rc)
    }

    private fun setupSchedulesAM(v: View) {
        val rc = v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)

        rc.layoutManager = LinearLayoutManager(
            v.context,
            LinearLayoutManager.VERTICAL, false
        )
        adapter = ScheduleAdapter(scheduleAM)
        rc.adapter = adapter
        val height: Int = (scheduleAM.size * (resources.getDimension(R.dimen.height_file_schedule)).toInt())
        changeParamsView(null, height, rc)
    }

    private fun setupDate(v: View) {

        val pattern = "dd MMM"
        // Month names follow the default locale, so today might read 05 Mar in an English locale.
        val simpleDateFormat = SimpleDateFormat(pattern)
        val today = simpleDateFormat.format(Date())
        val lblToday = v.findViewById<TextView>(R.id.lblToday)
        val textToday = context!!.getString(R.string.today_concat)
        // The resource string is used as a format pattern, with the formatted date as its only
        // argument.
        lblToday.text = textToday.format(today)
    }

    private fun filterByHour() {
        // Clearing first keeps a recreated view from listing each subject twice.
        scheduleAM.clear()
        schedulePM.clear()
        vm.selectChild!!.subjects.forEach {
            // las horas mayores a 11 van al horario de la tarde
            if (it.time.split(":")[0].toInt() > 11) {
                schedulePM.add(it)
            } else {
                scheduleAM.add(it)
            }
        }
    }

    private fun filterByHourTeacher() {
        // Cleared first for the same reason as the user lists. This matters here because
        // onActivityResult calls this method again on an existing view.
        scheduleAMteacher.clear()
        schedulePMteacher.clear()
        vm.schedule?.value!!.subjects.forEach {
            // las horas mayores a 11 van al horario de la tarde
            if (it.time.split(":")[0].toInt() > 11) {
                schedulePMteacher.add(it)
            } else {
                scheduleAMteacher.add(it)
            }
        }
    }

    private fun setupSchedulesFMteacher() {
        val rc = v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)

        rc.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        // A new ScheduleTeacherAdapter is created on every call, so a reload shows the refilled
        // list without a change notification.
        rc.adapter = ScheduleTeacherAdapter(schedulePMteacher)
        val height: Int =
            (schedulePMteacher.size * (resources.getDimension(R.dimen.height_file_schedule)).toInt())
        changeParamsView(null, height, rc)
    }

    private fun setupSchedulesAMteacher() {
        val rc = v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)

        rc.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        rc.adapter = ScheduleTeacherAdapter(scheduleAMteacher)
        val height: Int =
            (scheduleAMteacher.size * (resources.getDimension(R.dimen.height_file_schedule)).toInt())
        changeParamsView(null, height, rc)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                // Observes with the fragment as lifecycle owner. Each emission repeats the split
                // from vm.schedule rather than from the emitted value, then rebuilds both teacher
                // lists.
                vm.getSchedule(context!!).observe(this, Observer {
                    filterByHourTeacher()
                    setupSchedulesAMteacher()
                    setupSchedulesFMteacher()
                })
            }
        }

    }
}
