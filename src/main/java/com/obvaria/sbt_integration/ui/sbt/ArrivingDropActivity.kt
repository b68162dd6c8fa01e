/*
 * Lets the user pick one of the students passed in the launching intent and then, in one of two
 * modes, either report them arriving late on an active route or manage their per-route drop-off
 * assignments. Choosing a student stores idStudentSelected and reloads whichever mode below1's
 * visibility marks as current. Arriving mode fills routesActived and a route spinner, and the send
 * button posts the report, emits a socket event and closes the screen. Drop-off mode fills
 * routesDropoff into a list of switches that open a date dialog to assign, or call the unassign
 * endpoint, and each success reloads the list. Every request is an enqueued call whose callbacks
 * update the views directly.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import es.renvaria.recycleradapter.RecyclerAdapter

import kotlinx.android.synthetic.main.activity_arriving_drop.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen state lives in the fields below, and the spinner, tab and switch listeners read them at
 * the moment they fire.
 */
class ArrivingDropActivity : AppCompatActivity() {
    /**
     * Sent with every request; it stays 0 when the intent carries no "childs" extra, because the
     * student spinner is then never filled.
     */
    internal var idStudentSelected =0
    /**
     * Null means no route is chosen: btnSend refuses to post while null, and setupSpinnerRoutes
     * resets it when the loaded list is empty.
     */
    internal var routeActivedSelected: BusRoute? = null
    private var childs= ArrayList<ChildSbt>()
    private var routesActived= ArrayList<BusRoute>()
    /**
     * Cleared and refilled in place by getRoutesDropoff; drawRoutesDropoff and the switch
     * listeners read it by position.
     */
    internal var routesDropoff= ArrayList<RouteDropOff>()
    /**
     * Server-side date format; dates move between this and simplePretty, which reorders the same
     * fields to day/month/year with slashes.
     */
    internal var simpleDB = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())
    internal var simplePretty = SimpleDateFormat("dd/MM/yyyy",Locale.getDefault())
    /**
     * Socket event name used by emitArriving.
     */
    private val EVENT_ARRIVING = "arriving"

    /**
     * setContentView must run before any synthetic view reference below is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvaria.sbt_integration.R.layout.activity_arriving_drop)
        // Without the extra the spinner stays empty, but the tab and send clicks are still wired.
        if(intent.getSerializableExtra("childs")!=null){
            childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
            setupSpinner()
        }
        clicks()
    }

    /**
     * The RecyclerView's layout manager is attached here, so it only gets one when the extra is
     * present.
     */
    private fun setupSpinner() {
        recyRoutes.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // Names are added in the same order as childs, so spinner position i maps straight to
        // childs[i].
        val childsName = ArrayList<String>()
        for (child in childs){
            childsName.add(child.name)
        }
        val spinnerArrayAdapter = ArrayAdapter<String>(this, com.obvaria.sbt_integration.R.layout.item_spinner,com.obvaria.sbt_integration.R.id.lblTextSpinner, childsName)
        spinnerArrayAdapter.setDropDownViewResource(com.obvaria.sbt_integration.R.layout.item_spinner)
        spnChilds.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                this@ArrivingDropActivity.idStudentSelected = this@ArrivingDropActivity.childs[i].idStudent
                // below1 is shown only by changeView(true), so its visibility tells which mode the
                // user is in and which list to reload for the new student.
                if(below1.visibility==View.VISIBLE){
                    this@ArrivingDropActivity.getRoutesActives()
                }else{
                    this@ArrivingDropActivity.getRoutesDropoff()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
        // The spinner reports its initial selection of position 0 to the listener set above, which
        // loads data for the first student.
        spnChilds.adapter = spinnerArrayAdapter
    }

    /**
     * Fetches the selected student's active routes; if buildApiClient returns null the safe calls
     * make this a no-op, and a non-success response leaves the list and spinner unchanged without
     * a toast.
     */
    private fun getRoutesActives() {
        val api = buildApiClient(this)
        val routes = api?.getArrivinglate(this@ArrivingDropActivity.idStudentSelected)
        routes?.enqueue(object: Callback<ArrayList<BusRoute>> {
            override fun onResponse(call: Call<ArrayList<BusRoute>>, response: Response<ArrayList<BusRoute>>) {
                if(response.isSuccessful){
                    // Replacing the contents in place keeps routesActived the same list that the
                    // spinner listener indexes.
                    this@ArrivingDropActivity.routesActived.clear()
                    // The !! throws if a successful response has no body.
                    this@ArrivingDropActivity.routesActived.addAll(response.body()!!)
                    this@ArrivingDropActivity.setupSpinnerRoutes()
                }
            }

            override fun onFailure(call: Call<ArrayList<BusRoute>>, t: Throwable) {
                showFailToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.connect_error))
            }
        })
    }

    /**
     * The local routesDropoff below shadows the field, so the callback must write to the field
     * through the this@ArrivingDropActivity qualifier.
     */
    private fun getRoutesDropoff() {
        progressBarDropoff.visibility = View.VISIBLE
        val api = buildApiClient(this)
        val routesDropoff = api?.getDropoff(this@ArrivingDropActivity.idStudentSelected)
        routesDropoff?.enqueue(object: Callback<ArrayList<RouteDropOff>> {
            override fun onResponse(call: Call<ArrayList<RouteDropOff>>, response: Response<ArrayList<RouteDropOff>>) {
                // The progress bar is hidden in both callbacks so it never stays up after a reply
                // or failure.
                progressBarDropoff.visibility = View.GONE
                if(response.isSuccessful){
                    this@ArrivingDropActivity.routesDropoff.clear()
                    this@ArrivingDropActivity.routesDropoff.addAll(response.body()!!)
                    drawRoutesDropoff()
                }
            }

            override fun onFailure(call: Call<ArrayList<RouteDropOff>>, t: Throwable) {
                progressBarDropoff.visibility = View.GONE
                showFailToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.connect_error))
            }
        })
    }

    /**
     * Builds a fresh adapter over routesDropoff on every reload rather than notifying an existing
     * one.
     */
    private fun drawRoutesDropoff() {
        if( routesDropoff.isEmpty()){
            lblEmptyDrop.visibility = View.VISIBLE
        }else{
            lblEmptyDrop.visibility = View.GONE
        }
        recyRoutes.adapter = object : RecyclerAdapter<ArrivingDropActivity.ViewHolderImpl>(routesDropoff,
            com.obvaria.sbt_integration.R.layout.item_route_drop,
            ArrivingDropActivity.ViewHolderImpl::class.java){
            override fun onBindViewHolder(holder: ArrivingDropActivity.ViewHolderImpl, position: Int) {
                holder.lblRoute.text = routesDropoff[position].route
                // An idDropoff of 0 is treated throughout as "no assignment", so the switch shows
                // on for any other value.
                holder.switchAssign.isChecked = routesDropoff[position].idDropoff!=0
                // Empty strings mark missing dates: both dates give "start - end", only a start
                // gives the start plus the undefined text, and no start leaves the label blank;
                // parse throws if a date is not in yyyy-MM-dd form.
                if(routesDropoff[position].dateStart != ""){
                    if(routesDropoff[position].dateEnd != ""){
                        holder.lblDate.text = simplePretty.format(simpleDB.parse(routesDropoff[position].dateStart))+" - "+ simplePretty.format(simpleDB.parse(routesDropoff[position].dateEnd))
                    }else{
                        holder.lblDate.text = simplePretty.format(simpleDB.parse(routesDropoff[position].dateStart))+" "+ getString(com.obvaria.sbt_integration.R.string.undefined)
                    }
                }else{
                    holder.lblDate.text = ""
                }
                // A Switch flips its own checked state before this runs, so a tap on an off switch
                // is already on when the dialog opens; the dialog's cancel and the unassign
                // failure path restore the previous state.
                holder.switchAssign.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // The item is re-read at click time, so the branch follows idDropoff as of
                        // the last reload.
                        if (routesDropoff[position].idDropoff==0)
                    selectRouteDate(
                        routesDropoff[position],
                        holder.switchAssign
                    ) else
                            unassignDropoff(
                                routesDropoff[position].idDropoff,
                                holder.switchAssign
                            )
                    }

                })
            }

        }
    }

     /**
      * Sends the assignment id with the constant 1; on success the list reload redraws every
      * switch from server data, and on failure the switch is turned back on because the tap had
      * turned it off.
      */
     internal fun unassignDropoff(idDropOff: Int, switchAssign: Switch) {
        val api = buildApiClient(this)
        val unassign = api?.postUnsaveDropoff(1,idDropOff)
        unassign?.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.isSuccessful){
                    showSuccessToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.settings_saved))
                    getRoutesDropoff()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.connect_error))
                switchAssign.isChecked = true
            }
        })
    }

        /**
         * Rebuilds the route spinner from routesActived; names are added in list order so position
         * i maps to routesActived[i], and its initial selection sets routeActivedSelected.
         */
        private fun setupSpinnerRoutes() {
        if(routesActived.isEmpty()){
            routeActivedSelected = null
            lblEmptyRoutesActived.visibility = View.VISIBLE
        }else{
            lblEmptyRoutesActived.visibility = View.GONE
        }
        val routesName = ArrayList<String>()
        for (route in routesActived){
            routesName.add(route.route)
        }
        val spinnerArrayAdapter = ArrayAdapter<String>(this, com.obvaria.sbt_integration.R.layout.item_spinner,com.obvaria.sbt_integration.R.id.lblTextSpinner, routesName)
        spinnerArrayAdapter.setDropDownViewResource(com.obvaria.sbt_integration.R.layout.item_spinner)
        spnRoutes.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                this@ArrivingDropActivity.routeActivedSelected = this@ArrivingDropActivity.routesActived[i]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
        spnRoutes.adapter = spinnerArrayAdapter
    }

    private fun clicks() {
        // rl1 and rl2 switch between arriving-late and drop-off modes, each reloading its own
        // data.
        rl1.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                changeView(true)
            }
        })

        rl2.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                changeView(false)
            }
        })

        btnSend.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // A report needs a chosen route; with none the user is told to pick one and
                // nothing is sent.
                if(routeActivedSelected!=null){
                    progressBar.visibility = View.VISIBLE
                    val api = buildApiClient(this@ArrivingDropActivity)
                    // routeActivedSelected was checked against null just above, so the !! relies
                    // on that check.
                    val arrivingSend = api?.postSendArrivinglate(idStudentSelected,routeActivedSelected?.idRoute!!)
                    arrivingSend?.enqueue(object : Callback<ResponseBody>{
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            progressBar.visibility = View.GONE
                            // On success the socket event goes out before finish() closes the
                            // screen; 410 and 411 get their own messages, and any other error code
                            // only hides the progress bar.
                            if(response.isSuccessful){
                                showSuccessToast(this@ArrivingDropActivity,getString(R.string.arriving_success))
                                emitArriving()
                                finish()
                            }else if(response.code() == 410){
                                showFailToast(this@ArrivingDropActivity,getString(R.string.connect_error))
                            }else if (response.code() == 411){
                                showFailToast(this@ArrivingDropActivity,getString(R.string.you_have_already_arriving))
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            showFailToast(this@ArrivingDropActivity,getString(R.string.connect_error))
                        }
                    })
                }else{
                    progressBar.visibility = View.GONE
                    showFailToast(this@ArrivingDropActivity,getString(R.string.need_pick_route))
                }

            }

        })
    }

    internal fun emitArriving() {
        // Payload is a JSON object whose single key "idStudent" holds the selected id; if
        // socketPosition is null nothing is sent.
        var dataSend = JSONObject()
        dataSend.put("idStudent",idStudentSelected)
        socketPosition?.emit(EVENT_ARRIVING,dataSend)
    }

    /**
     * Toggles the two panels and their controls, hides the other mode's empty label so it cannot
     * linger, and reloads the data for the mode being shown; below1's state is what the student
     * spinner later reads.
     */
    private fun changeView(arrivingLate: Boolean) {
        if(arrivingLate){
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            recyRoutes.visibility = View.GONE
            spnRoutes.visibility =  View.VISIBLE
            btnSend.visibility =  View.VISIBLE
            lblExplanation.text = getString(R.string.arriving_text)
            lblEmptyDrop.visibility = View.GONE
            getRoutesActives()
        }else{
            below2.visibility = View.VISIBLE
            below1.visibility = View.GONE
            recyRoutes.visibility = View.VISIBLE
            spnRoutes.visibility =  View.GONE
            btnSend.visibility =  View.GONE
            lblEmptyRoutesActived.visibility = View.GONE
            lblExplanation.text = getString(R.string.drop_text)
            getRoutesDropoff()
        }
    }

    /**
     * Opens the assignment dialog for one route. Both calendars start at the current time, and the
     * two date fields show display-format text, which is what assignDropoff later parses back. The
     * checkbox decides whether an end date is sent at all.
     */
    internal fun selectRouteDate(route: RouteDropOff, switchAssign: Switch) {
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(com.obvaria.sbt_integration.R.layout.dialog_route_date)
        lateinit var startDate: DatePickerDialog.OnDateSetListener
        lateinit var endDate: DatePickerDialog.OnDateSetListener
        val startDayCalendar = Calendar.getInstance()
        val endDayCalendar = Calendar.getInstance()
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.lblTitle).text = route.route
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).isEnabled=true
        // Checking enables the end field and refills it from endDayCalendar; unchecking disables
        // it and greys its background.
        dialogConfirm.findViewById<CheckBox>(com.obvaria.sbt_integration.R.id.checkExcept).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dialogConfirm.findViewById<CheckBox>(com.obvaria.sbt_integration.R.id.checkExcept).isChecked) {
                    dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).isEnabled=true
                    dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).text =  simplePretty.format(endDayCalendar.time)
                    dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).background.setTint(resources.getColor(R.color.white))
                }else{
                    dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).isEnabled=false
                    dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).background.setTint(resources.getColor(R.color.Grey))
                }
            }

        })
        // Picking a start also copies that start date into the end field text, while
        // endDayCalendar itself keeps its earlier value.
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).text = simplePretty.format(startDayCalendar.time)
            dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).text = simplePretty.format(startDayCalendar.time)
        }
        // Picking an end rewrites both fields from the two calendars.
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).text = simplePretty.format(startDayCalendar.time)
            dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).text = simplePretty.format(endDayCalendar.time)
        }
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).text = simplePretty.format(startDayCalendar.time)
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).text = simplePretty.format(endDayCalendar.time)
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).setOnClickListener {
            // The earliest pickable start is today.
            val dpd = DatePickerDialog(this,R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            dpd.datePicker.minDate = System.currentTimeMillis()
            dpd.show()
        }
        dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).setOnClickListener {
            val dpd = DatePickerDialog(this,R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end picker cannot go earlier than the chosen start.
            dpd.datePicker.minDate = startDayCalendar.timeInMillis
            dpd.show()
        }
        dialogConfirm.findViewById<Button>(com.obvaria.sbt_integration.R.id.btnSend).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialogConfirm.findViewById<ProgressBar>(com.obvaria.sbt_integration.R.id.progressBar1).visibility = View.VISIBLE
                // With the checkbox ticked both field texts are sent; otherwise an empty end date
                // is passed, which assignDropoff sends as an empty string.
                if (dialogConfirm.findViewById<CheckBox>(com.obvaria.sbt_integration.R.id.checkExcept).isChecked) {
                    assignDropoff(route.idRoute,dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).text.toString(),dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtEndDate).text.toString(),dialogConfirm)
                }else{
                    assignDropoff(route.idRoute,dialogConfirm.findViewById<TextView>(com.obvaria.sbt_integration.R.id.txtStartDate).text.toString(),"",dialogConfirm)
                }
            }

        })


        // Closing goes through cancel() rather than dismiss(), so the cancel listener below runs.
        dialogConfirm.findViewById<ImageView>(com.obvaria.sbt_integration.R.id.imgClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogConfirm.cancel()
            }
        })
        // Runs on cancel (close icon, back press or outside touch) but not on the dismiss() after
        // a successful save, turning the switch back off because no assignment was made.
        dialogConfirm.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                switchAssign.isChecked = false
            }
        })
        // Window settings are applied after show(); the transparent background lets the dialog
        // layout's own shape show through.
        dialogConfirm.show()
        val window = dialogConfirm.getWindow()
        val wlp = window!!.getAttributes()
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogConfirm.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Converts each display date back to yyyy-MM-dd before sending, so the text must still be in
     * dd/MM/yyyy form; the constant 2 goes with every save. On success the list is reloaded and
     * the dialog dismissed; on failure the dialog stays open with its progress bar hidden.
     */
    private fun assignDropoff(idRoute: Int, dateStart: String, dateEnd: String, dialog: Dialog) {
           if(dateEnd!=""){
               val api = buildApiClient(this)
               val saveDropoff = api?.postSaveDropoff(idStudentSelected,idRoute,2,simpleDB.format(simplePretty.parse(dateStart)),simpleDB.format(simplePretty.parse(dateEnd)))
               saveDropoff?.enqueue(object: Callback<ResponseBody> {
                   override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                       if(response.isSuccessful){
                           showSuccessToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.settings_saved))
                           getRoutesDropoff()
                           dialog.dismiss()
                       }
                   }

                   override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                       showFailToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.connect_error))
                       dialog.findViewById<ProgressBar>(com.obvaria.sbt_integration.R.id.progressBar1).visibility = View.GONE
                   }

               })
           }else{
               val api = buildApiClient(this)
               val saveDropoff = api?.postSaveDropoff(idStudentSelected,idRoute,2,simpleDB.format(simplePretty.parse(dateStart)),"")
               saveDropoff?.enqueue(object: Callback<ResponseBody> {
                   override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                       if(response.isSuccessful){
                           showSuccessToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.settings_saved))
                           getRoutesDropoff()
                           dialog.dismiss()
                       }
                   }

                   override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                       showFailToast(this@ArrivingDropActivity,this@ArrivingDropActivity.getString(com.obvaria.sbt_integration.R.string.connect_error))
                       dialog.findViewById<ProgressBar>(com.obvaria.sbt_integration.R.id.progressBar1).visibility = View.GONE
                   }
               })
           }

    }

    /**
     * Holder type handed to the adapter by class reference; the !! lookups fail at construction if
     * the item layout lacks any of these views.
     */
    class ViewHolderImpl (val view: View): RecyclerView.ViewHolder(view){
        val lblRoute: TextView = view.findViewById<TextView>(com.obvaria.sbt_integration.R.id.lblRoute)!!
        val lblDate: TextView = view.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblDate)!!
        val switchAssign: Switch = view.findViewById<Switch>(com.obvaria.sbt_integration.R.id.switchAssign)!!
    }

}
