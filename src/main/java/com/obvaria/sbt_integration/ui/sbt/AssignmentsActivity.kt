/*
 * Lists the route assignments fetched from the API and lets the user delete one or ask to change
 * its travel pass. onCreate prepares the list, starts the fetch and applies the accessibility
 * preferences. getAssignments stores each successful response in the assignments field, and
 * drawAssignments builds a new adapter from it. Deleting an assignment or changing a pass sends a
 * request and, on success, calls getAssignments again, so the screen is always redrawn from fresh
 * server data. The two date formatters turn the API's year-month-day strings into day/month/year
 * text.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import es.renvaria.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_assignments.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date

class AssignmentsActivity: AppCompatActivity() {
    /**
     * Null until onCreate assigns it, so it must not be read by anything that runs before that
     * point.
     */
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME: String = "SHARED_PREFERENCES"
    /**
     * Replaced as a whole on each successful fetch. The bind code reads this field when it runs,
     * not a copy taken when the adapter was built.
     */
    var assignments:ArrayList<StudentRoute> =  ArrayList()
    @SuppressLint("SimpleDateFormat")
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    @SuppressLint("SimpleDateFormat")
    private var simplePretty = SimpleDateFormat("dd/MM/yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)
        setupRecycler()
        // The fetch is asynchronous, so reading the preferences after starting it does not delay
        // the request or change its result.
        getAssignments()
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // With high contrast on, the same colour tints both the root layout and the status bar so
        // the two match.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            val layout: ConstraintLayout = findViewById(R.id.constraintLayout9)
            layout.background.setTint(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        // Speaks the screen title aloud only when the title-voice preference is on.
        if( prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))textToVoice(this@AssignmentsActivity, getString(R.string.route_assignments))

        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
    private fun setupRecycler(){
        // Only the layout and dividers are set up here. The adapter is attached later by
        // drawAssignments, once data has arrived.
        recyAssignments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyAssignments.addItemDecoration(DividerItemDecoration(this,
            DividerItemDecoration.VERTICAL
        ))
    }
    /**
     * Shows the progress bar and hides it again on both response and failure. An unsuccessful
     * response keeps the previous list on screen. The views are touched directly in the callbacks,
     * which relies on Retrofit delivering callbacks on the Android main thread.
     */
    internal fun getAssignments(){
        progressBar.visibility= View.VISIBLE
        val postService: Api? = buildApiClient(this)
        val requestAssignments:  Call<ArrayList<StudentRoute>>? = postService?.getRoutesAssignments()
        requestAssignments?.enqueue(object :
            Callback<ArrayList<StudentRoute>> {
            override fun onResponse(
                call: Call<ArrayList<StudentRoute>>,
                response: Response<ArrayList<StudentRoute>>
            ) {
                if(response.isSuccessful)
                {
                    assignments = response.body()!!
                    drawAssignments()
                }
                progressBar.visibility = View.GONE
            }
            override fun onFailure(call: Call<ArrayList<StudentRoute>>, t: Throwable) {
                progressBar.visibility = View.GONE
            }
        })
    }
    private fun drawAssignments() {
        // The empty label and the list are driven by the same field, so they stay consistent after
        // every redraw.
        if(assignments.isEmpty())  lblEmptyAssignments.visibility = View.VISIBLE
        else  lblEmptyAssignments.visibility = View.GONE

        // Each call builds a new adapter over the current list instead of notifying the old one,
        // so every row is bound again.
        recyAssignments.adapter = object : RecyclerAdapter<ViewHolderImpl>(
            assignments
            ,R.layout.item_assignment,ViewHolderImpl::class.java){
            override fun onBindViewHolder(holder: ViewHolderImpl, pos: Int) {
                holder.lblName.text = assignments[pos].name
                holder.lblRoute.text = assignments[pos].route
                // Recycled rows may still carry the grey of an ended assignment, so each bind
                // first restores the holder's original background. If the layout had no
                // background, this sets none.
                holder.view.background = holder.defaultBackground?.newDrawable()
              // An empty dateEnd means an open-ended assignment: it shows the start date followed
              // by " - Undefined" and is never greyed out.
              if(assignments[pos].dateEnd.isNotEmpty())
              {
                  holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[pos].dateStart))+" - "+simplePretty.format(simpleDB.parse(assignments[pos].dateEnd))
                  // The parsed end date is midnight at the start of that day. An assignment whose
                  // end date is today therefore already counts as ended and is greyed.
                  val currentDate = Date()
                  // Grey out assignments that have already ended
                  if(simpleDB.parse(assignments[pos].dateEnd).before(currentDate)) holder.view.setBackgroundColor(Color.parseColor("#EFEFEF"))
              }else  holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[pos].dateStart))+" - Undefined"

                // Builds a comma-separated list of localized day names, putting a separator before
                // every name except the first. For example, ["tuesday", "friday"] gives the
                // tuesday string, then ", ", then the friday string. Keys other than the five
                // lowercase weekday names are skipped.
                var weekDays = ""
                assignments[pos].weekdays.forEach {
                    when(it){
                        "monday" -> weekDays += if( weekDays.isEmpty()) getString(R.string.monday) else ", "+getString(R.string.monday)
                        "tuesday" -> weekDays += if( weekDays.isEmpty()) getString(R.string.tuesday) else ", "+getString(R.string.tuesday)
                        "wednesday" -> weekDays += if( weekDays.isEmpty()) getString(R.string.wednesday) else ", "+getString(R.string.wednesday)
                        "thursday" -> weekDays += if( weekDays.isEmpty()) getString(R.string.thursday) else ", "+getString(R.string.thursday)
                       "friday" -> weekDays += if( weekDays.isEmpty()) getString(R.string.friday) else ", "+getString(R.string.friday)
                    }
                }
                holder.lblWeekDays.text = weekDays
                // The localized prefix strings are joined directly to the stop values with no
                // added separator.
                holder.lblStopUp.text = getString(R.string.stopup)+assignments[pos].stopUp
                holder.lblStopDown.text= getString(R.string.stopdown)+assignments[pos].stopDown

                // The pass label and the pass icon are filled in only when the build's idSchool is
                // 11. In any other build they stay as the item layout defines them.
                if(BuildConfig.idSchool == 11)
                {
                    holder.lblTravelPass.text = assignments[pos].typePass
                    holder.imgPass.visibility = View.VISIBLE
                }

                // This is read at bind time so the dialog's yes button can pass it to
                // deleteAssignment.
                val idException = assignments[pos].idException
                holder.imgDelete.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val builder = AlertDialog.Builder(this@AssignmentsActivity)
                        builder.setTitle(getString(R.string.alert))
                        builder.setMessage(getString(R.string.sure_delete_booking))
                        // The id is taken when the row is bound, so a refresh in the meantime
                        // does not change which assignment is deleted.
                        builder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, which -> deleteAssignment(idException)
                        })

                        // The "no" button has an empty handler, so the dialog simply closes and
                        // nothing is sent.
                        builder.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, which -> })
                        val alert: AlertDialog = builder.create()
                        alert.show()
                    }
                })
                // Opens the pass dialog with this row's assignment. The current pass type in that
                // assignment is used both to preselect an option and to reject an unchanged
                // choice.
                holder.imgPass.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        showDialogChangePass(assignments[pos])
                    }
                })
            }

        }
    }
    /**
     * Both action buttons follow the same steps. They read the checked option, require one to be
     * chosen and to differ from the current pass, then send the request. The save button uses
     * postSendTypePass, while btnNextTerm uses postSendTypePassNextTerm and shows a different
     * success message. A pass type not among the four known strings leaves every option unchecked.
     */
    internal fun showDialogChangePass(assignment: StudentRoute){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_change_pass)
        when(assignment.typePass)
        {
            "Full Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb1).isChecked = true
            "AM Only Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb2).isChecked = true
             "PM Only Season Ticket"  -> dialog.findViewById<RadioButton>(R.id.rb3).isChecked = true
            "BAYG" -> dialog.findViewById<RadioButton>(R.id.rb4).isChecked = true
        }
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var typePass = ""
                // The options are checked in order rb1 to rb4, and the first checked one decides
                // the pass type. An empty result means nothing was selected.
                if(dialog.findViewById<RadioButton>(R.id.rb1).isChecked) typePass = "Full Season Ticket"
                else  if(dialog.findViewById<RadioButton>(R.id.rb2).isChecked) typePass = "AM Only Season Ticket"
                else if(dialog.findViewById<RadioButton>(R.id.rb3) .isChecked) typePass = "PM Only Season Ticket"
                else if(dialog.findViewById<RadioButton>(R.id.rb4) .isChecked) typePass = "BAYG"

                if(typePass.isNotEmpty()) {

                        // Choosing the pass the assignment already has sends nothing and asks for
                        // a different option.
                        if(typePass != assignment.typePass)
                        {
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility= View.VISIBLE
                            val postService: Api? = buildApiClient(this@AssignmentsActivity)
                            // The change is sent for the student, using idStudent, not for the
                            // assignment's idException.
                            val requestSendPass:  Call<ResponseBody>? = postService?.postSendTypePass(typePass, assignment.idStudent)
                            requestSendPass?.enqueue(object :
                                Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                    // On success the list is refreshed before the dialog closes.
                                    // Codes 410, 411 and 412 each show their own message. Any
                                    // other error code only hides the progress bar. The dialog
                                    // stays open after a failure, so the user can pick again.
                                    if(response.isSuccessful) {
                                        getAssignments()
                                        dialog.dismiss()
                                        showSuccessToast(this@AssignmentsActivity, getString(R.string.request_current_sent))
                                    }
                                    else if(response.code() == 410)showFailToast(this@AssignmentsActivity, getString(R.string.no_calendar_next_term))
                                    else if(response.code() == 411)showFailToast(this@AssignmentsActivity, getString(R.string.out_of_date))
                                    else if(response.code() == 412)showFailToast(this@AssignmentsActivity, getString(R.string.out_of_time))
                                }

                                // A network failure also leaves the dialog open, with the progress
                                // bar hidden and a connection error message.
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                    showFailToast(this@AssignmentsActivity,getString(R.string.connect_error))
                                }
                            })
                        }
                        else showFailToast(this@AssignmentsActivity, getString(R.string.select_different_option))
                }else showFailToast(this@AssignmentsActivity, getString(R.string.select_one_option))
            }
        })
        // Repeats the save button's checks and messages, but the request goes to the next-term
        // endpoint.
        dialog.findViewById<Button>(R.id.btnNextTerm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var typePass = ""
                if(dialog.findViewById<RadioButton>(R.id.rb1).isChecked) typePass = "Full Season Ticket"
                else  if(dialog.findViewById<RadioButton>(R.id.rb2).isChecked) typePass = "AM Only Season Ticket"
                else if(dialog.findViewById<RadioButton>(R.id.rb3) .isChecked) typePass = "PM Only Season Ticket"
                else if(dialog.findViewById<RadioButton>(R.id.rb4) .isChecked) typePass = "BAYG"

                if(typePass.isNotEmpty()) {

                    if(typePass != assignment.typePass)
                    {
                        dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility= View.VISIBLE
                        val postService: Api? = buildApiClient(this@AssignmentsActivity)
                        val requestSendPass:  Call<ResponseBody>? = postService?.postSendTypePassNextTerm(typePass, assignment.idStudent)
                        requestSendPass?.enqueue(object :
                            Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                // The same response handling as the save button, except that
                                // success reports travel_pass_changed instead of
                                // request_current_sent.
                                dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                if(response.isSuccessful) {
                                    getAssignments()
                                    dialog.dismiss()
                                    showSuccessToast(this@AssignmentsActivity, getString(R.string.travel_pass_changed))
                                }
                                else if(response.code() == 410)showFailToast(this@AssignmentsActivity, getString(R.string.no_calendar_next_term))
                                else if(response.code() == 411)showFailToast(this@AssignmentsActivity, getString(R.string.out_of_date))
                                else if(response.code() == 412)showFailToast(this@AssignmentsActivity, getString(R.string.out_of_time))
                            }

                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                showFailToast(this@AssignmentsActivity,getString(R.string.connect_error))
                            }
                        })
                    }
                    else showFailToast(this@AssignmentsActivity, getString(R.string.select_different_option))
                }else showFailToast(this@AssignmentsActivity, getString(R.string.select_one_option))
            }
        })
        dialog.show()
        // The window is stretched to full width and wraps its content's height. A transparent
        // background makes only the dialog layout's own drawing visible.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * No progress indicator is shown here. Success shows a message and reloads the list, an error
     * response shows nothing, and a network failure shows the connection error.
     */
    internal fun deleteAssignment(idException:Int){
        val postService: Api? = buildApiClient(this)
        val requestSendBooking:  Call<ResponseBody>? = postService?.postDeleteBooking(idException)
        requestSendBooking?.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if(response.isSuccessful)
                {
                    showSuccessToast(this@AssignmentsActivity, getString(R.string.assignment_removed))
                    getAssignments()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@AssignmentsActivity,getString(R.string.connect_error))
            }
        })
    }

    /**
     * Looks up each child view once, when the holder is created. The `!!` makes creation throw at
     * once if the item layout lacks any of these ids.
     */
    class ViewHolderImpl(view: View) : RecyclerView.ViewHolder(view){
        val view=view
        val lblName = this.view.findViewById<TextView>(R.id.lblName)!!
        val lblRoute = this.view.findViewById<TextView>(R.id.lblRoute)!!
        val lblDate= this.view.findViewById<TextView>(R.id.lblDate)!!
        val lblWeekDays= this.view.findViewById<TextView>(R.id.lblWeekDays)!!
        val lblStopUp= this.view.findViewById<TextView>(R.id.lblStopUp)!!
        val lblStopDown= this.view.findViewById<TextView>(R.id.lblStopDown)!!
        val lblTravelPass= this.view.findViewById<TextView>(R.id.lblTravelPass)!!
        val imgDelete= this.view.findViewById<ImageView>(R.id.imgDelete)!!
        val imgPass = this.view.findViewById<ImageView>(R.id.imgPass)!!
        /**
         * Taken when the holder is created, before any bind can grey the row. Each bind uses it to
         * make a fresh copy of the original background.
         */
        val defaultBackground = this.view.background?.constantState
    }
}
