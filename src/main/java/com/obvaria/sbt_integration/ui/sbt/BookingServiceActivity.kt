/*
 * Runs a screen where a parent, or a student, books school transport routes for their children.
 * The children list arrives first and fills the child spinner, which then fills the route-type
 * spinner. A postcode search dialog loads nearby stops into routesNear and shows them on a map.
 * Adding to the list prices each booking on the server and collects it in ordersBooking. From
 * there the flow either opens a checkout screen or posts all bookings at once, then shows
 * per-student date alerts or closes. Which branch runs is decided by BuildConfig.isPaymentMethods
 * and BuildConfig.idSchool.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.renvaria.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the map from the MapView inside the route dialog through onMapReady. All network calls
 * are asynchronous, and their callbacks update views on this activity.
 */
class BookingServiceActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Replaced as a whole by getChildren. Spinner positions map to indexes in this list through
     * childSelected.
     */
    private var childs: ArrayList<ChildHealth> = ArrayList()
    /**
     * Index into childs, or -1 when the spinner's "all" entry is picked, meaning one booking per
     * child.
     */
    private var childSelected = 0
    /**
     * Value 1 or 2, set from the route-type spinner and sent with the postcode route search. 1 is
     * chosen for the first listed type and 2 for the other.
     */
    var routeSelected = 1
    var prefs: SharedPreferences? = null
    private lateinit var mapViewActivity: MapView
    var gmap: GoogleMap? = null
    /**
     * Format used for dates sent to or received from the server. simplePretty is the day-first
     * format shown to the user, and dates are converted between the two.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Stops returned by the last postcode search. indexRouteSelection points into it and picks the
     * stop used for new bookings.
     */
    var routesNear = ArrayList<RouteBooking>()
    var indexRouteSelection = 0
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Bookings priced but not yet sent. It is also handed to, and returned from, the checkout
     * screen.
     */
    private var ordersBooking = ArrayList<OrderBooking>()
    /**
     * Period code sent as both typeDate and period: "1" to "4" from the radio buttons, or "day"
     * for one build. It also controls which route types loadRouteTypes lists.
     */
    private var dateType = "1"
    /**
     * Comma-separated weekday names rebuilt by checkWeekDays just before each add.
     */
    private var days = ""
    /**
     * Postcode of the last route search, copied into every OrderBooking built afterwards.
     */
    var currentPostcode = ""
    val PREFS_FILENAME = "SHARED_PREFERENCES"


    /**
     * Setup order matters: the student-only changes happen before any listener exists, and
     * getChildren starts the load that later fills both spinners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_service)

        // Students book only for themselves. The child picker, start date and period radio group
        // are hidden, and the period is fixed at "4".
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            findViewById<ConstraintLayout>(R.id.clChildChangeRouteSbt).visibility = View.GONE
            findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
            dateType = "4"
            findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
        }
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // Optional spoken screen title, enabled by a stored accessibility flag that defaults to
        // off.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, "Booking Service")
        }
        if (BuildConfig.isPaymentMethods) {
            findViewById<Button>(R.id.btnAddToList).text = getString(R.string.add_list)
        }
        getChildren()
        clicks()
    }

    /**
     * Wires every control on the main form. It runs once from onCreate, after the children request
     * has started but before it returns.
     */
    private fun clicks() {

        // The start date field begins at today. Its text is parsed back with simplePretty when a
        // booking is built, so it must keep that format.
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(Date())
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener {
            askForDate(
                this@BookingServiceActivity,
                findViewById(R.id.spnStartDateChangeRouteSbt),
                R.style.AppThemeDatePickerNote)
        }
        findViewById<TextView>(R.id.txtRouteChangeRouteSbt).setOnClickListener {
            showDialogSelectRoute()
        }
        // Each period radio button stores its code and rebuilds the route-type spinner, because
        // the allowed directions depend on the period.
        findViewById<RadioButton>(R.id.rb1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "1"
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
                loadRouteTypes()
            }
        }
        findViewById<RadioButton>(R.id.rb2).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "2"
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
                loadRouteTypes()
            }
        }
        findViewById<RadioButton>(R.id.rb3).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "3"
                loadRouteTypes()
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
            }
        }
        // Only for build idSchool 37 does this option use a "day" period and reveal the start date
        // picker. Otherwise it behaves like the other buttons, with code "4".
        findViewById<RadioButton>(R.id.rb4).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                if (BuildConfig.idSchool == 37) {
                    dateType = "day"
                    findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.VISIBLE
                } else
                    dateType = "4"
                loadRouteTypes()
            }
        }
        // Adding needs a chosen route, shown as text in txtRouteChangeRouteSbt, and at least one
        // weekday. The button is disabled so a second tap cannot send duplicate price requests
        // while one is running.
        findViewById<Button>(R.id.btnAddToList).setOnClickListener {
            if (findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text.isNotEmpty()) {
                checkWeekDays()
                if (days.isEmpty()) showFailToast(
                    this@BookingServiceActivity,
                    "You must select some day"
                )
                else {
                    findViewById<Button>(R.id.btnAddToList).isEnabled = false
                    // With "all" selected, one OrderBooking per child is built from the same stop,
                    // days and date. Each goes through its own addToList call, so three children
                    // mean three price requests.
                    if (childSelected == -1) {
                        childs.forEach { child ->
                            addToList(OrderBooking(
                                routesNear[indexRouteSelection].idStop,
                                routesNear[indexRouteSelection].idRoute,
                                child.idStudent,
                                dateType,
                                days,
                                routesNear[indexRouteSelection].route,
                                routesNear[indexRouteSelection].stop,
                                child.name,
                                0.0,
                                simpleDB.format(
                                    simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())
                                ),
                                currentPostcode,
                                "",
                                ""
                            ))
                        }
                    } else {
                        // The date field text is read in day-first order and rewritten year-first
                        // with simpleDB before it is stored in the booking.
                        addToList(OrderBooking(
                            routesNear[indexRouteSelection].idStop,
                            routesNear[indexRouteSelection].idRoute,
                            childs[childSelected].idStudent,
                            dateType,
                            days,
                            routesNear[indexRouteSelection].route,
                            routesNear[indexRouteSelection].stop,
                            childs[childSelected].name,
                            0.0,
                            simpleDB.format(
                                simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())
                            ),
                            currentPostcode,
                            "",
                            ""
                        ))
                    }
                }
            } else {
                showFailToast(this@BookingServiceActivity, getString(R.string.you_must_select_route))
            }
        }

        // Sends the collected bookings to checkout under request code 1. onActivityResult reads
        // the list back under the same extra key.
        findViewById<Button>(R.id.btnCheckout).setOnClickListener {
            val intent = Intent(this@BookingServiceActivity, GoCheckoutActivity::class.java)
            intent.putExtra("orderRoutes", ordersBooking)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Restores the form after a booking is added. Checking rb1 also fires its listener, so
     * dateType returns to "1" and the route-type spinner is rebuilt. indexRouteSelection goes back
     * to the first stop.
     */
    private fun resetFields() {
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
        findViewById<RadioButton>(R.id.rb1).isChecked = true
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(Date())
        findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text = ""
        indexRouteSelection = 0
    }

    /**
     * Asks the server to price one booking from its stop, period and weekdays. On success it
     * copies price and currency into the booking and appends it to ordersBooking.
     */
    private fun addToList(booking: OrderBooking) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this@BookingServiceActivity)?.postCalculatePriceBookingParent(
            booking.idStop,
            booking.typeDate,
            booking.weekDays
        )?.enqueue(object :
            Callback<Booking> {
            override fun onResponse(
                call: Call<Booking>,
                response: Response<Booking>
            ) {
                // A non-success response shows an error, hides the progress bar and enables the
                // add button again.
                if (response.isSuccessful) {
                    booking.price = response.body()?.price!!
                    booking.currency = response.body()?.currency!!
                    booking.currencySymbol = response.body()?.currencySymbol!!
                    ordersBooking.add(booking)
                    // Payment builds keep collecting bookings and reveal the checkout button.
                    // Nothing is sent to the booking endpoint here.
                    if (BuildConfig.isPaymentMethods) {
                        StyleableToast.Builder(this@BookingServiceActivity)
                            .text(getString(R.string.route_added))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green))
                            .show()
                        findViewById<Button>(R.id.btnCheckout).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        findViewById<Button>(R.id.btnAddToList).isEnabled = true
                    } else {
                        // Without payments, bookings are inserted straight away. With "all"
                        // selected, the insert waits until every child's price response has
                        // arrived: with two children, the first response gives size 1 and waits,
                        // and the second gives size 2 and inserts. A single child inserts on its
                        // first response.
                        resetFields()
                        if (findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem as String == getString(
                                R.string.all
                            )
                            && ordersBooking.size == childs.size
                        ) insertBookings()
                        else if (findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem as String != getString(
                                R.string.all
                            )
                        ) insertBookings()

                    }
                } else {
                    showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                    findViewById<Button>(R.id.btnAddToList).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<Booking>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnAddToList).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Flattens ordersBooking into indexed form keys, so two orders produce bookings[0][idStudent]
     * and bookings[1][idStudent] and so on. All of them are posted in one request.
     */
    private fun insertBookings() {
        val parameters = HashMap<String, String>()
        ordersBooking.forEachIndexed { index, booking ->
            parameters["bookings[$index][idStudent]"] = booking.idStudent.toString()
            parameters["bookings[$index][period]"] = booking.typeDate
            parameters["bookings[$index][date]"] = booking.date
            parameters["bookings[$index][postcode]"] = booking.postcode
            parameters["bookings[$index][idRoute]"] = booking.idRoute.toString()
            parameters["bookings[$index][idStop]"] = booking.idStop.toString()
            parameters["bookings[$index][days]"] = booking.weekDays
        }
        buildApiClient(this@BookingServiceActivity)?.postInsertBookingParent(
            parameters
        )?.enqueue(object :
            Callback<ResponseBooking> {
            override fun onResponse(
                call: Call<ResponseBooking>,
                response: Response<ResponseBooking>
            ) {
                if (response.isSuccessful) {
                    // For the listed builds the response may carry, per student, calendar days to
                    // warn about. One dialog is shown per student. With no entries, the request is
                    // confirmed and the screen closes.
                    if (BuildConfig.idSchool == 28 || BuildConfig.idSchool == 11 || BuildConfig.idSchool == 37 || BuildConfig.idSchool == -1) {
                        if (response.body()?.daysCalendar?.isNotEmpty()!!) {
                            // Dialogs shown later sit over earlier ones. The entry whose idStudent
                            // matches the first list entry gets the flag that closes the activity
                            // when its dialog is dismissed.
                            response.body()?.daysCalendar!!.forEach { currentStudent ->
                                if (response.body()?.daysCalendar?.first()!!.idStudent == currentStudent.idStudent) {
                                    showPopUpWithDates(currentStudent, true)
                                } else
                                    showPopUpWithDates(currentStudent, false)
                            }
                        } else {
                            showSuccessToast(this@BookingServiceActivity, "Booking request confirmed")
                            finish()
                        }
                    } else {
                        showSuccessToast(
                            this@BookingServiceActivity,
                            getString(R.string.booking_done)
                        )
                        finish()
                    }
                } else {
                    showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                    ordersBooking.clear()
                    findViewById<Button>(R.id.btnAddToList).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<ResponseBooking>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                ordersBooking.clear()
                findViewById<Button>(R.id.btnAddToList).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Full-screen, non-cancelable dialog listing one student's days. Only the OK button closes it,
     * and if isLastStudent is true that dismissal also finishes the activity.
     */
    private fun showPopUpWithDates(studentDays: StudentDays, isLastStudent: Boolean) {
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_days)
        dialog.findViewById<TextView>(R.id.lblTitle).text = "Alert for " + studentDays.name
        dialog.findViewById<RecyclerView>(R.id.recyDays).layoutManager =
            LinearLayoutManager(this@BookingServiceActivity, LinearLayoutManager.VERTICAL, false)
        dialog.findViewById<RecyclerView>(R.id.recyDays).adapter =
            object : RecyclerAdapter<ViewHolderImplDays>(
                studentDays.days,
                R.layout.item_day_booking,
                ViewHolderImplDays::class.java
            ) {
                // Days arrive year-first from the server and are shown day-first. A string that
                // does not parse would fail at the non-null assertion.
                override fun onBindViewHolder(holder: ViewHolderImplDays, position: Int) {
                    holder.lblDate.text =
                        simplePretty.format(simpleDB.parse(studentDays.days[position])!!)
                }
            }
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            if (isLastStudent)
                finish()
        }
        dialog.setCancelable(false)
        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Row holder for the day list, reusing the spinner item layout's text view.
     */
    class ViewHolderImplDays(val view: View) : RecyclerView.ViewHolder(view) {
        val lblDate = view.findViewById<TextView>(R.id.lblTextSpinner)!!
    }

    /**
     * Builds days from the five weekday checkboxes in fixed Monday-to-Friday order, so Monday and
     * Wednesday checked give "monday,wednesday". With none checked, days stays empty and the add
     * button shows an error instead.
     */
    fun checkWeekDays() {
        days = ""
        if (findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked) {
            if (days.isEmpty()) days += "monday" else days += ",monday"
        }
        if (findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked) {
            if (days.isEmpty()) days += "tuesday" else days += ",tuesday"
        }
        if (findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked) {
            if (days.isEmpty()) days += "wednesday" else days += ",wednesday"
        }
        if (findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked) {
            if (days.isEmpty()) days += "thursday" else days += ",thursday"
        }
        if (findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked) {
            if (days.isEmpty()) days += "friday" else days += ",friday"
        }
    }

    /**
     * Postcode search dialog with a results list and a map. The MapView's lifecycle is driven by
     * hand here, and getMapAsync delivers the map to onMapReady, which sets gmap.
     */
    private fun showDialogSelectRoute() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val txtPostCode = dialog.findViewById<EditText>(R.id.txtPostCode)
        val btnSearch = dialog.findViewById<Button>(R.id.btnSearch)
        val recyRoutes = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        mapViewActivity = dialog.findViewById(R.id.mapView)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyRoutes.layoutManager = layoutManager
        recyRoutes.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
        // The map is initialised before the view is created. gmap stays null until onMapReady
        // runs, and drawRoutes skips map calls while it is null.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            gmap = null
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }
        imgClose.setOnClickListener { dialog.dismiss() }
        btnSearch.setOnClickListener {
            val imm =
                this@BookingServiceActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(txtPostCode.windowToken, 0)
            // An empty postcode only shows an error. Otherwise the field is locked while the
            // request runs, and the postcode is saved for the bookings built later.
            if (txtPostCode.text.isNotEmpty()) {
                txtPostCode.isFocusable = false
                currentPostcode = txtPostCode.text.toString()
                progressBar.visibility = View.VISIBLE

                // The search also sends routeSelected, so the spinner's direction choice must be
                // made before searching. The routes must run on the start date of the form.
                val startDate = simpleDB.format(
                    simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())!!
                )
                buildApiClient(this@BookingServiceActivity)?.postGetRoutesBookingParent(
                    txtPostCode.text.toString(),
                    routeSelected,
                    startDate,
                    startDate
                )?.enqueue(object : Callback<ArrayList<RouteBooking>> {
                    override fun onResponse(
                        call: Call<ArrayList<RouteBooking>>,
                        response: Response<ArrayList<RouteBooking>>
                    ) {
                        // A successful response replaces routesNear completely. Both success and
                        // failure unlock the postcode field and hide the progress bar.
                        if (response.isSuccessful) {
                            routesNear = response.body()!!
                            indexRouteSelection = 0
                            findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text = ""
                            drawRoutes(recyRoutes, dialog)
                        }
                        progressBar.visibility = View.GONE
                        txtPostCode.isFocusableInTouchMode = true
                    }

                    override fun onFailure(call: Call<ArrayList<RouteBooking>>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        txtPostCode.isFocusableInTouchMode = true
                    }
                })
            } else {
                showFailToast(this@BookingServiceActivity, getString(R.string.all_fields))
            }
        }
        dialog.show()
        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Fills the dialog list and the map from routesNear, and hides the map when there are no
     * results. Old markers are cleared first, so markers from earlier searches do not pile up.
     */
    internal fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog) {
        if (routesNear.isEmpty()) mapViewActivity.visibility = View.GONE
        else mapViewActivity.visibility = View.VISIBLE
        gmap?.clear()
        mAdapter = object :
            RecyclerAdapter<ViewHolderImpl>(routesNear, R.layout.item_exam, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                viewHolder.lblRoute.text = routesNear[position].route
                viewHolder.lblStop.text =
                    String.format("%s: %s", getString(R.string.stop), routesNear[position].stop)
                // The selected row is highlighted and the camera zooms to its stop at level 18.
                // Because binding runs again after notifyDataSetChanged, the highlight and camera
                // follow each new selection.
                if (indexRouteSelection == position) {
                    viewHolder.view.background = resources.getDrawable(R.color.Bluelight)
                    gmap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                routesNear[position].latitude,
                                routesNear[position].longitude
                            ), 18F
                        )
                    )
                } else viewHolder.view.background = resources.getDrawable(R.color.white)
                // The first tap on a row only selects it. A second tap on the already-selected row
                // confirms it: the stop is copied to the main form as "route: stop" and the dialog
                // closes.
                viewHolder.view.setOnClickListener {
                    if (indexRouteSelection == position) {
                        findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text =
                            String.format(
                                "%s: %s",
                                routesNear[position].route,
                                routesNear[position].stop
                            )
                        dialog.dismiss()
                        // For build 28 only, confirming a route also loads the child's current
                        // weekdays and shows any fixed notice for that route.
                        if (BuildConfig.idSchool == 28) {
                            getWeekdaysAssignments()
                            showMessageRoutes(routesNear[position].idRoute)
                        }
                    } else {
                        indexRouteSelection = position
                        notifyDataSetChanged()
                    }
                }
            }
        }

        recyRoutes.adapter = mAdapter
        // One marker per stop, titled "route - stop". Markers are added only if the map is already
        // ready.
        routesNear.forEach { route ->
            gmap?.addMarker(
                MarkerOptions().position(LatLng(route.latitude, route.longitude))
                    .title(String.format("%s - %s", route.route, route.stop))
            )
        }
    }

    /**
     * Fetches the weekdays already assigned for the selected route and child, and ticks the
     * matching checkboxes. It does nothing when there are no searched routes, and failures are
     * ignored.
     */
    internal fun getWeekdaysAssignments() {
        if (routesNear.isNotEmpty()) {
            buildApiClient(this@BookingServiceActivity)?.getActualAssign(
                routesNear[indexRouteSelection].idRoute,
                childs[childSelected].idStudent
            )?.enqueue(object :
                Callback<ArrayList<String>> {
                override fun onResponse(
                    call: Call<ArrayList<String>>,
                    response: Response<ArrayList<String>>
                ) {
                    var weekdays: ArrayList<String>
                    if (response.isSuccessful) {
                        weekdays = response.body()!!
                        // An empty list leaves the checkboxes as they are. A non-empty list
                        // replaces the whole selection.
                        if (weekdays.isNotEmpty())
                            checkDaysFromArray(weekdays)
                    }
                }

                override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Clears all five boxes, then ticks each listed lowercase English day name. Names it does not
     * recognise are ignored.
     */
    private fun checkDaysFromArray(weekdays: ArrayList<String>) {
        checkDays(false)
        weekdays.forEach { weekDay ->
            when (weekDay) {
                "monday" -> findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                "tuesday" -> findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                "wednesday" -> findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked =
                    true
                "thursday" -> findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked =
                    true
                "friday" -> findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
            }
        }

    }

    /**
     * Looks up a fixed notice text for the given route id. Any id not listed gives an empty
     * message, and then no dialog appears.
     */
    internal fun showMessageRoutes(idRoute: Int) {
        val message = when (idRoute) {
            661 -> "This service is available on Monday mornings only."
            662 -> "This service is available on Friday evenings only."
            673 -> "This service is available on Tuesday to Friday mornings only, please use Route 13 AM for Monday mornings"
            677 -> "This service is available on Monday mornings only."
            678 -> "This service is available on Friday evenings only."
            680 -> "This service is available on Friday evenings only."
            679 -> "This service is available on Monday mornings only."
            694 -> "This service is available on Monday and Thursday mornings only."
            696 -> "This service is available on Monday and Thursday mornings only."
            695 -> "This service is available on Wednesday and Friday evenings only."
            697 -> "This service is available on Wednesday and Friday evenings only."
            699 -> "This service is available on Friday evenings only."
            700 -> "This chaperoned train service is available on Monday mornings only."
            701 -> "This chaperoned train service is available on Friday evenings only."
            698 -> "This service is available on Monday mornings only."
            else -> ""
        }
        if (message.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show()
        }
    }

    /**
     * Keeps the map from the route dialog's MapView for drawRoutes to use.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }

    /**
     * Loads the user's children. Only a successful response fills the child spinner, which also
     * builds the route-type spinner for the first time.
     */
    private fun getChildren() {
        buildApiClient(this@BookingServiceActivity)?.getChildrenHealthParent()
            ?.enqueue(object :
                Callback<ArrayList<ChildHealth>> {
                override fun onResponse(
                    call: Call<ArrayList<ChildHealth>>,
                    response: Response<ArrayList<ChildHealth>>
                ) {
                    if (response.isSuccessful) {
                        childs = response.body()!!
                        setupSpnChilds()
                    }
                }

                override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                    showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                    finish()
                }
            })
    }

    /**
     * Every build except 28 puts an "all" entry first, so spinner positions are shifted by one
     * against childs. For example, with entries all, first child, second child, position 2 gives
     * childSelected 1 and position 0 gives -1.
     */
    private fun setupSpnChilds() {
        val arrayChilds = ArrayList<String>()
        if (BuildConfig.idSchool != 28)
            arrayChilds.add(getString(R.string.all))
        childs.forEach { child ->
            arrayChilds.add(child.name)
        }
        val adapter = ArrayAdapter(
            this@BookingServiceActivity,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            arrayChilds
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    if (BuildConfig.idSchool != 28)
                        childSelected = if (pos == 0) -1 else pos - 1
                    else {
                        childSelected = pos
                        getWeekdaysAssignments()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        // The adapter is set after the listener, so the spinner's initial selection is reported to
        // it and childSelected is set without any user action.
        findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).adapter = adapter
        loadRouteTypes()
    }

    /**
     * Sets all five weekday boxes to the same state.
     */
    private fun checkDays(check: Boolean) {
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = check
    }

    /**
     * Route row holder. The item layout's title and date views show the route name and the stop.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblTitle)!!
        val lblStop = view.findViewById<TextView>(R.id.lblDate)!!
    }

    /**
     * Rebuilds the direction spinner. The info label stays visible only for build 11.
     */
    private fun loadRouteTypes() {
        val arrayTypes = ArrayList<String>()
        if (BuildConfig.idSchool != 11) findViewById<TextView>(R.id.lblInfo).visibility =
            View.GONE
        if (BuildConfig.idSchool != 28) {
            // Period "3" offers only outbound and "2" offers only inbound. Every other period,
            // including "day", offers both, with inbound first.
            when (dateType) {
                "3" -> arrayTypes.add(getString(R.string.outbound_low))
                "2" -> arrayTypes.add(getString(R.string.inbound_low))
                else -> {
                    arrayTypes.add(getString(R.string.inbound_low))
                    arrayTypes.add(getString(R.string.outbound_low))
                }
            }
            val adapter = ArrayAdapter(
                this@BookingServiceActivity,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                arrayTypes
            )
            adapter.setDropDownViewResource(R.layout.item_spinner)
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        pos: Int,
                        id: Long
                    ) {
                        // Inbound maps to 1 and anything else to 2. The check compares the label
                        // text, so the spinner's order can change without breaking the mapping.
                        routeSelected =
                            if (arrayTypes[pos] == getString(R.string.inbound_low)) 1 else 2
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).adapter = adapter
        } else {
            // Build 28 has no period choice. It hides the start date label and radio group and
            // offers two fixed directions: the first maps to 1, the other to 2.
            findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
            findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
            arrayTypes.add("Morning to Westbrook")
            arrayTypes.add("Evening from Westbrook")
            val adapter = ArrayAdapter(
                this@BookingServiceActivity,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                arrayTypes
            )
            adapter.setDropDownViewResource(R.layout.item_spinner)
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        pos: Int,
                        id: Long
                    ) {
                        routeSelected = if (arrayTypes[pos] == "Morning to Westbrook") 1 else 2
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).adapter = adapter
        }
    }

    /**
     * Request code 1 is the checkout screen. On RESULT_OK the list it returns replaces
     * ordersBooking, so later adds and checkouts start from that list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
            ordersBooking = data?.getSerializableExtra("orderRoutes")  as ArrayList<OrderBooking>

            }
        }
    }
}
