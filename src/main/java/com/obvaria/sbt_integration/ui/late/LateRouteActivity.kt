/*
 * Lists the late routes, lets the account assign the chosen child to one of them or cancel the
 * child's current one, and hosts the app's slide-in menu and notifications panel. onCreate
 * inflates both overlays and wires them, then loadData fetches students and routes. fillViews
 * picks a child, and drawRoutes marks that child's route as cancellable and every other route as
 * assignable. The assign dialog gathers stops, a date range and weekdays, shows a map whose
 * markers onMapReady draws from selectedRoute, and posts the request. A successful assign or
 * unassign calls loadData again, and the overlays are added to or removed from the root layout one
 * at a time.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Message
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.StudentLate
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso

import es.renvaria.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar

import jp.wasabeef.blurry.Blurry

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is itself the map callback passed to getMapAsync, so onMapReady runs for the map of
 * each assign dialog that is opened.
 */
class LateRouteActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Set only in onMapReady. It stays null until the first dialog map is ready, so until then the
     * stop spinners skip their camera moves. Afterwards it points to the last map that became
     * ready.
     */
    private var gmap: GoogleMap? = null

    /**
     * Children returned by getInfoLate, in the same order as the child spinner, so a spinner
     * position indexes straight into this list. Each successful load replaces the whole list.
     */
    private var students = arrayListOf<StudentLate>()
    /**
     * All late routes from the same response; loadData swaps in a new list rather than changing
     * this one in place.
     */
    var routes = arrayListOf<Route>()

    /**
     * Route of the most recently opened assign dialog. It is set before that dialog's map is
     * requested so onMapReady can read its stops. Reading it before any dialog has opened throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedRoute: Route
    /**
     * idStudent of the child whose routes are shown, sent with both the assign and unassign
     * requests; 0 until fillViews or the spinner sets it.
     */
    var selectedChild = 0

    /**
     * Side menu overlay, inflated once in onCreate and attached to the root only while open. Later
     * accesses use !!, so it must be inflated before setupProfile and clicks run.
     */
    var viewMenu: View? = null
    /**
     * Notifications panel overlay, inflated once in onCreate and attached to the root only while
     * open. setupNotifications and clicks dereference it with !!.
     */
    var viewNotifications: View? = null

    /**
     * Rebuilt on every drawRoutes call, because the row binding captures that call's idRoute.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * MapView of the latest assign dialog; each new dialog replaces it.
     */
    private lateinit var mapViewActivity: MapView

    /**
     * Date-set listeners for the start and end pickers. They are recreated in each
     * showDialogAssign so they write to that dialog's text views.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * Chosen start and end days, both starting at the current time. Because they are activity
     * fields they keep their values after a dialog closes, so the next dialog opens with the
     * previous range.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Order matters here. Both overlays are inflated before setupProfile, setupNotifications and
     * clicks, which look up views inside them. setSupportActionBar makes the bottom app bar the
     * host of the options menu. checkPermissionSTA then reveals the child chooser for USER
     * accounts, and loadData starts the asynchronous fetch whose callback fills the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_late_route)

        // Inflated against the root ConstraintLayout without attaching, so the view gets that
        // parent's layout params but stays off screen until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(
            R.layout.nav_menu, findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false
        )

        // Inflated the same way as the menu; openNotifications adds it to the root later.
        viewNotifications = LayoutInflater.from(this).inflate(
            R.layout.nav_notifications, findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false
        )

        setupProfile()
        setupNotifications()
        setSupportActionBar(findViewById(R.id.bottom_appbar))
        clicks()
        checkPermissionSTA()
        loadData()
    }

    /**
     * The floating button finishes the activity, and the app bar's navigation icon opens the menu.
     * A tap on an overlay's background layout closes that overlay, and the about and privacy rows
     * open their targets.
     */
    private fun clicks() {
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }

        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }

        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            // When the build's about value is set, that address opens in a browser; otherwise the
            // in-app AboutUsActivity is used.
            if(BuildConfig.about != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.about))
                startActivity(intent)
            }else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://bus-app.example/privacy-policy.html"))
            startActivity(intent)
        }
    }

    /**
     * Fetches students and late routes in one request. On a successful response both lists are
     * replaced and fillViews redraws the screen. A non-successful response changes nothing and
     * shows nothing, and a network failure shows the connection toast. When buildApiClient returns
     * null, no request is made.
     */
    fun loadData() {
        val api = buildApiClient(this)
        val call = api?.getInfoLate()
        call?.enqueue(object : Callback<InfoLate> {
            override fun onResponse(call: Call<InfoLate>, response: Response<InfoLate>) {
                if (response.isSuccessful) {
                    // Both lists are read through !!, so a successful body without either list
                    // throws here before fillViews runs.
                    students = response.body()?.students!!
                    routes = response.body()?.lateRoutes!!
                    fillViews()
                }
            }

            override fun onFailure(call: Call<InfoLate>, t: Throwable) {
                showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * For student accounts it selects the first returned student and draws that student's routes
     * at once, since the child chooser is made visible only for USER accounts. For every account
     * it then fills the spinner with student names in list order. The listener is set before the
     * adapter, so the spinner's own initial selection of position 0 is caught and draws that
     * child's routes.
     */
    private fun fillViews() {
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            selectedChild = students[0].idStudent
            drawRoutes(students[0].idRouteLate)
        }

        val items = arrayListOf<String>()
        for (student in students) {
            items.add(student.name)
        }

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, items)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Example: with students A (id 4, late route 9) and B (id 6, late route 2), choosing B
            // sets selectedChild to 6 and redraws with route 2 as the assigned one.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                selectedChild = students[pos].idStudent
                drawRoutes(students[pos].idRouteLate)
            }
        }
        findViewById<Spinner>(R.id.spnChildChoose).adapter = adapter
    }

    /**
     * Rebuilds the list for idRoute, the route currently assigned to selectedChild. Example: with
     * idRoute 7 and routes of ids 5 and 7, the row for 7 shows the cancel button and ignores row
     * taps. The row for 5 shows the arrow and opens the assign dialog when tapped. The empty label
     * is visible only when routes has no entries.
     */
    private fun drawRoutes(idRoute: Int) {
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyRoutes).layoutManager = mLayoutManager

        mAdapter = object :
            RecyclerAdapter<ViewHolderImpl>(routes, R.layout.item_late_route, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                val route = routes[position]
                holder.lblTitle.text = route.name
                // The route already assigned to the child can only be cancelled
                if (route.idRoute == idRoute) {
                    holder.imgRight.visibility = View.GONE
                    holder.btnCancel.visibility = View.VISIBLE
                    // Holders are recycled, so the row listener must be cleared; otherwise a
                    // holder that earlier showed an assignable route would keep opening the assign
                    // dialog.
                    holder.clRoute.setOnClickListener(null)
                    holder.btnCancel.setOnClickListener {
                        showDialogDelete(route.idRoute)
                    }
                } else {
                    holder.imgRight.visibility = View.VISIBLE
                    holder.btnCancel.visibility = View.GONE
                    holder.clRoute.setOnClickListener {
                        showDialogAssign(route)
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyRoutes).adapter = mAdapter

        if (routes.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyRoutes).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyRoutes).visibility = View.GONE
        }
    }

    /**
     * Builds and shows the assign dialog for one route. selectedRoute is set first because
     * onMapReady reads its stops once the map loads. The pickup and drop-off stop ids and the
     * weekday list live in locals captured by the listeners, and btnAssign reads them when tapped,
     * so the request carries the last choices made.
     */
    fun showDialogAssign(route: Route) {
        selectedRoute = route
        val dialogAssignAdultCard = Dialog(this)
        dialogAssignAdultCard.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAssignAdultCard.setContentView(R.layout.dialog_assign_lateroute)
        dialogAssignAdultCard.show()

        val btnClose = dialogAssignAdultCard.findViewById<ImageView>(R.id.imgClose)
        val spnPickUpChoose = dialogAssignAdultCard.findViewById<Spinner>(R.id.spnPickUpChoose)
        val btnAssign = dialogAssignAdultCard.findViewById<Button>(R.id.btnAssign)
        mapViewActivity = dialogAssignAdultCard.findViewById(R.id.mapView)
        val spnDropOffChoose = dialogAssignAdultCard.findViewById<Spinner>(R.id.spnDropOffChoose)
        val spnStartDateChangeRouteSbt = dialogAssignAdultCard.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val spnEndDateChangeRouteSbt = dialogAssignAdultCard.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val chkMondayChangeRouteSbt = dialogAssignAdultCard.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val chkTuesdayChangeRouteSbt = dialogAssignAdultCard.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val chkWednesdayChangeRouteSbt = dialogAssignAdultCard.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val chkThursdayChangeRouteSbt = dialogAssignAdultCard.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val chkFridayChangeRouteSbt = dialogAssignAdultCard.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        // sdf is the format shown to the user and df is the format sent. Example: day 7 of month 9
        // shows as 07/09/YYYY and is sent as YYYY-09-07.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val df = SimpleDateFormat("yyyy-MM-dd")
        // The picker's month is zero-based, like Calendar.MONTH, so it is stored unchanged. If the
        // new start falls after the end, the end is moved to the same instant. Example: moving the
        // start to the 10th while the end is on the 3rd leaves both on the 10th.
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            if (endDayCalendar.before(startDayCalendar)) endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            spnStartDateChangeRouteSbt.text = sdf.format(startDayCalendar.time)
            spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }
        // The start is left untouched here, because the end picker's minDate already keeps the end
        // from preceding the start.
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            spnStartDateChangeRouteSbt.text = sdf.format(startDayCalendar.time)
            spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }
        // The current range is shown before any pick, so the text that btnAssign parses is always
        // filled.
        spnStartDateChangeRouteSbt.text = sdf.format(startDayCalendar.time)
        spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        spnStartDateChangeRouteSbt.setOnClickListener {
            val datepickerdialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(
                Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The earliest pickable start is today.
            datepickerdialog.datePicker.minDate = System.currentTimeMillis()
            datepickerdialog.show()
        }
        spnEndDateChangeRouteSbt.setOnClickListener {
            val datepickerdialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(
                Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end cannot be picked earlier than the chosen start.
            datepickerdialog.datePicker.minDate = startDayCalendar.timeInMillis
            datepickerdialog.show()
        }

        // A MapView outside a map fragment needs its lifecycle calls forwarded by hand. onCreate
        // and onResume run at once because the dialog is already showing, and getMapAsync hands
        // the map to this activity's onMapReady.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialogAssignAdultCard.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // Captured into a local so the dismiss listener pauses and destroys this dialog's map,
        // even after a later dialog has replaced mapViewActivity.
        val dialogMapView = mapViewActivity
        dialogAssignAdultCard.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }

        // Both stay 0 until the stop spinners report a selection, which setting their adapters
        // triggers for position 0.
        var idStopFrom = 0
        var idStopTo = 0
        // Comma-separated list of the selected weekdays
        var crud = ""

        // Seeds the list from the state of the boxes at the moment the dialog is built, in
        // Monday-to-Friday order.
        when {
            chkMondayChangeRouteSbt.isChecked -> {
                crud += if (crud.isEmpty()) {
                    "monday"
                } else {
                    ",monday"
                }
            }
        }
        when {
            chkTuesdayChangeRouteSbt.isChecked -> {
                crud += if (crud.isEmpty()) {
                    "tuesday"
                } else {
                    ",tuesday"
                }
            }
        }
        when {
            chkWednesdayChangeRouteSbt.isChecked -> {
                crud += if (crud.isEmpty()) {
                    "wednesday"
                } else {
                    ",wednesday"
                }
            }
        }
        when {
            chkThursdayChangeRouteSbt.isChecked -> {
                crud += if (crud.isEmpty()) {
                    "thursday"
                } else {
                    ",thursday"
                }
            }
        }
        when {
            chkFridayChangeRouteSbt.isChecked -> {
                crud += if (crud.isEmpty()) {
                    "friday"
                } else {
                    ",friday"
                }
            }
        }

        // Checking a box appends its day, with a leading comma unless the list is empty.
        // Unchecking removes the day by trying the ",day", "day," and bare forms in turn. Example:
        // removing monday from "monday,friday" finds no ",monday", matches "monday," and leaves
        // "friday".
        chkMondayChangeRouteSbt.setOnClickListener {
            if (chkMondayChangeRouteSbt.isChecked){
                crud += if (crud.isEmpty()) {
                    "monday"
                } else {
                    ",monday"
                }
            }else {
                crud = crud.replace(",monday", "")
                crud = crud.replace("monday,", "")
                crud = crud.replace("monday", "")
            }
        }
        chkTuesdayChangeRouteSbt.setOnClickListener {
            if (chkTuesdayChangeRouteSbt.isChecked){
                crud += if (crud.isEmpty()) {
                    "tuesday"
                } else {
                    ",tuesday"
                }
            }else {
                crud = crud.replace(",tuesday","")
                crud = crud.replace("tuesday,","")
                crud = crud.replace("tuesday","")
            }
        }
        chkWednesdayChangeRouteSbt.setOnClickListener {
            if (chkWednesdayChangeRouteSbt.isChecked){
                crud += if (crud.isEmpty()) {
                    "wednesday"
                } else {
                    ",wednesday"
                }
            }else {
                crud = crud.replace(",wednesday","")
                crud = crud.replace("wednesday,", "")
                crud = crud.replace("wednesday", "")
            }
        }
        chkThursdayChangeRouteSbt.setOnClickListener {
            if (chkThursdayChangeRouteSbt.isChecked){
                crud += if (crud.isEmpty()) {
                    "thursday"
                } else {
                    ",thursday"
                }
            }else {
                crud = crud.replace(",thursday", "")
                crud = crud.replace("thursday,", "")
                crud = crud.replace("thursday", "")
            }
        }
        chkFridayChangeRouteSbt.setOnClickListener {
            if (chkFridayChangeRouteSbt.isChecked){
                crud += if (crud.isEmpty()) {
                    "friday"
                } else {
                    ",friday"
                }
            }else {
                crud = crud.replace(",friday", "")
                crud = crud.replace("friday,", "")
                crud = crud.replace("friday", "")
            }
        }

        btnClose.setOnClickListener {
            dialogAssignAdultCard.dismiss()
        }

        // Sends the child, the route, both stop ids, the two shown dates reparsed from dd/MM/yyyy
        // into yyyy-MM-dd, and the weekday list. Success means the body's success field equals the
        // string "true". The dialog then closes, the server message is shown and loadData
        // refreshes the routes. Any other reply, including one with no body, keeps the dialog open
        // and shows the server message or an empty toast.
        btnAssign.setOnClickListener {
            val api = buildApiClient(this)
            val call = api?.postAssignStudentLate(selectedChild, route.idRoute, idStopFrom, idStopTo, df.format(sdf.parse(spnStartDateChangeRouteSbt.text.toString())!!), df.format(sdf.parse(spnEndDateChangeRouteSbt.text.toString())!!), crud)
            call?.enqueue(object : Callback<Message> {
                override fun onResponse(call: Call<Message>, response: Response<Message>) {
                    if (response.body()?.success == "true") {
                        dialogAssignAdultCard.dismiss()
                        showSuccessToast(this@LateRouteActivity, response.body()?.message.orEmpty())
                        loadData()
                    } else {
                        showFailToast(this@LateRouteActivity, response.body()?.message.orEmpty())
                    }
                }

                override fun onFailure(call: Call<Message>, t: Throwable) {
                    showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
                }
            })
        }

        // Stop names follow route.stops order, so a spinner position maps straight to the stop at
        // that index.
        val tempAP = arrayListOf<String>()
        route.stops.forEach {
            tempAP.add(it.name)
        }

        val adapterAP = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, tempAP)
        adapterAP.setDropDownViewResource(R.layout.item_spinner)
        spnPickUpChoose.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            // Stores the pickup stop's id and, once the map is ready, centres that stop at zoom
            // 14.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                idStopFrom = route.stops[pos].idStop
                gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(route.stops[pos].latitude, route.stops[pos].longitude), 14f))
            }
        }
        spnPickUpChoose.adapter = adapterAP

        val tempDO = arrayListOf<String>()
        route.stops.forEach {
            tempDO.add(it.name)
        }

        val adapterDO = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, tempAP)
        adapterDO.setDropDownViewResource(R.layout.item_spinner)
        spnDropOffChoose.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Same for the drop-off stop: its id is kept for the request and the map moves to
                // it.
                idStopTo = route.stops[pos].idStop
                gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(route.stops[pos].latitude, route.stops[pos].longitude), 14f))
            }
        }
        spnDropOffChoose.adapter = adapterDO

        // A full-width window whose height fits its content, with a transparent background so the
        // layout's own shape shows.
        dialogAssignAdultCard.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogAssignAdultCard.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogAssignAdultCard.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Stores the map and adds one marker per stop of selectedRoute, titled with the stop name and
     * sharing a single icon. It reads selectedRoute instead of a parameter, so it marks the route
     * of the dialog that was opened last.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        val descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_1)

        for (stop in selectedRoute.stops) {
            gmap?.addMarker(
                MarkerOptions().position(LatLng(stop.latitude, stop.longitude))
                    .title(String.format("%s", stop.name)).icon(descriptor)
            )
        }
    }

    /**
     * Confirmation dialog for removing selectedChild from route idRoute. Accept posts the unassign
     * request, and a reply whose success field is "true" closes the dialog, shows the message and
     * reloads. Any other reply keeps the dialog open with the server message. Cancel only
     * dismisses.
     */
    fun showDialogDelete(idRoute: Int) {
        val dialogDeleteAdultCardd = Dialog(this)
        dialogDeleteAdultCardd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDeleteAdultCardd.setContentView(R.layout.dialog_unassign_lateroute)
        val btnCancel =
            dialogDeleteAdultCardd.findViewById<Button>(R.id.btnCancel)
        val btnAccept = dialogDeleteAdultCardd.findViewById<Button>(R.id.btnAccept)
        btnCancel.setOnClickListener {
            dialogDeleteAdultCardd.dismiss()
        }
        btnAccept.setOnClickListener {
            val api = buildApiClient(this)
            val call = api?.postUnassignStudentLate(idRoute, selectedChild)
            call?.enqueue(object : Callback<Message> {
                override fun onResponse(call: Call<Message>, response: Response<Message>) {
                    if (response.body()?.success == "true") {
                        dialogDeleteAdultCardd.dismiss()
                        showSuccessToast(this@LateRouteActivity, response.body()?.message.orEmpty())
                        loadData()
                    } else {
                        showFailToast(this@LateRouteActivity, response.body()?.message.orEmpty())
                    }
                }

                override fun onFailure(call: Call<Message>, t: Throwable) {
                    showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
                }

            })
        }

        dialogDeleteAdultCardd.show()
        dialogDeleteAdultCardd.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogDeleteAdultCardd.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogDeleteAdultCardd.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    /**
     * Only USER accounts get the child chooser made visible; other account types keep the
     * visibility set in the layout.
     */
    private fun checkPermissionSTA() {
        if (userLogged?.permission == UserTypes.USER.type) {
            findViewById<ConstraintLayout>(R.id.clChild).visibility = View.VISIBLE
        }
    }

    /**
     * Fills the side menu from userLogged and from the build's feature flags, then wires every
     * row. Every !! on userLogged throws if no user is set when the activity starts.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val facebookButton = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitterButton = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagramButton = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedinButton = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu!!.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val clLinks = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }

        // Feature rows are shown according to the build flags. Booking is then hidden again for
        // corporate passengers and students, whatever its flag says.
        rlMyBookings.visibility = if(BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if(BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if(BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if(BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        clLinks.visibility = if(BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }

        lblName.text = userLogged!!.name
        // The second line holds both surnames, separated by a space.
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            closeMenu()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }else if(userLogged?.permission == UserTypes.STUDENT.type) {
            rlBooking.visibility = View.GONE
        }

        rlBooking.setOnClickListener {
            // Accounts whose permission is "corporate" go to BookingActivity, and every other
            // account goes to BookingServiceActivity.
            if(userLogged?.permission == "corporate") {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            }else {
                val intent = Intent(this, BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Edit profile is opened for a result with request code 2.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: limits the chooser to email apps. The subject
            // names the user's first school, so the user must have at least one school.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }

        facebookButton.setOnClickListener {
            // Each social icon opens the first school's link only when that link is not empty;
            // with an empty link the tap does nothing.
            if(userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        twitterButton.setOnClickListener {
            if(userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        instagramButton.setOnClickListener {
            if(userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        linkedinButton.setOnClickListener {
            if(userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK removes every activity of the task, so Back
                // from the login screen cannot return here.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }

        rlPaymentMethods.setOnClickListener {
            val intent = Intent(this, PaymentMethodsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Fetches notifications for the "android" platform and fills the panel's list, showing the
     * empty label when there are none. The clear icon gets a listener holding the same list and
     * label. This runs only from onCreate, so the content loads once when the activity starts, not
     * each time the panel opens.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)

        imgClear.setOnClickListener(SetupNotificationsClickListener(this, recyNotifications, lblEmptyNotif))

        val api = buildApiClient(this)

        api!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                if (response.isSuccessful) {
                    val notifications = response.body()!!
                    val mLayoutManager = LinearLayoutManager(this@LateRouteActivity, RecyclerView.VERTICAL, false)
                    recyNotifications.layoutManager = mLayoutManager
                    val mAdapter = NotificationsAdapter(notifications, this@LateRouteActivity)
                    recyNotifications.adapter = mAdapter

                    if(notifications.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    }else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
            }
        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * The calendar item is visible only in builds that include the calendar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                // The calendar item is hidden when the build has no calendar, and a tap then opens
                // nothing.
                item.isVisible = BuildConfig.isCalendar
                if (BuildConfig.isCalendar) startActivity(Intent(this, CalendarActivity::class.java))
                true
            }

            R.id.app_bar_notification -> {
                openNotifications()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens only when neither overlay is attached, so the menu and the notifications panel never
     * stack. It blurs and tints the root, then slides the menu in from the start edge.
     * beginDelayedTransition runs before addView so the addition is animated.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
                TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.START)
                )
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)
            }
        }
    }

    /**
     * Removes the blur that openMenu added to the root and slides the menu out toward the start
     * edge.
     */
    private fun closeMenu() {
        Blurry.delete((findViewById<ConstraintLayout>(R.id.constraintLayoutHome)))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.START)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu)
    }

    /**
     * Uses the same guard as openMenu, so it does nothing while either overlay is open, and slides
     * the panel in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

                TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.END)
                )
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewNotifications)
            }
        }
    }

    /**
     * Removes the blur and slides the panel out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete((findViewById<ConstraintLayout>(R.id.constraintLayoutHome)))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.END)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewNotifications)
    }

    /**
     * Back closes the notifications panel if it is open, closes the menu if it is open, and only
     * otherwise leaves through super. With notifications open, the first branch runs. With the
     * menu open, neither of the first two branches runs and the last check closes the menu. With
     * nothing open, super runs and the last check finds no menu.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Looks up each row's views once, so binding only sets text, visibility and listeners. Its
     * class object is passed to RecyclerAdapter instead of being constructed here.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblRoute)
        val imgRight: ImageView = view.findViewById(R.id.imgRight)
        val clRoute: ConstraintLayout = view.findViewById(R.id.clRoute)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
    }
}
