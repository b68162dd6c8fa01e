/*
 * Shows an osmdroid map centred on the logged-in user's first school, along with overlay cards
 * inflated from layouts, and applies the user's accessibility preferences. onCreate must inflate
 * the views and load prefs before the setup calls run, and it starts the periodic refresh last.
 * Work that repeats runs on one shared main-thread handler. One runnable calls fillRecycler.
 * Another compares each bus marker's timestamp in busesDates against the clock, collects the stale
 * buses in busesWithoutCoverage, and configDialogCoverage turns that list into a banner. Marker
 * heading is computed as a great-circle bearing and animated by rotateMarker.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StopsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StudentSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.FreePoint
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.filterNotifications
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import jp.wasabeef.blurry.Blurry
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONObject
import org.osmdroid.api.IGeoPoint
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Its length picks the mode in fillRecycler: empty means every overlay is cleared and
 * checkSomeRoute runs per bus, non-empty means bus markers are kept and checkCurrentBusesId runs.
 */
private const val SOCKET_URL = "https://ws.sbt.example:3004"

class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {
    private var menuShow: Int = 0

    var viewMenu: View? = null
        get() = field
        set(value) { field = value }
    var viewNotifications: View? = null
        get() = field
        set(value) { field = value }
    var viewSettings: View? = null
        get() = field
        set(value) { field = value }
    var viewChild: View? = null
        get() = field
        set(value) { field = value }
    var viewBus: View? = null
        get() = field
        set(value) { field = value }
    var viewBusInfo: View? = null
        get() = field
        set(value) { field = value }
    private lateinit var viewCardStop: View
    lateinit var viewCardCar: View

    var infoSbt : InfoSbt? = null
        get() = field
        set(value) { field = value }

    var childs: List<ChildSbt> = ArrayList()
        get() = field
        set(value) { field = value }

    private var allRoutes: ArrayList<Route> = ArrayList()

    val PREFS_FILENAME =
        "SHARED_PREFERENCES"
        get() = field


    var prefs: SharedPreferences? = null
        get() = field
        set(value) { field = value }

    private var is_treviso : Boolean? = BuildConfig.iconChild

    var routeStarted = true
        get() = field
        set(value) { field = value }

    private var currentBusesId =  ArrayList<Int>()

    var isMarkerRotating = false
    var firstZoom = false

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must only be used from one
     * thread at a time.
     */
    private val simpleBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val simpleHour = SimpleDateFormat("HH:mm:ss")
    /**
     * Maps a bus id to the time recorded for it; runnableCoverage subtracts these from the current
     * time to decide coverage.
     */
    var busesDates = LinkedHashMap<Int, java.util.Date?>()
    /**
     * Rebuilt from scratch on every coverage pass and read by configDialogCoverage to build the
     * banner text.
     */
    var busesWithoutCoverage = arrayListOf<Int>()

