/*
 * Collects a request to move a child from one of its assigned routes to another route, separately
 * for inbound and outbound trips, and posts it to the server. Two ChangeRoute objects, inbound and
 * outbound, hold the form's values. Every spinner, checkbox and date handler writes into the
 * object for the visible panel, which it finds by testing whether belowInbound is visible. Route
 * lists come from two asynchronous calls: one returns all routes and the other returns the routes
 * assigned to the chosen child. Each call fills its spinners when it answers, and picking a new
 * route then fills both stop spinners with that route's stops. The request button validates the
 * active object, sends its fields in one call and shows a progress bar until the reply arrives.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChangeRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice

import kotlinx.android.synthetic.main.activity_change_route.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import okhttp3.ResponseBody

class ChangeRouteActivity : AppCompatActivity() {

    /**
     * Name of the preferences file that onCreate reads for the two accessibility flags.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    var prefs: SharedPreferences? = null

    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Both calendars are created when the activity is built. setupView later resets the start to
     * now. The end changes only through its picker, or when a new start day passes it.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Filled from the intent's childs extra. The child spinner's positions map straight onto
     * indexes in this list, because that spinner has no blank entry.
     */
    var childs = arrayListOf<ChildSbt>()
    /**
     * All routes from getRoutes, split by direction. The new-route spinner's positions index these
     * lists directly.
     */
    var routesInbound = arrayListOf<Route>()
    var routesOutbound = arrayListOf<Route>()
    /**
     * Routes the selected child is on, replaced each time getRoutesAssigned answers. When there
     * are two or more, the old-route spinner shows a blank entry first, so spinner positions run
     * one ahead of indexes here.
     */
    var routesInboundAssigned = arrayListOf<Route>()
    var routesOutboundAssigned = arrayListOf<Route>()
    /**
     * Assigned by both getRoutes and getRoutesAssigned. Each copies its lists out at once, so a
     * later response overwriting this field does not change lists already taken.
     */
    lateinit var routeChange: RouteChange
    /**
     * Stops of the route last chosen in the new-route spinner. Both stop listeners read this list
     * by position, so it must match the adapters those spinners currently hold.
     */
    var stops = arrayListOf<Stop>()
    /**
     * Pending inbound request. Its week days start as Monday to Friday and stay that way until a
     * day box is clicked, because checkWeekDays only runs on a click.
     */
    var inbound = ChangeRoute(-1,"","",-1,-1,-1,-1,1,"monday,tuesday,wednesday,thursday,friday","")
    /**
     * Pending outbound request, kept apart from inbound so that switching panels does not lose
     * what was entered for the other direction.
     */
    var outbound = ChangeRoute(-1,"","",-1,-1,-1,-1,1,"monday,tuesday,wednesday,thursday,friday","")

    /**
     * setupView runs first so the lateinit startDate and endDate listeners exist before either
     * date field can be clicked, and so both date labels are filled at once. The two accessibility
     * checks need prefs, which is set just above them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_route)

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // With the contrast flag on, the header, the request button, the discard button's text and
        // the status bar all take the contrast colour.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            headerChange.setBackgroundColor(getColor(R.color.sbtContrast))
            btnRequestChangeRouteSbt.setBackgroundColor(getColor(R.color.sbtContrast))
            btnDiscardChangeRouteSbt.setTextColor(getColor(R.color.sbtContrast))
            val window: Window = window
            window.statusBarColor = getColor(R.color.sbtContrast)
        }

        // Reads the screen title aloud when the voice flag is set.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, getString(R.string.change_route))
        }

        setupView()
        clicks()
        clicksSpinner()
    }

    /**
     * Attaches every spinner listener and both date-field pickers, and starts the two route
     * downloads. The listeners are registered right after the calls are queued, so they are in
     * place before any response can rebuild a spinner.
     */
    private fun clicksSpinner() {
        // The childs[0] read below needs this extra to carry at least one child.
        if(intent.getSerializableExtra("childs") != null){
            var childsNames = arrayListOf<String?>()
            childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
            childs.forEach {
                childsNames.add(it.name)
            }
            setupSpn(findViewById(R.id.spnSelectChildChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, childsNames )
        }
        // Both calls are asynchronous. The spinners they feed stay empty until each response
        // arrives.
        getRoutes()
        // Loads the assigned routes of the first child, which matches the child spinner's starting
        // position 0. The child listener requests them again whenever a child is selected.
        getRoutesAssigned(childs[0].idStudent)
        // Position 0 is Permanent and position 1 is Customize. The period listener relies on these
        // positions.
        setupSpn(findViewById(R.id.spnSelectPeriodChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, listOf("Permanent", "Customize"))

        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Opens at the stored start day. The chosen day goes to the startDate listener
                    // created in setupView.
                    var datePicker = DatePickerDialog(
                        this@ChangeRouteActivity,
                        R.style.AppThemeDatePicker,
                        startDate,
                        startDayCalendar.get(Calendar.YEAR),
                        startDayCalendar.get(Calendar.MONTH),
                        startDayCalendar.get(Calendar.DAY_OF_MONTH)
                    )
                    // The start picker cannot go earlier than today.
                    datePicker.datePicker.minDate = System.currentTimeMillis()
                    datePicker.show()
                }
            }
        )

        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Opens at the stored end day. The chosen day goes to the endDate listener
                    // created in setupView.
                    var datePicker = DatePickerDialog(
                        this@ChangeRouteActivity,
                        R.style.AppThemeDatePicker,
                        endDate,
                        endDayCalendar.get(Calendar.YEAR),
                        endDayCalendar.get(Calendar.MONTH),
                        endDayCalendar.get(Calendar.DAY_OF_MONTH)
                    )
                    // The end picker's minimum is the start date, so the end date cannot be picked
                    // before the start date. A start moved past an end picked earlier moves the
                    // end with it.
                    datePicker.datePicker.minDate = startDayCalendar.timeInMillis
                    datePicker.show()
                }
            }
        )

        spnSelectPeriodChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                // The extra period options are shown only for Customize.
                if (pos == 0){
                    findViewById<ConstraintLayout>(R.id.clPeriodExtrasChangeRouteSbt).visibility = View.GONE
                }else{
                    findViewById<ConstraintLayout>(R.id.clPeriodExtrasChangeRouteSbt).visibility = View.VISIBLE
                }
                // Permanent has no end date (exception 0, sent as 0000-00-00); Customize starts
                // with one, which the exception box can then take off.
                inbound.exception = if (pos == 0) 0 else 1
                outbound.exception = inbound.exception
                // When this changes the box's state, its change listener also runs. That listener
                // enables or disables the end-date field and writes exception again, into the
                // active object only.
                chkExceptionChangeRouteSbt.isChecked = pos != 0
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnNewRouteChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                // The position indexes routesInbound or routesOutbound directly, because the
                // new-route spinner has no blank entry. Rebuilding both stop spinners resets them
                // to their first entry, so the stop listeners then write that route's first stop
                // into the active object.
                if (belowInbound.visibility == View.VISIBLE){
                    inbound.idNewRoute = routesInbound[pos].idRoute
                    // stops is replaced before the stop spinners get new adapters, because their
                    // listeners read it by position.
                    stops = routesInbound[pos].stops as ArrayList<Stop>

                    var stopsNames = arrayListOf<String?>()
                    stops.forEach {
                        stopsNames.add(it.name)
                    }

                    setupSpn(findViewById(R.id.spnStopUpChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, stopsNames )
                    setupSpn(findViewById(R.id.spnStopDownChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, stopsNames )

                }else{
                    outbound.idNewRoute = routesOutbound[pos].idRoute
                    stops = routesOutbound[pos].stops as ArrayList<Stop>

                    var stopsNames = arrayListOf<String?>()
                    stops.forEach {
                        stopsNames.add(it.name)
                    }
                    setupSpn(findViewById(R.id.spnStopUpChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, stopsNames )
                    setupSpn(findViewById(R.id.spnStopDownChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, stopsNames )

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnOldRouteChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                // With more than one assigned route, position 0 is an empty entry meaning no route chosen
                if (belowInbound.visibility == View.VISIBLE){
                    if (routesInboundAssigned.size > 1){
                        if (pos == 0){
                            inbound.idOldRoute = -1
                        }else{
                            // For example, two assigned routes A and B are shown as "", A, B.
                            // Position 2 picks routesInboundAssigned[1], which is route B.
                            inbound.idOldRoute = routesInboundAssigned[pos-1].idRoute
                        }
                    }else{
                        // With exactly one assigned route there is no blank entry, so position 0
                        // is that route and it becomes the old route as soon as the spinner
                        // reports it.
                        inbound.idOldRoute = routesInboundAssigned[pos].idRoute
                    }
                }else{
                    if (routesOutboundAssigned.size > 1){
                        if (pos == 0){
                            outbound.idOldRoute = -1
                        }else{
                            // Same offset as inbound: position n is outbound route n-1, because of
                            // the blank first entry.
                            outbound.idOldRoute = routesOutboundAssigned[pos-1].idRoute
                        }
                    }else{
                        outbound.idOldRoute = routesOutboundAssigned[pos].idRoute
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnSelectChildChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE){
                    // The student id goes only into the active object. Switching panels copies it
                    // across in clicks().
                    inbound.idStudent = childs[pos].idStudent
                }else{
                    outbound.idStudent = childs[pos].idStudent
                }
                // Reloads the assigned routes for this child. This rebuilds the old-route spinner
                // of the active panel and resets its choice.
                getRoutesAssigned(childs[pos].idStudent)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnStopUpChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE){
                    // The position refers to stops, the stop list of the new route picked last.
                    inbound.idStopUp = stops[pos].idStop
                }else{
                    outbound.idStopUp = stops[pos].idStop
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnStopDownChangeRouteSbt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener  {
            override fun onItemSelected(adapterView: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE){
                    inbound.idStopDown = stops[pos].idStop
                }else{
                    outbound.idStopDown = stops[pos].idStop
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Fetches every route, split into inbound and outbound lists. The new-route spinner is filled
     * here with the inbound names. The outbound list is only shown when the outbound panel is
     * opened. A non-successful response changes nothing and shows no message. Only a network
     * failure shows the connection toast.
     */
    private fun getRoutes() {
        var api = buildApiClient(this)!!
        api.getRoutes().enqueue(object : Callback<RouteChange> {
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful) {
                    routeChange = response.body()!!
                    routesInbound = routeChange.inbound as ArrayList<Route>
                    routesOutbound = routeChange.outbound as ArrayList<Route>
                    var routeNames = arrayListOf<String?>()
                    routesInbound.forEach {
                        routeNames.add(it.name)
                    }
                    setupSpn(findViewById(R.id.spnNewRouteChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, routeNames )
                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Fetches the routes the given student is on and refreshes only the active panel's old-route
     * spinner. The other panel's spinner is rebuilt from the stored list when that panel is
     * opened.
     */
    private fun getRoutesAssigned(id: Int) {
        var api = buildApiClient(this)!!
        api.postGetRoutesAssigned(id).enqueue(object : Callback<RouteChange> {
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful) {
                    routeChange = response.body()!!
                    routesInboundAssigned = routeChange.inbound as ArrayList<Route>
                    routesOutboundAssigned = routeChange.outbound as ArrayList<Route>

                    if(belowInbound.visibility == View.VISIBLE){
                        var routeNames = arrayListOf<String?>()
                        routesInboundAssigned.forEach {
                            routeNames.add(it.name)
                        }
                        // The blank first entry is added only for two or more routes, so the user
                        // has to choose one. The old-route listener's pos-1 offset depends on this
                        // same rule.
                        if (routeNames.size > 1 ){
                            routeNames.add(0,"")
                        }
                        // With no assigned route the spinner is empty and reports no selection.
                        // Setting -1 here makes the request button refuse with
                        // must_select_old_route.
                        if (routeNames.isEmpty()){
                            inbound.idOldRoute = -1
                        }
                        setupSpn(findViewById(R.id.spnOldRouteChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, routeNames )
                    }else{
                        var routeNames = arrayListOf<String?>()
                        routesOutboundAssigned.forEach {
                            routeNames.add(it.name)
                        }
                        // Same blank-entry rule as the inbound branch.
                        if (routeNames.size > 1 ){
                            routeNames.add(0,"")
                        }
                        if (routeNames.isEmpty()){
                            outbound.idOldRoute = -1
                        }
                        setupSpn(findViewById(R.id.spnOldRouteChangeRouteSbt),R.layout.item_spinner, R.id.lblTextSpinner, routeNames )
                    }

                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Rebuilds the day list from all seven boxes on every click, so the result follows
     * Monday-to-Sunday order rather than click order. For example, checking Friday and then Monday
     * gives "monday,friday". With no box checked the result is an empty string, which the request
     * button rejects with select_day_least. Only the active object is written.
     */
    fun checkWeekDays(){
        var weeks = ""
        if (chkMondayChangeRouteSbt.isChecked){
            // The comma is added only after the first day, so the string never starts with one.
            weeks += "${if (weeks.isEmpty()) "monday" else ",monday"}"
        }
        if (chkTuesdayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "tuesday" else ",tuesday"}"
        }
        if (chkWednesdayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "wednesday" else ",wednesday"}"
        }
        if (chkThursdayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "thursday" else ",thursday"}"
        }
        if (chkFridayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "friday" else ",friday"}"
        }
        if (chkSaturdayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "saturday" else ",saturday"}"
        }
        if (chkSundayChangeRouteSbt.isChecked){
            weeks += "${if (weeks.isEmpty()) "sunday" else ",sunday"}"
        }
        if (belowInbound.visibility == View.VISIBLE){
            inbound.weekDays = weeks
        }else{
            outbound.weekDays = weeks
        }
    }

    /**
     * Attaches the panel toggles, the seven day boxes, both close buttons, the request button and
     * the exception box.
     */
    private fun clicks() {
        rlInboundSbt.setOnClickListener {
            // On a real switch, the student chosen on the other panel carries over. The check
            // skips the copy when this panel is already open.
            if (belowInbound.visibility != View.VISIBLE) inbound.idStudent = outbound.idStudent

            // Visibility flips before the spinners get new adapters, so the selection callbacks
            // set off by setupSpn write into the inbound object.
            belowInbound.visibility = View.VISIBLE
            belowOutbound.visibility = View.GONE

            var routesInboundNames = arrayListOf<String?>()
            routesInbound.forEach {
                routesInboundNames.add(it.name)
            }

            var routesInboundAssNames = arrayListOf<String?>()
            routesInboundAssigned.forEach {
                routesInboundAssNames.add(it.name)
            }
            // Same blank-entry rule as in getRoutesAssigned, so the old-route listener's offset
            // stays correct.
            if (routesInboundAssNames.size > 1 ){
                routesInboundAssNames.add(0,"")
            }
            if (routesInboundAssNames.isEmpty()){
                inbound.idOldRoute = -1
            }

            setupSpn(spnNewRouteChangeRouteSbt,R.layout.item_spinner, R.id.lblTextSpinner,routesInboundNames)
            setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner, R.id.lblTextSpinner,routesInboundAssNames)
            // Writes the current start and end dates into the now active object. Otherwise that
            // object would keep the dates from when its panel was last active.
            updateLabel()
        }

        rlOutBoundSbt.setOnClickListener {
            // Mirror of the inbound toggle, with the lists and the object swapped.
            if (belowOutbound.visibility != View.VISIBLE) outbound.idStudent = inbound.idStudent

            belowInbound.visibility = View.GONE
            belowOutbound.visibility = View.VISIBLE

            var routesOutboundNames = arrayListOf<String?>()
            routesOutbound.forEach {
                routesOutboundNames.add(it.name)
            }

            var routesOutboundAssNames = arrayListOf<String?>()
            routesOutboundAssigned.forEach {
                routesOutboundAssNames.add(it.name)
            }
            if (routesOutboundAssNames.size > 1 ){
                routesOutboundAssNames.add(0,"")
            }
            if (routesOutboundAssNames.isEmpty()){
                outbound.idOldRoute = -1
            }
            setupSpn(spnNewRouteChangeRouteSbt,R.layout.item_spinner, R.id.lblTextSpinner,routesOutboundNames)
            setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner, R.id.lblTextSpinner,routesOutboundAssNames)
            updateLabel()
        }

        // Each day box recomputes the whole list rather than toggling a single day.
        chkMondayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkTuesdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkWednesdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkThursdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkFridayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkSaturdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkSundayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }

        btnCloseChangeRouteSbt.setOnClickListener {
            finish()
        }

        btnDiscardChangeRouteSbt.setOnClickListener {
            finish()
        }

        // Checks, in order, for an old route, at least one day and a non-empty reason, and shows
        // the toast for the first check that fails. The new route and both stops are sent as they
        // stand.
        btnRequestChangeRouteSbt.setOnClickListener {
            if (belowInbound.visibility == View.VISIBLE){
                if (inbound.idOldRoute != -1){
                    if (inbound.weekDays.isNotEmpty()){
                        if (txtReasonChangeRouteSbt.text.isNotEmpty()){
                            // Without an exception the change has no end date
                            if (inbound.exception == 0){
                                inbound.dateEnd = "0000-00-00"
                            }else{
                                // updateLabel rewrites dateEnd from the end calendar. This undoes
                                // a 0000-00-00 left behind by an earlier send made with exception
                                // 0.
                                updateLabel()
                            }
                            // The button stays disabled while the call is in flight, so a second
                            // tap cannot send the request again. Both callbacks hide the bar and
                            // re-enable the button.
                            pbRequest.visibility = View.VISIBLE
                            btnRequestChangeRouteSbt.isEnabled = false
                            var api = buildApiClient(this)!!
                            // The reason is read from the text box at send time and is never
                            // stored in the object.
                            api.postNewChangeRoute(
                                inbound.idStudent,
                                inbound.dateStart,
                                inbound.dateEnd,
                                inbound.idNewRoute,
                                inbound.idOldRoute,
                                inbound.idStopUp,
                                inbound.idStopDown,
                                inbound.exception,
                                inbound.weekDays,
                                txtReasonChangeRouteSbt.text.toString()
                            ).enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    pbRequest.visibility = View.GONE
                                    btnRequestChangeRouteSbt.isEnabled = true
                                    // A non-successful HTTP response shows the same failure
                                    // message as a network failure.
                                    if (response.isSuccessful) {
                                        showSuccessToast(this@ChangeRouteActivity, getString(R.string.inbound_sent))
                                    }else{
                                        showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                    }
                                }
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    pbRequest.visibility = View.GONE
                                    btnRequestChangeRouteSbt.isEnabled = true
                                    showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                }
                            })
                        }else{
                            showFailToast(this@ChangeRouteActivity, getString(R.string.write_reason))
                        }
                    }else{
                        showFailToast(this@ChangeRouteActivity, getString(R.string.select_day_least))
                    }
                }else{
                    showFailToast(this@ChangeRouteActivity, getString(R.string.must_select_old_route))
                }
            }else{
                // Same checks, end-date handling and call as the inbound branch, using the
                // outbound object and the outbound success message.
                if (outbound.idOldRoute != -1){
                    if (outbound.weekDays.isNotEmpty()){
                        if (txtReasonChangeRouteSbt.text.isNotEmpty()){
                            if (outbound.exception == 0){
                                outbound.dateEnd = "0000-00-00"
                            }else{
                                updateLabel()
                            }
                            pbRequest.visibility = View.VISIBLE
                            btnRequestChangeRouteSbt.isEnabled = false
                            var api = buildApiClient(this)!!
                            api.postNewChangeRoute(
                                outbound.idStudent,
                                outbound.dateStart,
                                outbound.dateEnd,
                                outbound.idNewRoute,
                                outbound.idOldRoute,
                                outbound.idStopUp,
                                outbound.idStopDown,
                                outbound.exception,
                                outbound.weekDays,
                                txtReasonChangeRouteSbt.text.toString()
                            ).enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    pbRequest.visibility = View.GONE
                                    btnRequestChangeRouteSbt.isEnabled = true
                                    if (response.isSuccessful){
                                        showSuccessToast(this@ChangeRouteActivity, getString(R.string.outbound_sent))
                                    }else{
                                        showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    pbRequest.visibility = View.GONE
                                    btnRequestChangeRouteSbt.isEnabled = true
                                    showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                }
                            })

                        }else{
                            showFailToast(this@ChangeRouteActivity, getString(R.string.write_reason))
                        }
                    }else{
                        showFailToast(this@ChangeRouteActivity, getString(R.string.select_day_least))
                    }
                }else{
                    showFailToast(this@ChangeRouteActivity, getString(R.string.must_select_old_route))
                }
            }
        }

        // Unchecking disables the end-date field and sets exception 0, so the request sends
        // 0000-00-00 as its end date. Checking does the reverse. Unlike the period spinner, which
        // sets both objects, this listener writes only the active one.
        chkExceptionChangeRouteSbt.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).isEnabled = isChecked
                    if (belowInbound.visibility == View.VISIBLE){
                        inbound.exception = if (isChecked) 1 else 0
                    }else{
                        outbound.exception = if (isChecked) 1 else 0
                    }
                }
            }
        )
    }

    /**
     * Resets the start day to now, shows both dates and creates the two picker listeners. The
     * listeners pass monthOfYear straight into Calendar.MONTH, because the picker and Calendar
     * both count months from 0.
     */
    private fun setupView() {
        val window = window

        startDayCalendar.time = Date()

        updateLabel()

        startDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                startDayCalendar.set(Calendar.YEAR, year)
                startDayCalendar.set(Calendar.MONTH, monthOfYear)
                startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The comparison includes the time of day, and copying timeInMillis gives the end
                // the start's time as well.
                if (endDayCalendar.before(startDayCalendar)) {
                    endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
                }
                // Both labels are redrawn because the end may have moved too.
                updateLabel()
            }
        endDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                endDayCalendar.set(Calendar.YEAR, year)
                endDayCalendar.set(Calendar.MONTH, monthOfYear)
                endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // There is no comparison with the start here. The end picker's minDate keeps the
                // end from going earlier than the start.
                updateLabel()
            }
    }

    /**
     * Formats both calendars twice. dd/MM/yyyy goes into the on-screen fields, and yyyy-MM-dd goes
     * into the active object's dateStart and dateEnd, which are the strings sent in the request.
     * The server format is fixed to Locale.US, so its output does not depend on the device locale.
     * Picker dates reach the objects only through this method, which is why the panel toggles and
     * the request button call it.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yyyy"
        val myFormatBack = "yyyy-MM-dd"
        val sdf = SimpleDateFormat(myFormat)
        val sdfBack = SimpleDateFormat(myFormatBack, Locale.US)
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = sdf.format(startDayCalendar.time)
        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = sdf.format(endDayCalendar.time)
        // Only the active panel's object is updated. The other object keeps its last dates until
        // its panel is opened.
        if (belowInbound.visibility == View.VISIBLE){
            inbound.dateStart = sdfBack.format(startDayCalendar.time)
            inbound.dateEnd = sdfBack.format(endDayCalendar.time)
        }else{
            outbound.dateStart = sdfBack.format(startDayCalendar.time)
            outbound.dateEnd = sdfBack.format(endDayCalendar.time)
        }
    }

    /**
     * Puts the list into the spinner through an ArrayAdapter that uses the same item layout for
     * the closed view and the drop-down, showing each string in the idLblItemSPn text view.
     * Replacing the adapter resets the selection. When the list is not empty, the spinner's
     * item-selected listener then runs for the first entry, which is how the listeners above pick
     * up default values.
     */
    private fun setupSpn(
        idSpn: Spinner,
        layoutItemSpn: Int,
        idLblItemSPn: Int,
        myList: List<String?>
    ) {
        val adapter = ArrayAdapter(this, layoutItemSpn, idLblItemSPn, myList)
        adapter.setDropDownViewResource(layoutItemSpn)
        idSpn.adapter = adapter
    }
}
