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
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.model.LatLng
import java.security.KeyStore
import java.text.SimpleDateFormat
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.android.synthetic.main.activity_map.*
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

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
    private lateinit var viewCardCar: View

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

    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"

    private var isMarkerRotating = false
    private var firstZoom = false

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
    private var busesDates = LinkedHashMap<Int, java.util.Date?>()
    /**
     * Rebuilt from scratch on every coverage pass and read by configDialogCoverage to build the
     * banner text.
     */
    private var busesWithoutCoverage = arrayListOf<Int>()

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
            if ("https://tracking-socket.example:3004".length > 0) {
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
    private fun configDialogCoverage(){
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

            // Turns the marker step by step until the duration has elapsed
            handler.post(object : Runnable {
                override fun run() {
                    val elapsed = SystemClock.uptimeMillis() - start
                    // LinearInterpolator returns its input unchanged, so t is simply the elapsed
                    // fraction of the duration.
                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
                    marker.rotation = t * -toRotation + (1 - t) * startRotation
                    // Forces the map to redraw so the new rotation is visible on each frame.
                    mapView.invalidate()
                    if (t < 1.0) {
                        handler.postDelayed(this, 16)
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

}