    /**
     * Created without an explicit Looper, so it binds to the creating thread's looper; both
     * runnables post here and therefore run one after another on the UI thread, where touching
     * views is allowed.
     */
    private val handler = Handler()
    /**
     * Calls fillRecycler and then reposts itself on the same handler, so the refresh keeps
     * repeating after the first post from onCreate.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            fillRecycler()
            if (SOCKET_URL.length > 0) {
                handler.postDelayed(this, 60000)
            }else{
                handler.postDelayed(this, 20000)
            }
        }
    }

    /**
     * Requires infoSbt and its buses to be non-null, or the !! throws. Builds labels like "A(X),
     * B(Y)" for buses 3 and 7 when both are in busesWithoutCoverage, with routes A and B and names
     * X and Y.
     */
    fun configDialogCoverage(){
        var affectedBus = ""

        infoSbt?.buses!!.forEach { bus ->
            if(busesWithoutCoverage.contains(bus.idBus)){
                // The first label gets no separator; every later one is prefixed with ", ".
                affectedBus += if(affectedBus.length > 0)  ", ${bus.route.name}(${bus.name})" else "${bus.route.name}(${bus.name})"
            }
        }
        if(affectedBus.isEmpty()){
            // Runs even when the banner is already hidden; the end listener pins it to GONE with
            // alpha 0.
            clCoverage.animate().setDuration(500).alpha(0f).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    clCoverage.visibility = View.GONE
                    clCoverage.alpha = 0f
                }
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }else{
            // Fades in only from GONE, so repeated passes with stale buses don't restart the
            // animation on a banner already showing.
            if(clCoverage.visibility == View.GONE) {
                clCoverage.visibility = View.VISIBLE
                clCoverage.animate().setDuration(500).alpha(0.8f).setListener(object : Animator.AnimatorListener{
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {
                        clCoverage.visibility = View.VISIBLE
                        clCoverage.alpha = 0.8f
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
            }
        }

        // The text is refreshed on every non-empty pass, even when the banner is already visible,
        // so the list of routes stays current.
        if(affectedBus.isNotEmpty())
            lblCoverage.text = String.format(getString(R.string.coverage_affected), affectedBus)
    }

    // Marks the buses whose last position is older than a minute as without coverage
    private  val runnableCoverage: Runnable = object : Runnable {

        // Each overlay is cast to Marker, and a bus marker's id like "bus12" becomes key 12. For
        // example, a last time of 10:00:00 checked at 10:01:05 gives a diff of 65000 ms, which is
        // over 60000, so the bus is flagged; exactly 60000 ms is not.
        override fun run() {
            busesWithoutCoverage.clear()
            mapView.overlays.forEach { overlay ->
                val bus = overlay as Marker

                // Overlays without an id are skipped.
                if(bus.id!=null){

                    if(busesDates.containsKey(bus.id.replace("bus", "").toInt())){
                        val current = java.util.Date().time
                        val diff = current - busesDates[bus.id.replace("bus", "").toInt()]!!.time
                        if( diff > (60 * 1000)){
                            // Prevents duplicate entries when two markers carry the same bus id.
                            if(!busesWithoutCoverage.contains(bus.id.replace("bus", "").toInt())) {
                                busesWithoutCoverage.add(bus.id.replace("bus", "").toInt())
                            }
                        }
                    }
                }
            }
            configDialogCoverage()
            // Reposts itself, so the coverage check repeats every 20 seconds.
            handler.postDelayed(this, 20000)
        }

    }

    // Hosts are checked with the platform's default verifier
    private val myHostnameVerifier: HostnameVerifier = HostnameVerifier { hostname, session ->
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    // Certificates are checked against the system's trusted authorities
    private val trustAllCerts: Array<TrustManager> = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers

    /**
     * Returns the initial great-circle bearing from the first point to the second, in degrees
     * clockwise from north. atan2 yields -180..180, and adding 360 then taking the remainder maps
     * -90 to 270. Two points on the equator with the second further east give y=sin(dLon), x=0, so
     * the bearing is 90.
     */
    private fun bearingBetweenLocations(latLng1: LatLng, latLng2: LatLng): Double {

        val PI = 3.14159
        val lat1 = latLng1.latitude * PI / 180
        val long1 = latLng1.longitude * PI / 180
        val lat2 = latLng2.latitude * PI / 180
        val long2 = latLng2.longitude * PI / 180

        val dLon = long2 - long1

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) *
            cos(lat2) * cos(dLon)

        var brng = atan2(y, x)

        brng = Math.toDegrees(brng)
        brng = (brng + 360) % 360

        return brng
    }

    /**
     * Blends linearly from the current rotation to -toRotation over 1500 ms, with a frame roughly
     * every 16 ms. With a start of 0 and toRotation of 90, halfway gives t=0.5 and a rotation of
     * -45. Does nothing while isMarkerRotating is true.
     */
    private fun rotateMarker(marker: Marker, toRotation: Float){
        if(!isMarkerRotating){
            val handler : Handler = Handler()
            val start : Long = SystemClock.uptimeMillis()
            val startRotation : Float = marker.rotation
            val duration = (1500).toLong()
            val interpolator: Interpolator = LinearInterpolator()

            isMarkerRotating = true
            // Turns the marker step by step until the duration has elapsed
            handler.post(object : Runnable {
                override fun run() {
                    val elapsed = SystemClock.uptimeMillis() - start
                    // LinearInterpolator returns its input unchanged, so t is simply the elapsed
                    // fraction of the duration, capped at 1.
                    val t = interpolator.getInterpolation(Math.min(1f, elapsed.toFloat() / duration))
                    marker.rotation = t * -toRotation + (1 - t) * startRotation
                    // Forces the map to redraw so the new rotation is visible on each frame.
                    mapView.invalidate()
                    if (t < 1.0) {
                        handler.postDelayed(this, 16)
                    } else {
                        isMarkerRotating = false
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        // osmdroid tile servers identify clients by this user agent, so it is set before the map
        // loads any tiles.
        Configuration.getInstance().userAgentValue = "com.example.sbt_integration.client"

        mapView.isClickable = true
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)

        mapView.controller.setZoom(15)
        // userLogged must be non-null and have at least one school, or this throws.
        mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude,userLogged!!.schools[0].longitude));

        // Inflated with attachToRoot false: the parent only supplies layout params, and the views
        // are not added to the screen here.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu,constraintLayoutSbt,false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications,constraintLayoutSbt,false)
        viewSettings = LayoutInflater.from(this).inflate(R.layout.card_menu,constraintLayoutSbt,false)
        viewChild = LayoutInflater.from(this).inflate(R.layout.card_child_menu,constraintLayoutSbt,false)
        viewBus = LayoutInflater.from(this).inflate(R.layout.card_menu_bus,constraintLayoutSbt,false)
        viewBusInfo = LayoutInflater.from(this).inflate(R.layout.card_menu_businfo,constraintLayoutSbt,false)
        viewCardStop = LayoutInflater.from(this).inflate(R.layout.card_stop_info,constraintLayoutSbt,false)
        viewCardCar = LayoutInflater.from(this).inflate(R.layout.card_car_info,constraintLayoutSbt,false)

        // Mode 0 is MODE_PRIVATE. prefs must be set here before the !! reads below and the setup
        // calls.
        prefs =  this.getSharedPreferences(PREFS_FILENAME,0)

        // With the contrast preference on, the top bar, the FAB tint and the status bar all switch
        // to the contrast colour.
        if ( prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST",false)) {
            constraintLayout3.setBackgroundColor(getColor(R.color.sbtContrast))
            fab.background.setTint(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false)) textToVoice(this,"School bus tracker")

        // These run only after every card view and prefs exist, since they follow that
        // initialisation.
        setupProfile()
        setupNotifications()
        setupSettings()
        checkParentOnly()
        setupRecyChild()

        // A delay of 0 makes the first refresh run as soon as the main thread is free; later runs
        // follow the delay the runnable sets for itself.
        handler.postDelayed(runnable, 0)
        setSupportActionBar(bottom_appbar)

        clicks()
    }

    /*
     * Sets up a map screen: shows or hides its controls by build flags and the logged-in user's
     * permission, fills AM and PM route pickers, saves the chosen routes, and puts bus markers on an
     * osmdroid map. Control runs from checkParentOnly to getAllRoutes, whose callback stores allRoutes
     * and calls setupSpinnerRoutes. Choosing a spinner item calls assignToRoute, which calls
     * fillRecycler on success. checkSomeRoute adds one marker per bus and makes a tap open a bus
     * panel; the panel depends on the permission. menuShow, allRoutes and the two bus views are state
     * these methods share.
     */
    /**
     * The rules run in a fixed order, and later ones override earlier visibility. For example, a
     * corporate user on a build with isMenuSBT true starts with menuShow VISIBLE, the corporate
     * rule sets it to GONE, and the alert button shown by the flag is hidden again.
     */
    private fun checkParentOnly() {
        if (!BuildConfig.isMenuSBT) {
            menuShow = View.GONE
        } else {
            menuShow = View.VISIBLE
        }
        // The alert button is shown here before any permission rule runs, so the corporate,
        // vtc_user, admin and teacher rules below can hide it again.
        if (BuildConfig.isAlertPoint)
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).show()
        if (BuildConfig.isSpinnerRoutes) {
            findViewById<Spinner>(R.id.spnStop).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgSpnStop).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.spnOut).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgSpnOut).visibility = View.VISIBLE
            // Routes load asynchronously, so the spinners stay empty until the response arrives.
            getAllRoutes()
        } else {
            findViewById<Spinner>(R.id.spnStop).visibility = View.GONE
            findViewById<ImageView>(R.id.imgSpnStop).visibility = View.GONE
            findViewById<Spinner>(R.id.spnOut).visibility = View.GONE
            findViewById<ImageView>(R.id.imgSpnOut).visibility = View.GONE
        }
        // Only the first school's isParentOnly flag is read. A value of 1 hides the child panel
        // and list and suppresses the menu.
        if (userLogged?.schools?.get(0)?.isParentOnly == 1) {
            findViewById<ConstraintLayout>(R.id.clChild).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
            menuShow = View.GONE
        }
        if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            menuShow = View.GONE
            findViewById<TextView>(R.id.lblTitle).text = "UniBusTracker"
        }
        if (userLogged!!.permission == UserTypes.CORPORATE.type) {
            menuShow = View.GONE
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblTitle).text = "CorporateBusTracker"
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
        }
        // This permission is matched against a literal string rather than a UserTypes value.
        if (userLogged!!.permission == "vtc_user") {
            menuShow = View.GONE
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
        }
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type || userLogged?.permission == UserTypes.BUS_VIEWER.type) {
            menuShow = View.GONE
            findViewById<TextView>(R.id.lblTitle).text = "CorporateBusTracker"
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
        }
        if (userLogged?.permission == UserTypes.ADMIN.type) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
            menuShow = View.GONE
        }
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
            menuShow = View.GONE
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
        }
        // fabMenu receives whatever value menuShow holds after every rule above has run.
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
    }

    private fun getAllRoutes() {
        val api = buildApiClient(this)
        api?.getRouteFromSchool()
            ?.enqueue(object : Callback<ArrayList<Route>> {
                override fun onResponse(
                    call: Call<ArrayList<Route>>,
                    response: Response<ArrayList<Route>>
                ) {
                    // A non-successful response is ignored with no toast, so the spinners keep
                    // their earlier contents.
                    if (response.isSuccessful) {
                        allRoutes = response.body()!!
                        setupSpinnerRoutes()
                    }
                }

                // Only a transport failure shows the connect_error toast.
                override fun onFailure(call: Call<ArrayList<Route>>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            })
    }

    /**
     * Position 0 of each spinner is a placeholder, so the route at list index i appears at
     * position i+1. Example: routes [A type 1, B type 2, C type 1 chosen] give the AM spinner
     * [placeholder, A, C], arrayStopsRoutes [A, C], routeSelected 1 and setSelection(2). B is not
     * chosen, so the PM spinner stays on its placeholder.
     */
    private fun setupSpinnerRoutes() {
        val spnStop = ArrayList<String>()
        val spnOut = ArrayList<String>()
        val arrayStopsRoutes = ArrayList<Route>()
        val arrayOutsRoutes = ArrayList<Route>()
        // -1 means no route of that kind is flagged as chosen. It is also the value sent to
        // assignToRoute for an empty slot.
        var routeSelected = -1
        var routeSelectedOut = -1
        spnStop.add("Select AM route")
        spnOut.add("Select PM route")
        // Type "1" routes go to the AM spinner, type "2" routes to the PM spinner
        allRoutes.forEach {
            if (it.type == "1") {
                spnStop.add(it.name)
                arrayStopsRoutes.add(it)
            } else if (it.type == "2") {
                spnOut.add(it.name)
                arrayOutsRoutes.add(it)
            }
        }

        // If several routes carry choosenRoute, each one overwrites the index, so the last one
        // wins.
        arrayStopsRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                routeSelected = index
            }
        }

        arrayOutsRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                routeSelectedOut = index
            }
        }

        //STOP
        val aaStop = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnStop)

        // The dropdown rows reuse the same item layout as the closed spinner.
        aaStop.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStop).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // Any position other than 0 picks arrayStopsRoutes[pos - 1], and the PM half
                    // comes from routeSelectedOut, the PM spinner's last choice.
                    // Example: pos 2 with routeSelectedOut 0 sends (arrayStopsRoutes[1].idRoute,
                    // arrayOutsRoutes[0].idRoute).
                    if (pos - 1 == routeSelected) return
                    routeSelected = pos - 1
                    if (pos != 0) {
                        if (routeSelectedOut == -1)
                            assignToRoute(arrayStopsRoutes[pos - 1].idRoute, -1)
                        else
                            assignToRoute(
                                arrayStopsRoutes[pos - 1].idRoute,
                                arrayOutsRoutes[routeSelectedOut].idRoute
                            )
                    } else {
                        // The placeholder clears the AM slot by sending -1 and keeps the captured
                        // PM choice.
                        if (routeSelectedOut == -1)
                            assignToRoute(-1, -1)
                        else
                            assignToRoute(-1, arrayOutsRoutes[routeSelectedOut].idRoute)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        val spn = findViewById<Spinner>(R.id.spnStop)
        spn.setAdapter(aaStop)
        // Adds 1 to skip the placeholder row, so the spinner opens on the route the server marked
        // as chosen.
        if (routeSelected != -1)
            findViewById<Spinner>(R.id.spnStop).setSelection(routeSelected + 1)
        //OUT
        val aaOut =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnOut)
        aaOut.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnOut).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // Mirrors the AM listener: pos - 1 indexes arrayOutsRoutes, and the AM half
                    // comes from routeSelected, the AM spinner's last choice.
                    if (pos - 1 == routeSelectedOut) return
                    routeSelectedOut = pos - 1
                    if (pos != 0) {
                        if (routeSelected == -1)
                            assignToRoute(-1, arrayOutsRoutes[pos - 1].idRoute)
                        else
                            assignToRoute(
                                arrayStopsRoutes[routeSelected].idRoute,
                                arrayOutsRoutes[pos - 1].idRoute
                            )
                    } else {
                        // The placeholder clears the PM slot by sending -1 and keeps the AM
                        // choice.
                        if (routeSelected == -1)
                            assignToRoute(-1, -1)
                        else
                            assignToRoute(arrayStopsRoutes[routeSelected].idRoute, -1)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        val spnO = findViewById<Spinner>(R.id.spnOut)
        spnO.setAdapter(aaOut)
        if (routeSelectedOut != -1)
            findViewById<Spinner>(R.id.spnOut).setSelection(routeSelectedOut + 1)
    }

    /**
     * Both route ids are sent in one update call, with -1 marking an empty slot as the spinner
     * listeners use it. Only a successful response shows the confirmation toast and refreshes the
     * list through fillRecycler.
     */
    private fun assignToRoute(idRouteAM: Int, idRoutePM: Int) {
        val api = buildApiClient(this)
        api?.updateChoosenRoute(idRouteAM, idRoutePM)
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        showSuccessToast(this@MapActivity, getString(R.string.route_assigned))
                        fillRecycler()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }

            })
    }

    /**
     * Each call adds a new marker overlay without removing earlier ones, so calling it once per
     * bus builds up the whole fleet on the map.
     */
    fun checkSomeRoute(bus: Bus) {
        val marker = Marker(findViewById<MapView>(R.id.mapView))
        marker.position = GeoPoint(bus.latitude, bus.longitude)
        marker.icon = getDrawable(R.drawable.icon_bus_socket_blue)
        // Compared with the literal "admin". A tap first closes an open bus menu, then fills the
        // menu with this bus and opens it; returning true consumes the tap so the default marker
        // behaviour does not run.
        if (userLogged?.permission == "admin") {
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBus!!.isAttachedToWindow) {
                    closeMenuBus()
                }
                setupMenuBus(bus)
                openMenuBus()
                true
            }
        } else if (userLogged?.permission == UserTypes.UNIVERSITY.type || userLogged?.permission == UserTypes.CORPORATE.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            // University, corporate and corporate passenger users get the read-only info panel
            // instead, built with two null arguments.
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBusInfo!!.isAttachedToWindow) {
                    closeMenuBusInfo()
                }
                setupBusInfo(bus, null, null)
                openMenuBusInfo()
                true
            }
        }
        // The title is the bus name by default. When the first school has isNormalWithCapacity 1,
        // or the user is a uni_passenger, title_bus is filled with the name and capacity.
        marker.title = bus.name
        if (userLogged?.schools?.get(0)?.isNormalWithCapacity == 1)
            marker.title = String.format(getString(R.string.title_bus), bus.name, bus.capacity)
        if (userLogged?.permission == "uni_passenger")
            marker.title = String.format(getString(R.string.title_bus), bus.name, bus.capacity)
        findViewById<MapView>(R.id.mapView).overlays.add(marker)
        // Every call sets zoom 15 and animates to this bus, so when several buses are added in
        // turn the map ends centred on the last one.
        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
        findViewById<MapView>(R.id.mapView).controller.animateTo(
            GeoPoint(
                bus.latitude,
                bus.longitude
            )
        )
    }

    /*
     * Shows the logged-in user's children and their buses on an osmdroid map. fillRecycler fetches an
     * InfoSbt through the API client, fills the horizontal children list and, except for UNIVERSITY
     * users, redraws each bus's stop markers. In socket mode it hands the current bus ids to
     * checkCurrentBusesId. That method opens the shared socketPosition connection once, adding one
     * hidden marker per bus and joining that bus's room. Later calls compare the old and new bus sets
     * to leave or join rooms. Bus markers are found by the id convention "<idBus>bus", which every
     * overlay loop here relies on.
     */
    /**
     * Join and leave payloads are a JSONObject of the form {"idBus": id}.
     */
    private val EVENT_JOIN = "join_bus"
    private val EVENT_LEAVE = "leave_bus"
    private val EVENT_POSITION ="position_bus"

    /**
     * Socket position listener: hands each event to NewPositionRunnable on the UI thread.
     */
    private val onNewPosition: Emitter.Listener = NewPositionListener(this)

    /**
     * Zooms to level 15 on the bus when the child is in "transit" and a bus is given, otherwise on
     * the first school of userLogged, which must be non-null and have at least one school.
     */
    fun moveToChild(child: ChildSbt, bus: Bus?) {
        if (child.status == "transit" && bus != null) {
            mapView.controller.setZoom(15)
            mapView.controller.animateTo(GeoPoint(bus!!.latitude, bus.longitude))
        } else {
            mapView.controller.setZoom(15)
            mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))
        }
    }

    /**
     * Adds one marker per stop and never removes earlier ones, so callers clear overlays before
     * redrawing. The last stop gets the finish icon and the others the plain stop icon, unless a
     * child boards or alights there.
     */
    fun drawRoute(bus: Bus) {
        bus.route.stops.forEachIndexed { index, element ->
            val marker = Marker(mapView)
            marker.setPosition(GeoPoint(element.latitude, element.longitude))

            if (index == bus.route.stops.size -1){
                marker.icon = getDrawable(R.drawable.ic_stop_finish)
            }else{
                marker.icon = getDrawable(R.drawable.ic_stop_1)

            }
            // Stops where one of the user's children gets on (inbound) or off (outbound) get their own icon
            for (child: ChildSbt in childs) {
                for (studentBus: ChildBus in bus.students) {
                    // Example: on an "Inbound" route, a child with idStudent 7 whose ChildBus has
                    // idstopup 12 turns the stop with idStop 12 into a child icon; "Outbound"
                    // routes compare idstopdown instead.
                    if (child.idStudent == studentBus.idStudent && bus.route.type == "Inbound" && bus.route.stops[index].idStop == studentBus.idstopup) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)

                    } else if (child.idStudent == studentBus.idStudent && bus.route.type == "Outbound" && bus.route.stops[index].idStop == studentBus.idstopdown) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)
                    }
                }
            }

            // Bottom-centre anchor puts the pin's tip on the stop coordinate.
            marker.setAnchor(0.5f, 1.0f)
            marker.setTitle(element.name)
            // Only UNIVERSITY and CORPORATE_PASSENGER users get this custom click handling.
            if (userLogged?.permission == UserTypes.UNIVERSITY.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                marker.setOnMarkerClickListener(object : Marker.OnMarkerClickListener {
                    override fun onMarkerClick(p0: Marker?, p1: MapView?): Boolean {
                        val list = bus.route.stops
                        // The first, last and middle cases all look the element up in its own
                        // route list, where it is found by idStop, so the info window opens.
                        if (element.idStop == list[list.indices.first].idStop) {
                            if (list.find { s ->
                                    s.idStop == element.idStop
                                } != null) {
                                p0!!.showInfoWindow()
                            } else {
                                p0!!.closeInfoWindow()
                            }
                        } else if (element.idStop == list[list.indices.last].idStop) {
                            if (list.find { s ->
                                    s.idStop == element.idStop
                                } != null) {
                                p0!!.showInfoWindow()
                            } else {
                                p0!!.closeInfoWindow()
                            }
                        } else {
                            list.map {
                                if (element.idStop == it.idStop) {
                                    if (list.find { s ->
                                            s.idStop == element.idStop
                                        } != null) {
                                        p0!!.showInfoWindow()
                                    } else {
                                        p0!!.closeInfoWindow()
                                    }
                                }
                            }
                        }

                        // Returning true marks the click as handled, so osmdroid's default marker
                        // click handling does not run.
                        return true
                    }
                })
            }
            mapView.overlays.add(marker)
        }
    }

    fun setupRecyChild() {
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyChild.layoutManager = layoutManager
    }

    fun fillRecycler() {
        // A null client from buildApiClient throws here.
        val api = buildApiClient(this)!!
        val call: Call<InfoSbt>
        call = api.getChildrenSbt()
        call.enqueue(object : Callback<InfoSbt> {
            // A failed request only shows a toast; no state changes and there is no retry.
            override fun onFailure(call: Call<InfoSbt>, t: Throwable) {
                Toast.makeText(this@MapActivity, "Error", Toast.LENGTH_LONG)
                    .show()
            }

            override fun onResponse(call: Call<InfoSbt>, response: Response<InfoSbt>) {
                // Unsuccessful HTTP responses are ignored without feedback.
                if (response.isSuccessful) {
                    infoSbt = response.body()
                    // A successful response with an empty body throws on this unwrap.
                    childs = response.body()!!.students
                    val adapter = ChildSbtAdapter(childs, this@MapActivity)
                    adapter.setClickListener(this@MapActivity)
                    recyChild.adapter = adapter
                    // Admins have no children: their strip lists the buses, whose taps reach onBusClick.
                    if (userLogged?.permission == UserTypes.ADMIN.type) {
                        val busAdapter = BusSbtAdapter(infoSbt!!.buses as List<Bus>, this@MapActivity)
                        busAdapter.setClickListener(this@MapActivity)
                        recyChild.adapter = busAdapter
                    }
                    // UNIVERSITY users get the children list but no route redraw and no socket.
                    if (userLogged?.permission != UserTypes.UNIVERSITY.type) {
                        if (SOCKET_URL.length == 0) {
                            mapView.overlays.clear()
                        } else {
                            // Keep only the live bus markers
                            for (s in mapView.overlays.toList()){
                                // Every overlay is assumed to be a Marker; bus markers are told
                                // apart by an id containing "bus".
                                val marker = s as Marker
                                if(marker.id == null || !marker.id.contains("bus")){
                                    mapView.overlays.remove(marker)
                                }
                            }
                        }
                        mapView.invalidate()
                        // Ids from this response, compared against currentBusesId to decide which
                        // rooms to leave or join.
                        var busesId = ArrayList<Int>()
                        for (bus: Bus in infoSbt!!.buses) {
                            drawRoute(bus)
                            if (SOCKET_URL.length == 0) {
                                checkSomeRoute(bus)
                            }
                            busesId.add(bus.idBus)
                        }
                        if (SOCKET_URL.length > 0) {
                            checkCurrentBusesId(busesId)
                        }
                        // A null free-point list is passed on as null.
                        drawFreePoints(infoSbt?.logFreePoint)
                    }
                }
            }

        })

    }
    /**
     * Takes the first-connection branch while the global socketPosition is null; once set, every
     * later call takes the comparison branch.
     */
    private fun checkCurrentBusesId(busesId: ArrayList<Int>) {
        if(socketPosition == null){
            // A zero delay starts the coverage loop on the next pass of the handler's looper.
            handler.postDelayed(runnableCoverage , 0)
            currentBusesId.addAll(busesId)
            // TLS context built from the trust managers in trustAllCerts.
            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustAllCerts, null)

            val opts = IO.Options()
            opts.hostnameVerifier = myHostnameVerifier
            opts.sslContext = sslContext

            // Stored in the global socketPosition, which is what sends later calls to the
            // comparison branch.
            socketPosition = IO.socket(SOCKET_URL, opts)
            socketPosition?.connect()
            // On reconnect, all bus markers are cleared and the method re-runs with the remembered
            // id list.
            socketPosition?.on("reconnect", object : Emitter.Listener {
                override fun call(vararg p0: Any?) {
                    runOnUiThread {
                        for (overlay in mapView.overlays.toList()){
                            val marker = overlay as Marker
                            if(marker.id != null && marker.id.contains("bus")){
                                mapView.overlays.remove(marker)
                            }
                        }
                        mapView.invalidate()
                        val ids = ArrayList(currentBusesId)
                        currentBusesId.clear()
                        checkCurrentBusesId(ids)
                    }
                }

            })

            // Example: bus 42 gets a hidden marker at 0,0 with id "42bus" and sends join_bus
            // {"idBus":42}; the marker stays hidden until moveCarToPosition makes it visible.
            for (i in currentBusesId){
                var busMarket = Marker(mapView)
                busMarket.setPosition(GeoPoint(0.0, 0.0))
                busMarket.icon = getDrawable(R.drawable.icon_bus_socket_blue)
                busMarket.setAnchor(0.5f, 0.5f)
                busMarket.id = "${i}bus"
                busMarket.setVisible(false)
                mapView.overlays.add(busMarket)
                val idBus = JSONObject()
                idBus.put("idBus", i)
                socketPosition?.emit(EVENT_JOIN, idBus)
            }
            // Registered after the joins; every position event goes to onNewPosition.
            socketPosition?.on(EVENT_POSITION, onNewPosition)

        }else{
            // Example: current [1,2] and new [2,3] leave bus 1, removing "1bus" and its coverage
            // entry. Bus 3 is then joined below, and the list becomes [2,3].
            for(i in currentBusesId){
                if(!busesId.contains(i)){
                    for(overlay in mapView.overlays.toList()){
                        if((overlay as Marker).id == "${i}bus") mapView.overlays.remove(overlay)
                    }
                    busesWithoutCoverage.remove(i)
                    val idBus = JSONObject()
                    idBus.put("idBus", i)
                    socketPosition?.emit(EVENT_LEAVE, idBus)
                }
            }
            // Called after the removals, so it sees busesWithoutCoverage without the buses just
            // left.
            configDialogCoverage()
            for(i in busesId){
                if(!currentBusesId.contains(i)){
                        var busMarket = Marker(mapView)
                        busMarket.setPosition(GeoPoint(0.0, 0.0))
                        busMarket.icon = getDrawable(R.drawable.icon_bus_socket_blue)
                        // This branch anchors new bus markers at the centre, as the first
                        // connection does.
                        busMarket.setAnchor(0.5f, 0.5f)
                        busMarket.id = "${i}bus"
                        busMarket.setVisible(false)
                        mapView.overlays.add(busMarket)
                        val idBus = JSONObject()
                        idBus.put("idBus", i)
                        socketPosition?.emit(EVENT_JOIN, idBus)
                }
            }
            // The new set replaces the old one, so the next call compares against this response.
            currentBusesId.clear()
            currentBusesId.addAll(busesId)

        }

    }
    /**
     * Makes the bus marker visible, turns it only above speed 5 (a speed of 3 keeps the old
     * heading) along the bearing from its current position to the new one, then animates the move.
     */
    internal fun moveCarToPosition(idBus: Int, latitude: Double, longitude: Double, speed: Double ){
        for (overlay in mapView.overlays){
            if((overlay as Marker).id == "${idBus}bus" ){
                overlay.setVisible(true)
                if(speed > 5){
                    rotateMarker(overlay, bearingBetweenLocations(LatLng(overlay.position.latitude, overlay.position.longitude), LatLng(latitude, longitude)).toFloat())
                }
                animateMarker(overlay, GeoPoint(latitude, longitude))
            }
        }
    }
    /**
     * Moves the marker linearly over 2000 ms, posting a frame every 15 ms on its own Handler. The
     * start is rounded through screen pixels by the projection.
     */
    private fun animateMarker(marker: Marker, toPosition: GeoPoint) {

        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj: Projection = mapView.getProjection()
        val startPoint: Point = proj.toPixels(marker.position, null)
        val startGeoPoint: IGeoPoint = proj.fromPixels(
            startPoint.x, startPoint.y
        )
        val duration: Long = 2000
        val interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // Example: at 500 ms elapsed t = 0.25, so lat = 0.25 * target + 0.75 * start;
                // frames stop once t reaches 1, the last one exactly on the target.
                val t: Float = interpolator.getInterpolation(java.lang.Float.valueOf(Math.min(1f, elapsed / duration.toFloat())))
                val lng = t * toPosition.longitude + (1 - t) * startGeoPoint.longitude
                val lat = t * toPosition.latitude + (1 - t) * startGeoPoint.latitude
                marker.setPosition(GeoPoint(lat, lng))
                if (t < 1.0) {
                    // Post again 15ms later.
                    handler.postDelayed(this, 15)
                }
                // Requests a redraw after each frame so the marker's movement shows.
                mapView.postInvalidate()
            }
        })

    }

    /*
     * Shows an osmdroid map screen with student pick-up and drop-off points, bus details and
     * navigation to the app's other screens. Markers added by drawFreePoints open a stop card filled
     * by setupCardFreePoint, and setupCardBus fills a second card for a vehicle. clicks() wires the
     * bottom bar, menu, notification overlays and floating buttons. The lateinit cards and date
     * formats, plus viewMenu and viewNotifications, must be assigned before clicks() runs or any
     * marker is tapped, because every handler reads them directly.
     */
    /**
     * Adds one marker per point to the map's overlays, so calling this twice draws duplicates; a
     * null list fails at the !! before any marker is added.
     */
    private fun drawFreePoints(logFreePoint: ArrayList<FreePoint>?) {
        for (freePoint in logFreePoint!!) {
            val pointMarker = Marker(findViewById(R.id.mapView))
            pointMarker.position = GeoPoint(freePoint.latitude, freePoint.longitude)
            // Only "up" and "down" get a custom icon; any other status keeps the icon the Marker
            // starts with.
            when (freePoint.status) {
                "up" -> pointMarker.icon = getDrawable(R.drawable.ic_srt_up)
                "down" -> pointMarker.icon = getDrawable(R.drawable.ic_srt_down)
            }
            // The card is filled at tap time rather than when the marker is created, so the
            // reverse-geocoding lookup runs only for points the user opens.
            pointMarker.setOnMarkerClickListener { _, mapView ->
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(GeoPoint(pointMarker.position.latitude, pointMarker.position.longitude))

                setupCardFreePoint(
                    freePoint.status,
                    freePoint.date,
                    freePoint.studentName,
                    freePoint.latitude,
                    freePoint.longitude
                )
                if (viewCardStop.parent != null) closeCardStop(viewCardStop)
                showCardStop(viewCardStop)
                // Returning true consumes the tap, so no other overlay handles it.
                true
            }
            findViewById<MapView>(R.id.mapView).overlays.add(pointMarker)
        }
    }

    /**
     * Fills the vehicle card; route goes in the title and bus in the hour label.
     */
    fun setupCardBus(route: String?, bus: String?, speed: Double, battery: Int) {
        val imgStop = viewCardCar.findViewById<ImageView>(R.id.imgStop)!!
        val lblTitle = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)!!
        val lblHour = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblHour)!!
        val lblTravelUntil = viewCardCar.findViewById<TextView>(R.id.lblTravelUntil)!!
        val lblPassengers = viewCardCar.findViewById<TextView>(R.id.lblPassengers)!!
        val imgClose = viewCardCar.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!

        imgStop.setImageDrawable(resources.getDrawable(R.drawable.bus_blue))
        imgClose.setOnClickListener { closeCardStop(viewCardCar) }
        lblTitle.text = route
        lblHour.text = bus

        // toInt() truncates instead of rounding, so a speed of 37.9 is shown as 37.
        lblTravelUntil.text = String.format(getString(R.string.speed_mph), speed.toInt())
        lblPassengers.text =
            String.format(getString(R.string.battery), battery)

        // Speed and battery are only shown to admins
        if (userLogged?.permission != UserTypes.ADMIN.type) {
            // INVISIBLE rather than GONE keeps the labels' space, so the card layout does not
            // shift for non-admins.
            lblTravelUntil.visibility = View.INVISIBLE
            lblPassengers.visibility = View.INVISIBLE
        }
    }

    /**
     * Fills the stop card from one FreePoint's fields and attaches its close handler.
     */
    private fun setupCardFreePoint(status: String, date: String, studentName: String, latitude: Double, longitude: Double) {
        val imgStop = viewCardStop.findViewById<ImageView>(R.id.imgStop)!!
        val lblTitle = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)!!
        val lblAddress = viewCardStop.findViewById<TextView>(R.id.lblAddress)!!
        val lblHour = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblHour)!!
        val imgClose = viewCardStop.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!

        imgClose.setOnClickListener { closeCardStop(viewCardStop) }
        when (status) {
            "up" -> imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_up))
            "down" -> imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_down))
        }
        lblTitle.text = studentName
        // Looks the address up on a background thread and fills the label when it arrives.
        lblAddress.text = ""
        val lookup = Any()
        lblAddress.tag = lookup
        GlobalScope.launch(Dispatchers.IO) {
            val address = getAddressFromLocation(latitude, longitude)
            runOnUiThread { if (lblAddress.tag === lookup) lblAddress.text = address }
        }
        // The date must match simpleBD's pattern; a string that does not match makes parse throw.
        lblHour.text = simpleHour.format(simpleBD.parse(date))
    }

    /**
     * Asks the platform Geocoder for at most one address and returns only the part before the
     * first comma.
     */
    private fun getAddressFromLocation(
        latitude: Double,
        longitude: Double,
    ): String {

        val geocoder = Geocoder(this, Locale.getDefault())
        val result = try {
            geocoder.getFromLocation(
                latitude,
                longitude,
                1
            )?.firstOrNull()?.getAddressLine(0)
        } catch (e: java.io.IOException) {
            null
        } ?: return ""
        // For an address line "A, B, C" the split gives ["A", " B", " C"], and index 0 returns
        // "A"; a line with no comma is returned whole.
        val fullAddress = result.split(",")
        return fullAddress[0]
    }

    /**
     * Clearing translucency and enabling system-bar drawing are both needed for statusBarColor to
     * take effect.
     */
    private fun setupView() {
        val window: Window = this@MapActivity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = resources.getColor(R.color.Bluelight)
    }

    /**
     * Registers every click handler on this screen; it has to run after the layout and both
     * overlay views exist.
     */
    private fun clicks() {
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }

        // Tapping the notifications container closes the overlay.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile).setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            // An empty URL falls back to the in-app about screen
            val aboutUsUrl = ""
            if (aboutUsUrl != "") {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(aboutUsUrl))
                startActivity(intent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://app.example/privacy-policy.html")
            )
            startActivity(intent)
        }

        // Centres at zoom 15 on the first bus when any of its students matches an entry in childs,
        // otherwise on the logged user's first school.
        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener {
            val hasBuses = infoSbt?.buses?.isNotEmpty() == true
            if (hasBuses) {
                // Only buses[0] is checked; every match animates to the same position, so several
                // matches end in the same view.
                for (bus in infoSbt!!.buses[0].students) {
                    for (sbt in childs) {
                        if (bus.idStudent == sbt.idStudent) {
                            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                            findViewById<MapView>(R.id.mapView).controller.animateTo(
                                GeoPoint(
                                    infoSbt!!.buses[0].latitude,
                                    infoSbt!!.buses[0].longitude
                                )
                            )
                        }
                    }
                }
            } else {
                findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))
            }
        }

        // Refresh reloads data through fillRecycler instead of redrawing markers here.
        findViewById<FloatingActionButton>(R.id.fabRefresh).setOnClickListener {
            fillRecycler()
        }

        findViewById<FloatingActionButton>(R.id.fabMenu).setOnClickListener {
            openDialogSettings()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }

        // Users whose permission is "vtc_user" open the VTC booking screen; everyone else opens
        // the standard booking screen.
        findViewById<ImageView>(R.id.fabBooking).setOnClickListener {
            if (userLogged?.permission == "vtc_user") {
                val intent = Intent(this, BookVehicleVtcActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<FloatingActionButton>(R.id.fabAlertPoint).setOnClickListener {
            val intent = Intent(this, AlertZoneActivity::class.java)
            // Students are passed under the "childs" key as a Serializable; the list is empty before
            // the first fetch.
            intent.putExtra("childs", childs as Serializable)
            startActivity(intent)
        }
    }

    /*
     * Shows the School Bus Tracker settings as a full-screen dialog over the map. Accessibility
     * preferences and build flags decide which labels are recolored or shown. Four notification
     * switches are seeded from the logged-in user, and each change is sent to the server. The activity
     * also acts as click listener for child, bus and notification adapters. The shared childs list
     * feeds the dialog's route actions, which pass it to the next screen and refuse to open while it
     * is empty.
     */
    /**
     * Builds a new dialog on each call and keeps no reference to it, so the close icon is the only
     * control here that dismisses it.
     */
    private fun openDialogSettings() {
        val dialog = Dialog(this@MapActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.card_menu)

        // When the voice-title preference is on, the screen title is spoken before any view is
        // looked up.
        if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) textToVoice(this, "School Bus Tracker settings" )

        // Every lookup is forced with !!, so card_menu must contain each of these ids or opening
        // the dialog throws a NullPointerException.
        val switchOneStop = dialog.findViewById<SwitchCompat>(R.id.switchOneStop)!!
        val switchArrives = dialog.findViewById<SwitchCompat>(R.id.switchArrives)!!
        val switchArrives3 = dialog.findViewById<SwitchCompat>(R.id.switchArrives3)!!
        val switchArrives2 = dialog.findViewById<SwitchCompat>(R.id.switchArrives2)!!
        val lblNoAttendance = dialog.findViewById<TextView>(R.id.lblNoAttendancce)!!
        val lblChangeRoute = dialog.findViewById<TextView>(R.id.lblChangeRoute)!!
        val lblAssignments = dialog.findViewById<TextView>(R.id.lblAssignments)!!
        val lblArrival = dialog.findViewById<TextView>(R.id.lblArrival)!!
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!
        val imgCancellations = dialog.findViewById<ImageView>(R.id.imgCancellations)!!
        val imgChangeRoute = dialog.findViewById<ImageView>(R.id.imgChangeRoute)!!
        val imgAssignments = dialog.findViewById<ImageView>(R.id.imgAssignments)!!
        val imgArrival = dialog.findViewById<ImageView>(R.id.imgArrival)!!
        val textView9 = dialog.findViewById<TextView>(R.id.textView9)!!
        val selectableRoundedImageView1 = dialog.findViewById<ImageView>(R.id.selectableRoundedImageView1)!!
        // High-contrast mode recolors only these three labels; lblArrival keeps its layout color.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            lblAssignments.setTextColor(getColor(R.color.sbtContrast))
            lblNoAttendance.setTextColor(getColor(R.color.sbtContrast))
            lblChangeRoute.setTextColor(getColor(R.color.sbtContrast))
        }

            // Each feature label and its icon read the same build flag, so they always appear or
            // vanish as a pair.
            lblNoAttendance.visibility = if(BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
            imgCancellations.visibility = if(BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
            lblChangeRoute.visibility = if(BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
            imgChangeRoute.visibility = if(BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
            lblArrival.visibility = if(BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
            imgArrival.visibility = if(BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
            lblAssignments.visibility = if(BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE
            imgAssignments.visibility = if(BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE

        // With all four feature flags off, the section header and its image are hidden too, so no
        // empty heading stays above the switches.
        if (!BuildConfig.isRouteAssignmentAvailable && !BuildConfig.isArrivingLate && !BuildConfig.isChangeRouteAvailable && !BuildConfig.isRouteCancellationAvailable){
            textView9.visibility = View.GONE
            selectableRoundedImageView1.visibility = View.GONE
        }

        // This runs after the flag-based visibility above, so a student never sees change route,
        // even in a build where isChangeRouteAvailable is true.
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            lblChangeRoute.visibility = View.GONE
            imgChangeRoute.visibility = View.GONE
        }
        imgClose.setOnClickListener { dialog.dismiss() }
        // Switches are seeded before their listeners are attached, so setting the initial state
        // sends no request. A stored value of 1 means on; any other value, such as 0 or 2, leaves
        // the switch off.
        switchArrives.isChecked = userLogged!!.destinationNotifications == 1
        switchOneStop.isChecked = userLogged!!.oneStopNotifications == 1
        switchArrives3.isChecked = userLogged!!.routeStartNotifications == 1
        switchArrives2.isChecked = userLogged!!.childStateChangeNotification == 1

        // Each toggle sends 1 or 0 to its endpoint and writes the cached user only on a successful
        // reply; an error status or a network failure moves the switch back.
        var reverting = false
        fun revertSwitch(view: SwitchCompat, active: Boolean) {
            showFailToast(this, getString(R.string.connect_error))
            reverting = true
            view.isChecked = !active
            reverting = false
        }
        switchOneStop.setOnCheckedChangeListener { _, active ->
            if (reverting) return@setOnCheckedChangeListener
            buildApiClient(this)!!.postOneStopAwayNotification(if(active)1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        revertSwitch(switchOneStop, active)
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) userLogged?.oneStopNotifications = if(active)1 else 0
                        else revertSwitch(switchOneStop, active)
                    }
                }
            )
        }
        // switchArrives drives the destination-arrival setting.
        switchArrives.setOnCheckedChangeListener { _, active ->
            if (reverting) return@setOnCheckedChangeListener
            buildApiClient(this)!!.postDestinationNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    revertSwitch(switchArrives, active)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) userLogged?.destinationNotifications = if(active)1 else 0
                    else revertSwitch(switchArrives, active)
                }
            })
        }

        // switchArrives3 drives the route-start setting, not an arrival one.
        switchArrives3.setOnCheckedChangeListener { _, active ->
            if (reverting) return@setOnCheckedChangeListener
            buildApiClient(this)!!.postStartNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    revertSwitch(switchArrives3, active)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) userLogged?.routeStartNotifications = if(active)1 else 0
                    else revertSwitch(switchArrives3, active)
                }
            })
        }

        // switchArrives2 drives the child state change setting.
        switchArrives2.setOnCheckedChangeListener { _, active ->
            if (reverting) return@setOnCheckedChangeListener
            buildApiClient(this)!!.postChildStateNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    revertSwitch(switchArrives2, active)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) userLogged?.childStateChangeNotification = if(active)1 else 0
                    else revertSwitch(switchArrives2, active)
                }
            })
        }

        // The list travels as a Serializable extra under the key childs, so the runtime list must
        // be Serializable for the cast to succeed, as the ArrayList behind mutableListOf is.
        lblNoAttendance.setOnClickListener {
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, NoSchoolBusAttendanceActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))

        }

        // Same empty-list guard and extra as no-attendance, but opens ChangeRouteActivity.
        lblChangeRoute.setOnClickListener{
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, ChangeRouteActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))
        }

        // Same guard and extra again, opening ArrivingDropActivity for late arrivals.
        lblArrival.setOnClickListener {
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, ArrivingDropActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))
        }

        // Assignments opens without the child list, so it needs no loading check.
        lblAssignments.setOnClickListener{
            val intent = Intent(this@MapActivity, AssignmentsActivity::class.java)
            this@MapActivity.startActivity(intent)
        }

        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener { }
        dialog.show()
        // Size and a transparent background are set after show(), making the dialog window fill
        // the screen while only the card drawn by its layout is visible.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /*
     * Hosts a side menu and a notifications panel for a school-bus tracking screen, and routes taps on
     * booking or payment items to their detail screens. setupProfile wires the menu view: it shows or
     * hides entries from build flags and the logged-in user's permission, fills in the profile, and
     * starts other activities on tap. setupNotifications fills the notifications view from an
     * asynchronous API call. Both setup methods dereference viewMenu, viewNotifications and userLogged
     * with !!, so those must be set before either method is called.
     */
    /**
     * Looks up every menu row by id, then sets visibility, profile data and click handlers. It
     * reads userLogged many times and throws if no user is logged in.
     */
    private fun setupProfile() {
        val imgProfile: SelectableRoundedImageView = viewMenu!!.findViewById(R.id.imgProfile)
        val imgBack: SelectableRoundedImageView = viewMenu!!.findViewById(R.id.imgBackWhite)
        val lblName: TextView = viewMenu!!.findViewById(com.obvaria.sbt_integration.kingswood.R.id.lblName)
        val lblUsername: TextView = viewMenu!!.findViewById(R.id.lblUsername)
        val rlHome: RelativeLayout = viewMenu!!.findViewById(R.id.rlHome)
        val rlCalendar: RelativeLayout = viewMenu!!.findViewById(R.id.rlCalendar)
        val rlEditProfile: RelativeLayout = viewMenu!!.findViewById(R.id.rlEditProfile)
        val rlContact: RelativeLayout = viewMenu!!.findViewById(R.id.rlContact)
        val imgFacebook: ImageView = viewMenu!!.findViewById(R.id.facebook)
        val imgTwitter: ImageView = viewMenu!!.findViewById(R.id.twitter)
        val imgInstagram: ImageView = viewMenu!!.findViewById(R.id.instagram)
        val imgLinkedin: ImageView = viewMenu!!.findViewById(R.id.linkedin)
        val rlLogout: RelativeLayout = viewMenu!!.findViewById(R.id.rlLogout)
        val rlNotificationSettings: RelativeLayout = viewMenu!!.findViewById(R.id.rlNotificationSettings)
        val rlPaymentMethods: RelativeLayout = viewMenu!!.findViewById(R.id.rlPaymentMethods)
        val rlBooking: RelativeLayout = viewMenu!!.findViewById(R.id.rlBooking)
        val linearSocial: ConstraintLayout = viewMenu!!.findViewById(R.id.linearSocial)
        val rlMyBookings: RelativeLayout = viewMenu!!.findViewById(R.id.rlMyBookings)
        val accessibility: RelativeLayout = viewMenu!!.findViewById(R.id.rlAccessibility)
        accessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Build flags set the first visibility pass. Later checks for booking and contact can only
        // hide rows further, never show them again.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the image asynchronously, so the view may stay blank until the download
        // finishes.
        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBack.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        // Home just finishes this activity, returning to whatever screen is beneath it in the back
        // stack.
        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        // Runs after the isBookingService flag is applied, so these three user types never see
        // booking, even when the build enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type || userLogged?.permission == UserTypes.STUDENT.type || userLogged?.permission == UserTypes.ADMIN.type) {
            rlBooking.visibility = View.GONE
        }

        if (!BuildConfig.isContactUsAvailable) {
            rlContact.visibility = View.GONE
        }

        // Compares against the literal "corporate" rather than a UserTypes value. That permission
        // opens BookingActivity, and any other permission opens BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }


        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 keeps this result apart from the booking-details result, which uses
            // 3.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            // A mailto: URI with SENDTO limits the chooser to apps that handle email addresses,
            // not every app that accepts shared content.
            val intent = Intent(Intent.ACTION_SENDTO) // it's not ACTION_SEND
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // Only the first school is used. A null or empty schools list throws here when the row
            // is tapped.
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools!![0].school)

            startActivity(intent)
        }

        // An empty link makes the tap do nothing. Every social icon reads only the first school's
        // link.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools!![0].facebook.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].facebook)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgTwitter.setOnClickListener {
            if (userLogged!!.schools!![0].twitter.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].twitter)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgInstagram.setOnClickListener {
            if (userLogged!!.schools!![0].instagram.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].instagram)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools!![0].linkedin.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].linkedin)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so Back cannot
        // return to the map after logout.
        rlLogout.setOnClickListener {
            logOut(this)

            val i = Intent(this, LoginActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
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
     * A booking takes precedence over a payment. If both are null the tap is ignored. Only the
     * booking path closes the notifications panel, and it does so after launching the details
     * screen.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val detailsIntent = Intent(this, BookingDetailsActivity::class.java)
            detailsIntent.putExtra("booking", booking)
            // Request code 3 identifies the details screen's result.
            startActivityForResult(detailsIntent, 3)

            closeNotifications()

        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }
    }

    /**
     * Attaches the clear and back handlers right away, then fills the list when the network call
     * answers. Until then the RecyclerView has no adapter.
     */
    private fun setupNotifications() {
        val rvNotifications: RecyclerView = viewNotifications!!.findViewById(R.id.recyNotifications)
        val imgBack: ImageView = viewNotifications!!.findViewById(R.id.imgBackWhiteNotif)
        val lblEmpty: TextView = viewNotifications!!.findViewById(R.id.lblEmptyNotif)
        val imgClear: ImageView = viewNotifications!!.findViewById(R.id.imgClear)

        // The clear listener gets the same RecyclerView and empty label, so it can update the list
        // and the empty state itself.
        imgClear.setOnClickListener(RemoveNotificationsClickListener(this, rvNotifications, lblEmpty))
        // The !! throws if buildApiClient returns null.
        val apiClient: Api = buildApiClient(this)!!
        // Retrofit on Android delivers enqueue callbacks on the main thread, which is why the
        // views are touched directly inside them.
        apiClient.getNotifications("android").enqueue(object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                    // An unsuccessful HTTP status falls through silently: no toast, and the list
                    // and label stay as they were.
                    if (response.isSuccessful) {
                        // The response is typed Any and cast without a check. A body of another
                        // shape only fails later, when elements are read as Notification.
                        val notifications = response.body()!! as MutableList<Notification>
                        // Keeps only notifications matching the "SchoolBusTracker" tag. The
                        // adapter is built from this filtered list, not the raw one.
                        val filteredNotifications = filterNotifications("SchoolBusTracker", notifications)
                        val layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)
                        rvNotifications.layoutManager = layoutManager
                        val adapter = NotificationsAdapter(filteredNotifications!!, this@MapActivity)
                        adapter.setClickListener(this@MapActivity)
                        rvNotifications.adapter = adapter
                        // The empty label follows the filtered size. For example, 5 fetched
                        // notifications with 0 matching still show the label.
                        if (filteredNotifications.isEmpty()) {
                            lblEmpty.visibility = View.VISIBLE
                        } else {
                            lblEmpty.visibility = View.GONE
                        }
                    }
                }
                // Only transport failures, such as no connection, reach here and show the
                // connection-error toast.
                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    showFailToast(this@MapActivity, this@MapActivity.getString(R.string.connect_error))
                }
            })

        // Registered before the asynchronous response arrives, so the panel can be closed while
        // the request is still pending.
        imgBack.setOnClickListener {
            closeNotifications()
        }
    }


    /*
     * Drives a map screen's two overlay panels for school bus tracking: a settings panel and a panel
     * with one child's details. setupSettings fills the settings panel. It shows or hides entries by
     * build flags and user permission, and sets four notification switches from userLogged. Each
     * toggle then posts the new 1/0 value to the API. setupMenuChild fills the child panel from a
     * ChildSbt and an optional Bus, matching the child to its stop on that bus. The panels, prefs and
     * is_treviso are dereferenced with !!, so they must be assigned before either method runs.
     */
    private fun setupSettings() {
        val switchOneStop = viewSettings!!.findViewById<SwitchCompat>(R.id.switchOneStop)
        val switchArrives = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives)
        val switchArrives3 = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives3)
        val switchArrives2 = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives2)
        val lblNoAttddance = viewSettings!!.findViewById<TextView>(R.id.lblNoAttendancce)
        val lblChangeRoute = viewSettings!!.findViewById<TextView>(R.id.lblChangeRoute)
        val lblAssignments = viewSettings!!.findViewById<TextView>(R.id.lblAssignments)
        // The close icon's id comes from the kingswood R class, not this module's R.
        val imgClose = viewSettings!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
        val imgNoAttendance = viewSettings!!.findViewById<ImageView>(R.id.imgCancellations)
        val imgChangeRoute = viewSettings!!.findViewById<ImageView>(R.id.imgChangeRoute)
        val imgAssignments = viewSettings!!.findViewById<ImageView>(R.id.imgAssignments)

        // GONE removes both the label and its icon from the layout when the build flag is false,
        // instead of leaving a blank gap.
        lblNoAttddance!!.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        imgNoAttendance!!.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        lblChangeRoute!!.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        imgChangeRoute!!.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        // Runs after the build-flag lines, so for a student account both entries stay hidden even
        // when the flags are true.
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            lblNoAttddance!!.visibility = View.GONE
            lblChangeRoute!!.visibility = View.GONE
            imgNoAttendance!!.visibility = View.GONE
            imgChangeRoute!!.visibility = View.GONE

        }
        imgClose!!.setOnClickListener {
            closeSettings()
        }

        // The switch states are set before any change listener is attached, so filling them from
        // userLogged does not post anything to the API. For example, destinationNotifications == 1
        // leaves switchArrives checked without a request.
        switchArrives.isChecked = userLogged!!.destinationNotifications == 1
        switchOneStop.isChecked = userLogged!!.oneStopNotifications == 1
        switchArrives3.isChecked = userLogged!!.routeStartNotifications == 1
        switchArrives2.isChecked = userLogged!!.childStateChangeNotification == 1

        // Each toggle sends the new state as an int (checked gives 1, unchecked gives 0) and hands
        // isChecked to the callback, so the response handler knows which value was requested.
        switchOneStop.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postOneStopAwayNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    SetupSettingsOneStopCallback(isChecked)
                )
        }
        // Same pattern as above, for the destination-arrival setting.
        switchArrives.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postDestinationNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    SetupSettingsDestinationCallback(isChecked)
                )
        }
        // Same pattern as above, for the route-start setting.
        switchArrives3.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postStartNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    OpenDialogRouteStartCallback(isChecked)
                )
        }

        // Same pattern as above, for the child-state-change setting.
        switchArrives2.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postChildStateNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    OpenDialogChildStateCallback(isChecked)
                )
        }

        lblNoAttddance!!.setOnClickListener {
            // Opens the screen only when children are loaded; otherwise it shows a toast with the
            // loading message. The list goes in the "childs" extra, and the Serializable cast
            // throws at runtime if the list type is not Serializable.
            if (childs.isNotEmpty()) {
                val intent = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                intent.putExtra("childs", childs as Serializable)
                startActivity(intent)
            }
            else
                showFailToast(this, getString(R.string.loading_childs))
        }

        // Same guard and "childs" extra as the attendance entry, but this one opens the
        // route-change screen.
        lblChangeRoute!!.setOnClickListener {
            if (childs.isNotEmpty()) {
                val intent = Intent(this, ChangeRouteActivity::class.java)
                intent.putExtra("childs", childs as Serializable)
                startActivity(intent)
            }
            else
                showFailToast(this, getString(R.string.loading_childs))
        }

        // Needs no children, so it opens the assignments screen with no guard.
        lblAssignments!!.setOnClickListener {
            val intent = Intent(this, AssignmentsActivity::class.java)
            startActivity(intent)

        }

        // Looks the list up in the activity's own layout, not in viewSettings, so that layout must
        // already be set.
        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener(
            NoOpClickListener
        )
    }
    /**
     * position picks the card colour. Positions 0 to 4 index the colour arrays directly, and any
     * higher position gets a random index from 0 to 4.
     */
    private fun setupMenuChild(child: ChildSbt, bus: Bus?, position: Int) {
        val imgClose = viewChild!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
        val imgStatus = viewChild!!.findViewById<ImageView>(R.id.imgStatus)
        val lblName = viewChild!!.findViewById<TextView>(R.id.nameTv)
        val lblStatus = viewChild!!.findViewById<TextView>(R.id.statusTv)
        val lblRouteName = viewChild!!.findViewById<TextView>(R.id.destinationNameTv)
        val lblRouteTime = viewChild!!.findViewById<TextView>(R.id.destinationTimeTv)
        val lblTutorName = viewChild!!.findViewById<TextView>(R.id.tutorNameTv)
        val lblBusName = viewChild!!.findViewById<TextView>(R.id.busNameTv)
        val recyStops = viewChild!!.findViewById<RecyclerView>(R.id.recyStops)
        val imgViewStops = viewChild!!.findViewById<ImageView>(R.id.imgShowStops)
        val imgBackStops = viewChild!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgBack)

        // When the contrast preference is on, only the route name gets the high-contrast colour.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            lblRouteName.setTextColor(getColor(R.color.sbtContrast))
        }

        imgClose.setOnClickListener {
            closeMenuChild()
        }
        // The panel always opens in its summary state, with the stop list and back icon hidden,
        // whatever state it was left in last time.
        imgBackStops.visibility = View.GONE
        recyStops.visibility = View.GONE
        // A status other than "school", "home" or "transit" leaves both the status label and the
        // icon as they were.
        when (child.status) {
            "school" -> {
                lblStatus.text = getString(R.string.in_school)
                // When is_treviso is true, school and home show a plain white user icon instead of
                // a coloured card; transit always uses the bus colours.
                if( is_treviso!!)
                    imgStatus.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                else{
                    // For example, position 2 shows CARD_COLOR_SCHOOL_RES_ID[2], while position 7
                    // shows one of the first five entries at random.
                    if(position > 4)
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]))
                    else
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                }

            }
            "home" -> {
                lblStatus.text = getString(R.string.in_home)
                if(is_treviso!!)
                    imgStatus.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                else{
                    if(position > 4)
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[(0..4).random()]))
                    else
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                }
            }
            "transit" -> {
                // Uses the bus colour array with the same position rule as the other states.
                lblStatus.text = getString(R.string.in_transit)
                if(position > 4)
                    imgStatus.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                else
                    imgStatus.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[position]))
            }
        }
        lblName.text = child.name

        val contextt = this
        recyStops.layoutManager = LinearLayoutManager(
            contextt,
            LinearLayoutManager.VERTICAL,
            false
        )
        // stops is null when there is no bus or the bus has no route.
        val stops = if (bus != null && bus.route != null) {
            bus.route.stops
        } else {
            null
        }
        var stop: ChildBus? = null
        if (bus != null) {
            // The loop does not stop at the first match, so if the same idStudent appears more
            // than once, the last match is used.
            for (st in bus.students) {
                if (child.idStudent == st.idStudent) {
                    stop = st
                }
            }
            // Inbound routes show the child's pickup stop (idstopup), and Outbound routes show the
            // drop-off stop (idstopdown). The labels are only set when a stop id matches; any
            // other route type leaves them unchanged.
            for (s in bus.route.stops!!) {
                if (bus.route.type == "Inbound" && s.idStop == stop?.idstopup) {
                    lblRouteName.text = s.name
                    lblRouteTime.text = s.timeExpected
                } else if (bus.route.type == "Outbound" && s.idStop == stop?.idstopdown) {
                    lblRouteName.text = s.name
                    lblRouteTime.text = s.timeExpected
                }
            }
            lblTutorName.text = bus.route.supervisor
            lblBusName.text = bus.name
            imgViewStops.visibility = View.VISIBLE
        } else {
            imgViewStops.visibility = View.GONE
            lblRouteName.text = getString(R.string.route_not_started)
            lblRouteTime.text = getString(R.string.route_not_started)
            lblTutorName.text = getString(R.string.route_not_started)
            lblBusName.text = getString(R.string.route_not_started)
        }

        // The stop list is built only for a child in transit on a bus. It dereferences stops and
        // stop with !!, so it relies on the route having stops and on the child being listed in
        // bus.students.
        if (bus != null && child.status == "transit")
            recyStops.adapter =
                StopsAdapter(
                    stops!!,
                    stop!!,
                    bus.route.type,
                    contextt
                )

        // Shows the stop list when pressed; both listeners get the same list and back icon, so
        // they can switch between the two views.
        imgViewStops.setOnClickListener(
            ShowChildMenuClickListener(
                recyStops,
                imgBackStops
            )
        )
        // Returns from the stop list to the summary view.
        imgBackStops.setOnClickListener(
            HideChildMenuClickListener(
                recyStops,
                imgBackStops
            )
        )

    }

    // Random integer between start and endInclusive, both ends included
    fun ClosedRange<Int>.random() =
        Random().nextInt((endInclusive + 1) - start) + start


    /*
     * Shows a map screen whose info cards slide up from the bottom of the constraintLayoutSbt layout,
     * and handles taps passed up from the child and bus lists. The click handlers branch on the logged
     * user's permission type to pick what to do: look up a matching bus in infoSbt, draw its route,
     * move the map, or fill a card. Cards are views held in fields and are opened by adding them to
     * the layout and closed by removing them. Whether a card is attached to the window serves as its
     * open state. Opening a card hides the floating buttons, closing restores them, so each open needs
     * its matching close.
     */
    /**
     * Resolves a tapped list row by permission: UNIVERSITY matches buses by route id, CORPORATE by
     * bus id, USER searches each bus's students, and BUS_VIEWER only moves the map.
     */
    override fun onChildClick(v: View, position: Int, child: ChildSbt) {


        if (userLogged?.permission == UserTypes.UNIVERSITY.type) {
            // Overlays are cleared only in this branch, before a new route is drawn.
            findViewById<MapView>(R.id.mapView).overlays.clear()
            // Closing first matters because addView throws IllegalStateException for a view that
            // already has a parent.
            if (viewBusInfo!!.isAttachedToWindow) closeMenuBusInfo()
            var isBus = false
            for (b in infoSbt!!.buses) {
                // Here the row's idStudent holds a route id, e.g. a row with idStudent 7 selects
                // the bus whose route.idroute is 7.
                if (b.route.idroute == child.idStudent) {
                    setupBusInfo(b, null, null)

                    drawRoute(b)
                    checkSomeRoute(b)
                    openMenuBusInfo()
                    isBus = true
                }
            }
            // When no bus matched, the card shows just the row's name, with no direction button or
            // speed.
            if (!isBus) {
                setupBusInfo(null, child, null)
                openMenuBusInfo()
            }
        } else if (userLogged?.permission == UserTypes.CORPORATE.type) {

            if (viewBusInfo!!.isAttachedToWindow) closeMenuBusInfo()

            var isBus = false

            for (b in infoSbt!!.buses) {
                // Corporate rows carry a bus id, so the match is on idBus instead of the route.
                if (b.idBus == child.idStudent) {
                    setupBusInfo(b, null, null)

                    drawRoute(b)
                    checkSomeRoute(b)
                    openMenuBusInfo()
                    isBus = true
                }
            }


            if (!isBus) {
                setupBusInfo(null, child, null)

                openMenuBusInfo()
            }

        } else if (userLogged?.permission == UserTypes.USER.type) {
            // Regular users see the child card rather than the bus info card.
            if (viewChild!!.isAttachedToWindow) closeMenuChild()
            var openMenu = false
            // With no buses loaded, nothing happens and no card opens.
            if (infoSbt!!.buses.isNotEmpty()) {
                for (b in infoSbt!!.buses) {
                    for (ch in b.students) {
                        if (ch.idStudent == child.idStudent) {
                            moveToChild(child, b)
                            setupMenuChild(child, b, position)
                            // Reassigned on every match, so the last matching bus and student
                            // decide whether the card opens.
                            openMenu = childHasStopAssigned(ch)
                        }
                    }
                }




                if (openMenu) {
                    openMenuChild()
                }


            }
        }else if (userLogged?.permission == UserTypes.BUS_VIEWER.type) { //bus viewer

            // No card is opened for this user type; the map is only moved to the matching bus.
            for (b in infoSbt!!.buses) {
                if (b.idBus == child.idStudent) {
                    moveToChild(child, b)
                }
            }


        }

    }

    /**
     * Returns true when any bus carrying this child has a stop on its route equal to the child's
     * pick-up stop on an Inbound route, or drop-off stop on an Outbound route. Example: an Inbound
     * route with stops 3 and 5, child idstopup 5, gives true. Other route type strings never
     * match.
     */
    private fun childHasStopAssigned(childSelected: ChildBus): Boolean {

        var openMenu = false

        infoSbt!!.buses.forEach { bus ->

            bus.students.forEach { student ->
                if (student.idStudent == childSelected.idStudent) {
                    bus.route.stops.forEach { stop ->


                        if (bus.route.type == "Inbound" && stop.idStop == childSelected.idstopup) {
                            openMenu = true
                        } else if (bus.route.type == "Outbound" && stop.idStop == childSelected.idstopdown) {
                            openMenu = true
                        }


                    }
                }

            }


        }

        // False when the child is on no bus or no stop matched.
        return openMenu
    }


    /**
     * ADMIN gets the student list card for the bus; UNIVERSITY gets the map zoomed to 15 and
     * centred on the bus before its route is drawn and the info card opens.
     */
    override fun onBusClick(v: View, position: Int, bus: Bus) {

        if (userLogged!!.permission == UserTypes.ADMIN.type) {
            if (viewBus!!.isAttachedToWindow) closeMenuBus()
            setupMenuBus(bus)
            openMenuBus()
        } else if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))

            drawRoute(bus)
            checkSomeRoute(bus)
            openMenuBusInfo()
        }


    }

    /**
     * Opens only when no notifications, menu or settings panel is attached; otherwise the call
     * does nothing.
     */
    private fun openMenuBus() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (!viewSettings!!.isAttachedToWindow) {

                    // The transition must start before the views change so that hiding the buttons
                    // and adding the card animate as one slide from the bottom.
                    TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))

                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBus)

                }
            }

        }
    }


    /**
     * Fills the student list card; it is not attached here, openMenuBus does that.
     */
    private fun setupMenuBus(bus: Bus) {


        val textViewTitle = viewBus!!.findViewById<TextView>(R.id.lblTitle)
        val textViewDescription = viewBus!!.findViewById<TextView>(R.id.lblNumSeats)
        val imgClose = viewBus!!.findViewById<ImageView>(R.id.imgClose)
        val recyclerView = viewBus!!.findViewById<RecyclerView>(R.id.recyStudents)
        textViewTitle.text = bus.name
        // Bus capacity is put into the seats_available format string.
        textViewDescription.text = String.format(getString(R.string.seats_available), bus.capacity)
        imgClose.setOnClickListener { closeMenuBus() }

        val linearLayoutManager = LinearLayoutManager(this@MapActivity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = StudentSbtAdapter(bus.students, this@MapActivity)
    }

    /**
     * Fills the info card with the given bus, child or stop, checked in that order
     */
    internal fun setupBusInfo(bus: Bus?, child: ChildSbt?, stop: Stop?) {

        // All widgets are looked up inside the card view itself, so the same ids in other cards do
        // not clash.
        val textViewTitle = viewBusInfo!!.findViewById<TextView>(R.id.lblTitle)
        val textViewDescription = viewBusInfo!!.findViewById<TextView>(R.id.lblNumSeats)
        val imgClose = viewBusInfo!!.findViewById<ImageView>(R.id.imgClose)
        val imgDirection = viewBusInfo!!.findViewById<ImageView>(R.id.imgGo)
        val lblSpeed = viewBusInfo!!.findViewById<TextView>(R.id.lblSpeed)
        val lblCard = viewBusInfo!!.findViewById<ImageView>(R.id.selectableRoundedImageView2)

        imgClose.setOnClickListener { closeMenuBusInfo() }
        // Resets the icon on every call because the stop branch swaps in a stop icon that would
        // otherwise remain.
        lblCard.setImageDrawable(getDrawable(R.drawable.card_id_blue_bus))

        // Each let block ends in an assignment and returns Unit, which is non-null, so the elvis
        // chain stops at the first non-null argument.
        bus?.let {
            textViewTitle.text = it.route.name
            textViewDescription.text = it.name
            imgDirection.visibility = View.VISIBLE
            imgDirection.setOnClickListener {
                // Builds a directions URL whose destination is "latitude,longitude", e.g. 40.4 and
                // -3.7 give daddr=40.4,-3.7. setPackage limits the intent to the Google Maps app,
                // and startActivity throws ActivityNotFoundException if that app is missing.
                val uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + bus.latitude + "," + bus.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                startActivity(intent)
            }
            lblSpeed.visibility = View.VISIBLE

            // Bus speed is put into the speed_average format string.
            lblSpeed.text = String.format(getString(R.string.speed_average), bus.speed)

        } ?:
        child?.let {
            // A child has no position here, so direction and speed are hidden.
            textViewTitle.text = it.name
            imgDirection.visibility = View.GONE
            lblSpeed.visibility = View.GONE

        } ?: stop?.let {

            lblCard.setImageDrawable(getDrawable(R.drawable.ic_stop_1))
            textViewTitle.text = it.name
            // Cleared so a previous bus name does not stay under the stop title.
            textViewDescription.text = ""
            lblSpeed.visibility = View.GONE


            imgDirection.visibility = View.VISIBLE
            imgDirection.setOnClickListener { _ ->
                val uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + stop.latitude + "," + stop.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                startActivity(intent)
            }

        }


    }

    /**
     * Attaches any given card with no check for other open panels and also hides the alert point
     * button, unlike openMenuBusInfo.
     */
    internal fun showCardStop(viewToShow: View) {


        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewToShow)

    }

    /**
     * Reverses showCardStop by restoring the buttons and detaching the given view.
     */
    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // The alert point button comes back only when the build flag isAlertPoint enables it.
        if (BuildConfig.isAlertPoint) findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewToShow)

    }

    /**
     * Uses the same three panel checks as openMenuBus, so it silently does nothing while any of
     * those panels is open.
     */
    internal fun openMenuBusInfo() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (!viewSettings!!.isAttachedToWindow) {
                    TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBusInfo)
                }
            }
        }
    }

    /**
     * Runs with no check on whether the card is attached, and leaves fabAlertPoint unchanged.
     */
    internal fun closeMenuBusInfo() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBusInfo)

    }



    /*
     * Runs a map screen that opens and closes overlay panels (menu, notifications, settings, child
     * list, bus list, bus info, stop and car cards) by adding and removing views on one root
     * ConstraintLayout. While a panel is open, its floating buttons are hidden, and they are restored
     * when it closes. Opening methods share one guard, so the menu, notifications and settings panels
     * never stack, and back presses close panels in a fixed priority order. The repeating runnable is
     * stopped on pause. On destroy, the shared position socket is unsubscribed, told to leave each
     * tracked bus, then disconnected.
     */
    companion object {
        /**
         * Request codes that onActivityResult matches to decide what to reload.
         */
        private const val REQUEST_CODE_POST = 2
        private const val REQUEST_CODE_NOTIFICATION = 3
    }
    /**
     * Unlike the other close methods, this one touches neither the blur nor fabAlertPoint.
     */
    private fun closeMenuBus() {
        // The transition must begin before the visibility changes and removeView, so those changes
        // are captured as the animated end state.
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBus)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // The build flag picks the menu resource, so the calendar item exists only in calendar
        // builds.
        if (BuildConfig.isCalendar) {
            inflater.inflate(R.menu.menu_bottom, menu)
        }else{
            inflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                val intent = Intent(this, CalendarActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.app_bar_notification -> {
                openNotifications(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openMenu() {
        // Any one of menu, notifications or settings already attached blocks opening another, so
        // at most one of them is shown and each blur gets exactly one delete.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            // Speaks the panel title only when this preference is set, defaulting to silent when
            // it was never stored.
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                textToVoice(this, "Menu")
            }
            // Blurs the whole root layout with radius 25, sampling 2 and a dark tint over 500 ms;
            // closeMenu removes it with Blurry.delete.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(getColor(R.color.BlueDark))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.START)
            )
            // All four buttons, fabAlertPoint included, are hidden so none sit over the open
            // panel.
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewMenu)
        }
    }

    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.START)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // fabAlertPoint is not restored here; checkParentOnly runs after the three buttons are
        // shown and before the panel is removed.
        checkParentOnly()
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewMenu)
    }

    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                textToVoice(this, "Notifications")
            }
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(getColor(R.color.BlueDark))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            // The buttons are hidden before the transition begins, so only adding the
            // notifications panel slides in.
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.END)
            )
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // As in opening, the buttons change before the transition begins, so only the panel
        // removal is animated.
        checkParentOnly()
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.END)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewNotifications)
    }

    private fun openSettings() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(getColor(R.color.BlueDark))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.BOTTOM)
            )
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewSettings)
        }
    }

    private fun closeSettings() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        // fabMenu is forced VISIBLE here, ignoring menuShow.
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // fabAlertPoint returns only in builds where the alert-point flag is set; otherwise it
        // stays GONE.
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewSettings)
    }

    private fun openMenuChild() {
        // The child panel obeys the same guard but adds no blur and no spoken title, so
        // closeMenuChild has nothing to delete.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.BOTTOM)
            )
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewChild)
        }
    }

    private fun closeMenuChild() {
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewChild)
    }

    /**
     * This function is used to know when the back button is clicked
     * and what function is to be call depending on the view that is open
     */

    override fun onBackPressed() {
        // Each press closes only the first attached view in this order: notifications, menu,
        // settings, child, bus, bus info, car card, then stop card. The activity itself closes
        // only when none is attached.
        when {
            viewNotifications!!.isAttachedToWindow -> closeNotifications()
            viewMenu!!.isAttachedToWindow -> closeMenu()
            viewSettings!!.isAttachedToWindow -> closeSettings()
            viewChild!!.isAttachedToWindow -> closeMenuChild()
            viewBus!!.isAttachedToWindow -> closeMenuBus()
            viewBusInfo!!.isAttachedToWindow -> closeMenuBusInfo()
            // Both cards share closeCardStop, which is given the card view to close.
            viewCardCar.isAttachedToWindow -> closeCardStop(viewCardCar)
            viewCardStop.isAttachedToWindow -> closeCardStop(viewCardStop)
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and RESULT_OK must match; cancelled results and other codes are
        // ignored.
        if (requestCode == REQUEST_CODE_POST && resultCode == Activity.RESULT_OK) {
            setupProfile()
        } else if (requestCode == REQUEST_CODE_NOTIFICATION && resultCode == Activity.RESULT_OK) {
            setupNotifications()
        }
    }

    /**
     * Override onPause method, it stops the runnable
     */
    override fun onPause() {
        super.onPause()
        // Without this, callbacks already posted would keep firing while the activity is paused.
        handler.removeCallbacks(runnable)
        handler.removeCallbacks(runnableCoverage)
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 0)
        if (socketPosition != null && infoSbt != null) {
            handler.removeCallbacks(runnableCoverage)
            handler.postDelayed(runnableCoverage, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The listener is removed before leaving and disconnecting, so no position updates reach
        // this activity during teardown.
        socketPosition?.off(EVENT_POSITION, onNewPosition)

        // Emits one leave event per tracked bus, each with a payload of the form {"idBus": id}.
        // For ids [4, 7] it sends two events, and an empty list sends none.
        for (idBus in currentBusesId) {
            val dataLeaveObject = JSONObject()
            dataLeaveObject.put("idBus", idBus)
            socketPosition?.emit(EVENT_LEAVE, dataLeaveObject)
        }

        // socketPosition is shared, so it is nulled after disconnecting. The ?. calls above do
        // nothing when it is already null.
        socketPosition?.disconnect()
        socketPosition = null
    }
}
