/*
 * Shows excuses split into a pending list and an archived list, both read from the
 * AttendanceViewModel shared with the host activity. onCreateView fills the two lists according to
 * the logged user's permission. It then wraps each list in its own ExcuseAdapter and wires the
 * show/hide label and the item taps. The adapters hold the same list objects that the filter
 * methods clear and refill, so filtering must run before setup. Tapping an excuse stores it in
 * vm.excuseClicked and opens a send or validate screen; an OK result for request code 5 reloads
 * the data and rebuilds both lists.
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
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SendExcuseActivity
import com.obvaria.sbt_integration.ui.sat.ValidateExcuseActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged
import java.io.Serializable

class ExcuseFragment : Fragment(), Serializable {

    /**
     * Scoped to the host activity, so selectChild, schedule, childs and excuseClicked are shared
     * with other screens of that activity.
     */
    private lateinit var vm: AttendanceViewModel
    /**
     * Holds whichever ExcuseAdapter was created last, since each setup method replaces it. After
     * onCreateView it is the archived list's adapter, and after a reload it is the pending list's.
     */
    private var adapter: ExcuseAdapter? = null

    /**
     * True while the archived list is collapsed; each click on the label flips it after toggling.
     */
    private var isHide: Boolean = true

    /**
     * Extra key passed as false only when a teacher opens an archived excuse; pending excuses are
     * opened without it.
     */
    private val EXCUSETYPE: String = "IS_EXUCSE_IN_ADANCE"

    var rcSchedule: RecyclerView? = null
    var rcSchedulePending: RecyclerView? = null

    /**
     * These lists are given to the adapters as they are, and the filter methods clear and refill
     * them in place.
     */
    private var excusesArchived = arrayListOf<Excuse>()
    private var excusesPending = arrayListOf<Excuse>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_excuse, container, false)

        // activity!! throws if the fragment is not attached when the view is created.
        vm = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)

        rcSchedule = view.findViewById(R.id.rcArchievedExcuseFragment)
        rcSchedulePending = view.findViewById(R.id.rcPendingExcuseFragment)


        // A USER with no selected child, or any permission other than USER or TEACHER, leaves both
        // lists empty.
        when (userLogged?.permission) {
            UserTypes.USER.type -> {
                if (vm.selectChild != null)
                    filterByArchived()
            }
            UserTypes.TEACHER.type -> {
                filterByArchivedTeacher()
            }
        }


        // Runs after filtering so the pending height is computed from the filled list.
        setupExcusesPending()
        setupExcusasArchieved()

        clicks(view)

        return view
    }


    private fun clicks(v : View){
        v.findViewById<TextView>(R.id.lblShowAndHideExcuse)?.apply {

            var rc = v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment)

            var btnShowHideArchieved = this

            btnShowHideArchieved.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (isHide) {
                        // Height grows with the archived row count; for example, 4 excuses with a
                        // 50px row dimension give 200px.
                        var height = excusesArchived.size * resources.getDimension(R.dimen.height_file_schedule).toInt()

                        changeParamsView(null, height, rc)

                        rc.visibility = View.VISIBLE
                        btnShowHideArchieved.text = getString(R.string.hide)

                    } else {
                        rc.visibility = View.GONE
                        btnShowHideArchieved.text = getString(R.string.show)
                    }

                    isHide = !isHide
                }
            })
        }

        // Pending taps open the next screen for a result with request code 5, so a finished send
        // or validation triggers the reload in onActivityResult.
        v.findViewById<RecyclerView>(R.id.rcPendingExcuseFragment).addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                // position indexes the same list that the pending adapter was built on.
                vm.excuseClicked = excusesPending.get(position)

                when (userLogged!!.permission) {
                    UserTypes.USER.type -> {
                        var intent = Intent(v.context, SendExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        this@ExcuseFragment.startActivityForResult(intent,5)
                    }
                    UserTypes.TEACHER.type -> {
                        var intent = Intent(v.context, ValidateExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        this@ExcuseFragment.startActivityForResult(intent,5)
                    }
                }


            }

        })

        v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment).addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                vm.excuseClicked = excusesArchived.get(position)

                when (userLogged!!.permission) {
                    UserTypes.USER.type -> {
                        var intent = Intent(v.context, SendExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        // An archived excuse opened by a USER starts without a result, so
                        // returning from it does not reload the lists.
                        startActivity(intent)
                    }
                    UserTypes.TEACHER.type -> {
                        var intent = Intent(v.context, ValidateExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        intent.putExtra(EXCUSETYPE,false)
                        this@ExcuseFragment.startActivityForResult(intent,5)

                    }
                }

            }

        })
    }

    private fun setupExcusasArchieved() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rcSchedule?.apply {
            setLayoutManager(layoutManager)
        }
        adapter = ExcuseAdapter(excusesArchived)
        rcSchedule?.apply {
            adapter = this@ExcuseFragment.adapter
        }
    }

    private fun setupExcusesPending() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rcSchedulePending?.apply {
            setLayoutManager(layoutManager)
        }
        adapter = ExcuseAdapter(excusesPending)
        rcSchedulePending?.apply {
            adapter = this@ExcuseFragment.adapter
        }
        // The pending list's height is fixed to its row count; for example, 3 excuses with a 50px
        // row give 150px, and no excuses give a height of 0.
        var height = excusesPending.size * resources.getDimension(R.dimen.height_file_schedule).toInt()


        // rcSchedulePending!! throws if the pending RecyclerView was not found in the layout.
        changeParamsView(null, height, rcSchedulePending!!)
    }

    /**
     * USER split: the selected child's excuses with type "pending" go to the pending list, and
     * every other type goes to the archived list. vm.selectChild must be non-null, or this throws.
     */
    private fun filterByArchived() {

        excusesPending?.clear()
        excusesArchived?.clear()

        for (item in vm.selectChild!!.excuses) {
            if (item.type == "pending") {
                excusesPending?.add(item)
            } else {
                excusesArchived?.add(item)
            }
        }
    }

    /**
     * TEACHER split: excuses from the loaded schedule with type "sent" go to the pending list, and
     * all others are archived. This throws if the schedule LiveData has no value yet.
     */
    private fun filterByArchivedTeacher() {

        excusesPending?.clear()
        excusesArchived?.clear()

        for (item in vm.schedule?.value!!.excuses) {
            if (item.type == "sent") {
                excusesPending?.add(item)
            } else {
                excusesArchived?.add(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // A new observer is added on every successful return, and each one refilters and
            // rebuilds both adapters whenever the transactions change.
            // A teacher's excuses come with the schedule, so a teacher reloads the schedule.
            val reload: LiveData<out Any> = if (userLogged?.permission == UserTypes.TEACHER.type)
                vm.getSchedule(context!!) else vm.getTransactions(context!!)
            reload.observe(this, object : Observer<Any> {
                override fun onChanged(loaded: Any) {
                    when (userLogged?.permission) {
                        UserTypes.USER.type -> {
                            // Replaces the selected child with the reloaded child that has the
                            // same idStudent, so filterByArchived reads fresh excuses. If no match
                            // is found, the old child stays selected.
                            for (item in vm.childs?.value!!) {
                                if(item.idStudent == vm.selectChild!!.idStudent){
                                    vm.selectChild = item
                                    break
                                }
                            }
                            filterByArchived()
                        }
                        UserTypes.TEACHER.type -> {
                            filterByArchivedTeacher()
                        }
                    }
                    // Both adapters are rebuilt on the refilled lists, and the pending list's
                    // height is recomputed from its new size.
                    setupExcusasArchieved()
                    setupExcusesPending()
                }

            })

        }
    }


}
