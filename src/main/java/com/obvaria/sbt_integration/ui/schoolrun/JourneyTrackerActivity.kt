/*
 * Shows a live osmdroid map of school-run cars and stops for the logged-in user. On create it
 * centres the map on the device's first network location fix, or on the user's first school if
 * location permission is refused, and fetches an InfoTracking snapshot through Retrofit. The first
 * successful fetch fills the children strip, opens a socket.io connection that joins one room per
 * driver and adds a hidden car marker for each, and draws the stop markers; later fetches only
 * redraw children and stops. Car markers are found by the id "<idDriver>car", and tapping a stop
 * or car marker slides in a bottom card that the back key or the card's close icon removes.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.DriverInfo
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.renvaria.recycleradapter.RecyclerAdapter

import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

import kotlinx.android.synthetic.main.activity_journey_tracker.*

import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JourneyTrackerActivity : AppCompatActivity() {

    /**
     * Socket event names: join and leave are emitted with a {"room": idDriver} payload per driver,
     * and position is the event listened for.
     */
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"

    /**
     * simpleDB parses full server timestamps such as stop dates and route start times, and
     * simpleHour formats the time part of those for display.
     */
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * simpleDBdate parses a passenger's end date and simplePretty prints it day first on the car
     * card.
     */
    private var simpleDBdate = SimpleDateFormat("yyyy-MM-dd")
    private var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    private var simpleHour = SimpleDateFormat("HH:mm:ss")

    var locManager: LocationManager? = null
    private var currentLocation: Location? = null
    private lateinit var viewCardStop: View
    private lateinit var viewCardCar: View
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    lateinit var infoTracking: InfoTracking
    /**
     * Keyed by driver id; setupCardCar reads the value for the driver it shows.
     */
    var batteryMap = HashMap<Int, Int>()

    private var previousLocation: GeoPoint? = null
    /**
     * Index into infoTracking.drivers of the next car that fabCar tries to zoom to; it wraps to 0
     * after the last driver.
     */
    private var indexCarViewed = 0
    /**
     * A single instance is kept so that onDestroy can pass the same listener to off() that
     * prepareSocket registered with on().
     */
    private val onNewPosition = OnNewPositionListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey_tracker)
        // Users whose permission is not the USER type do not see the children strip.
        if (userLogged?.permission != UserTypes.USER.type) {
            clChilds.visibility = View.GONE
        }
        locManager = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // osmdroid sends this value as the User-Agent when it downloads map tiles.
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.kingswood"
        mapView.setClickable(true)
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)
        // Both cards are inflated once, with constraintLayoutHome as the layout parent but not
        // attached; showCardStop and closeCardStop add and remove the same view objects.
        viewCardStop = LayoutInflater.from(this)
            .inflate(R.layout.card_stop_info, constraintLayoutHome, false)

        viewCardCar = LayoutInflater.from(this)
            .inflate(R.layout.card_car_info, constraintLayoutHome, false)
        //Grant permissions, if necessary
        if (ContextCompat.checkSelfPermission(
                this@JourneyTrackerActivity,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A minimum time of 0 and a distance of 0 ask for every update, but locationListener
            // removes itself after the first fix, so this only centres the map once.
            locManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0f,
                locationListener
            )
        } else {
            // Dexter asks the user for the permission. On denial, and on a grant that the recheck
            // below does not confirm, the map falls back to the first school in userLogged at zoom
            // 15.
            Dexter.withContext(this)
                .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        mapView.controller.setZoom(15.0)
                        mapView.controller.animateTo(
                            GeoPoint(
                                userLogged!!.schools[0].latitude.toDouble(),
                                userLogged!!.schools[0].longitude.toDouble()
                            )
                        )
                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        if (ContextCompat.checkSelfPermission(
                                this@JourneyTrackerActivity,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0f,
                                locationListener
                            )

                        } else {
                            mapView.controller.setZoom(15.0)
                            mapView.controller.animateTo(
                                GeoPoint(
                                    userLogged!!.schools[0].latitude.toDouble(),
                                    userLogged!!.schools[0].longitude.toDouble()
                                )
                            )
                        }

                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                    }
                })
                .check()
        }
        // The recycler must have its layout manager before the fetch result sets the adapter in
        // drawChilds.
        setupRecycler()
        getInfTracking()
        clicks()
    }

    private fun clicks() {
        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // fabCar steps through the cars one at a time; see onClickToAnnotation.
        fabLocation.setOnClickListener(FabLocationListener(this))
        fabCar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickToAnnotation()
            }
        })
    }

    /**
     * Updates every overlay whose id is "<idDriver>car". A 0,0 position is treated as no position
     * and hides the marker; any other position shows it and slides it there over 500 ms.
     */
    fun moveCarToPosition(idDriver: Int, latitude: Double, longitude: Double) {
        for (overlay in mapView.overlays) {
            val marker = overlay as Marker
            if (marker.id == idDriver.toString() + "car") {
                if (latitude == 0.0 && longitude == 0.0) {
                    marker.setVisible(false)
                } else {
                    marker.setVisible(true)
                    animateMarker(marker, GeoPoint(latitude, longitude))
                }
            }
        }

    }

    /**
     * Moves the marker in a straight line in latitude and longitude from its current position to
     * toPosition, one frame every 15 ms on the main thread's Handler. For example, 250 ms in t is
     * 0.5, so the marker sits halfway between the two points; the 500 ms run takes about 34
     * frames.
     */
    private fun animateMarker(marker: Marker, toPosition: GeoPoint) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mapView.projection
        // The start point goes through a pixel round trip in the current projection, so the
        // animation starts from the point the marker is drawn at on screen.
        val startPoint = proj.toPixels(marker.position, null)
        val startGeoPoint = proj.fromPixels(startPoint.x, startPoint.y)
        val duration: Long = 500
        val interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
                val lng = t * toPosition.longitude + (1 - t) * startGeoPoint.longitude
                val lat = t * toPosition.latitude + (1 - t) * startGeoPoint.latitude
                marker.position = GeoPoint(lat, lng)
                // Once t reaches 1 no further frame is scheduled. t stops at 1, so the last frame
                // lands on toPosition even when elapsed is more than the duration.
                if (t < 1.0) {
                    // Post again 15ms later.
                    handler.postDelayed(this, 15)
                }
                // Each frame asks the map to redraw so the new marker position becomes visible.
                mapView.postInvalidate()
            }
        })
    }

    /**
     * Starting at indexCarViewed, it searches the drivers in a circle for the first one whose car
     * marker has a non-zero position, zooms to it, and leaves the index one past it. For example,
     * with 3 drivers and index 1, where driver 1 has no position and driver 2 does, it zooms to
     * driver 2 and the index wraps to 0. If no car has a position, the loop ends when the index
     * returns to its starting value and nothing moves.
     */
    private fun onClickToAnnotation() {
        // This local copy of the starting index is the stop condition for the loop; the field
        // written inside the loop is this.indexCarViewed.
        val indexCarViewed = indexCarViewed
        if (this::infoTracking.isInitialized && infoTracking.drivers.isNotEmpty()) {
            do {
                if (isCarInMap(infoTracking.drivers[this.indexCarViewed].idDriver.toString() + "car")) {
                    zoomToCar(infoTracking.drivers[this.indexCarViewed].idDriver.toString() + "car")
                    this.indexCarViewed++
                    if (this.indexCarViewed == infoTracking.drivers.size) {
                        this.indexCarViewed = 0
                    }
                    break
                } else {
                    this.indexCarViewed++
                    if (this.indexCarViewed == infoTracking.drivers.size) {
                        this.indexCarViewed = 0
                    }
                }
            } while (this.indexCarViewed != indexCarViewed)

        }

    }

    /**
     * True only if a marker with this id exists and is not at 0,0, the position that
     * moveCarToPosition uses for a hidden car.
     */
    private fun isCarInMap(idDriver: String): Boolean {
        for (overlay in mapView.overlays) {
            val marker = overlay as Marker
            if (marker.id == idDriver) {
                if (marker.position.latitude != 0.0 || marker.position.longitude != 0.0) {
                    return true
                }
            }
        }
        return false

    }

    /**
     * Centres at zoom 15 on every marker with this id; marker ids are built per driver, so
     * normally there is one match.
     */
    private fun zoomToCar(idDriver: String) {
        for (overlay in mapView.overlays) {
            val marker = overlay as Marker
            if (marker.id == idDriver) {
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(
                    GeoPoint(marker.position.latitude, marker.position.longitude)
                )
            }
        }

    }

    /**
     * Shows the progress bar until the call finishes. The infoTracking initialisation check makes
     * only the first successful response open the socket and add car markers. An unsuccessful
     * response hides the progress bar and changes nothing else, and a network failure also shows a
     * connect_error toast.
     */
    internal fun getInfTracking() {
        progressBar.visibility = View.VISIBLE
        val api = buildApiClient(this)
        val infTracking = api?.getInfTracking()
        infTracking?.enqueue(object : Callback<InfoTracking?> {
            override fun onResponse(
                call: Call<InfoTracking?>,
                response: Response<InfoTracking?>
            ) {
                if (response.isSuccessful) {
                    if (!this@JourneyTrackerActivity::infoTracking.isInitialized) {
                        infoTracking = response.body()!!
                        drawChilds()
                        prepareSocket()
                        drawStops()
                    } else {
                        infoTracking = response.body()!!
                        drawChilds()
                        drawStops()
                    }
                }
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<InfoTracking?>, t: Throwable) {
                progressBar.visibility = View.GONE
                StyleableToast.Builder(this@JourneyTrackerActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyPassengers.layoutManager = layoutManager
    }

    /**
     * Replaces the adapter on every call, so the strip always shows the children of the latest
     * snapshot.
     */
    private fun drawChilds() {
        val childs = infoTracking.childs
        mAdapter = DrawChildsAdapter(this, childs, R.layout.item_child_sbt, ViewHolderImpl::class.java)
        recyPassengers.adapter = mAdapter
    }

    /**
     * Finds the first driver carrying a passenger with this name and pans the map to that driver's
     * car. If that car is at 0,0 the search goes on through the later drivers, and if no match is
     * found the map does not move.
     */
    internal fun moveToCar(name: String) {
        for (drivers in infoTracking.drivers) {
            for (child in drivers.passengers) {
                if (child.name == name) {
                    for (overlay in mapView.overlays) {
                        val marker = overlay as Marker
                        if (marker.id == drivers.idDriver.toString() + "car") {
                            if (marker.position.latitude == 0.0 && marker.position.longitude == 0.0) {

                            } else {
                                val latitude = marker.position.latitude
                                val longitude = marker.position.longitude
                                mapView.controller.animateTo(
                                    GeoPoint(latitude, longitude)
                                )
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one marker per entry in lastsStops. An idStop of -1 marks the start point, names
     * "childUp" and "childDown" mark pick-up and drop-off, and any other stop gets the school
     * icon.
     */
    private fun drawStops() {
        for (stop in infoTracking.lastsStops) {
            val m = Marker(mapView)
            m.position = GeoPoint(stop.latitude, stop.longitude)
            if (stop.idStop == -1) {
                m.setIcon(getDrawable(R.drawable.ic_start))
            } else {
                if (stop.name == "childUp") {
                    m.setIcon(getDrawable(R.drawable.ic_srt_up))
                } else if (stop.name == "childDown") {
                    m.setIcon(getDrawable(R.drawable.ic_srt_down))
                } else {
                    m.setIcon(getDrawable(R.drawable.ic_srt_school))
                }
            }
            m.setOnMarkerClickListener(object : Marker.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker?, mapView: MapView?): Boolean {
                    // The card view is reused, so if it is already shown it is removed first;
                    // adding a view that still has a parent throws.
                    if (viewCardStop.isAttachedToWindow) {
                        closeCardStop(viewCardStop)
                    }
                    // An empty date shows no time; otherwise the card shows only the HH:mm:ss part
                    // of the stored timestamp.
                    if (stop.date != "") {
                        val date: Date = simpleDB.parse(stop.date);
                        setupCardStop(marker!!.icon, stop.idStop, stop.name, simpleHour.format(date))
                    } else {
                        setupCardStop(marker!!.icon, stop.idStop, stop.name, "")
                    }
                    mapView!!.controller.setZoom(15.0)
                    mapView!!.controller!!.animateTo(GeoPoint(m.position.latitude, m.position.longitude))
                    showCardStop(viewCardStop)
                    return true
                }

            })
            mapView.overlays.add(m)
        }

    }

    /**
     * For childUp and childDown stops, setupCardStop passes the stop's idStop here as a child id.
     * Returns an empty string when no child matches.
     */
    private fun getChildById(idChild: Int): String {
        for (child in infoTracking.childs) {
            if (child.idChild == idChild) {
                return child.name
            }
        }
        return ""
    }

    /**
     * The hour goes into the lblHour view and the lblAddress view is hidden. The title is the stop
     * name, but the start stop uses the start string and child stops use the child's name.
     */
    private fun setupCardStop(drawableStop: Drawable, idStop: Int, name: String, hour: String) {
        val imgStop = viewCardStop.findViewById<View>(R.id.imgStop) as ImageView
        val lblTitle =
            viewCardStop.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle) as TextView
        val lblAddress =
            viewCardStop.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.lblHour) as TextView
        val imgClose =
            viewCardStop.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.imgClose) as ImageView
        viewCardStop.findViewById<TextView>(R.id.lblAddress).visibility = View.GONE
        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeCardStop(viewCardStop)

            }
        })
        imgStop.setImageDrawable(drawableStop)
        lblTitle.text = name
        lblAddress.text = hour
        if (idStop == -1) {
            lblTitle.text = getString(R.string.start)
        } else {
            if (name == "childUp" || name == "childDown") {
                lblTitle.text = getChildById(idStop)
            }
        }


    }

    /**
     * Fills the reused car card with the driver name, the battery value from batteryMap, the route
     * start time if there is one, and a line per passenger with the date they travel until.
     */
    private fun setupCardCar(drawableStop: Drawable, driver: DriverInfo) {
        val imgStop = viewCardCar.findViewById<View>(R.id.imgStop) as ImageView
        val lblTitle =
            viewCardCar.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle) as TextView
        val lblHour =
            viewCardCar.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.lblHour) as TextView
        val lblTravelUntil =
            viewCardCar.findViewById<View>(R.id.lblTravelUntil) as TextView
        val lblPassengers =
            viewCardCar.findViewById<View>(R.id.lblPassengers) as TextView
        val imgClose =
            viewCardCar.findViewById<View>(com.obvaria.sbt_integration.kingswood.R.id.imgClose) as ImageView
        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeCardStop(viewCardCar)
            }
        })
        imgStop.setImageDrawable(drawableStop)
        lblTitle.text = driver.nameDriver
        lblHour.text = String.format(getString(R.string.battery), batteryMap[driver.idDriver])
        if (driver.startTimeRoute != "") {
            val date: Date = simpleDB.parse(driver.startTimeRoute)
            lblTravelUntil.text =
                String.format(getString(R.string.start_time), simpleHour.format(date))
        } else {
            lblTravelUntil.text = ""
        }
        var text = ""
        for (passenger in driver.passengers) {
            // A dateEnd of "0000-00-00" shows the end_of_course_low text instead of a date.
            text += if (passenger.dateEnd == "0000-00-00") {
                String.format(getString(R.string.name_until),passenger.name,getString(R.string.end_of_course_low))
            } else {
                val date: Date = simpleDBdate.parse(passenger.dateEnd)
                String.format(getString(R.string.name_until),passenger.name,simplePretty.format(date))
            }
        }
        lblPassengers.text = text
        lblPassengers.visibility = View.INVISIBLE
    }

    /**
     * The slide transition must begin before addView so the card enters from the bottom. The FABs
     * are hidden while a card is open.
     */
    private fun showCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.BOTTOM))
        fabLocation.visibility = View.GONE
        fabCar.visibility = View.GONE
        constraintLayoutHome!!.addView(viewToShow)
    }

    /**
     * Both fabLocation and fabCar are made visible again when a card is closed.
     */
    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.BOTTOM))
        fabLocation.visibility = View.VISIBLE
        fabCar.visibility = View.VISIBLE
        constraintLayoutHome!!.removeView(viewToShow)
    }

    /**
     * On the first fix it stops updates and centres the map at zoom 15 on that point. A provider
     * status change, enable or disable only hides the progress bar.
     */
    val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            locManager?.removeUpdates(this)
            currentLocation = location
            mapView.controller.setZoom(15.0)
            mapView.controller.animateTo(
                GeoPoint(
                    currentLocation!!.latitude,
                    currentLocation!!.longitude
                )
            )
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Holds the name label and image of one child item; the !! makes creation throw if the item
     * layout lacks either id.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById<View>(R.id.lblNameChildSbt)!! as TextView
        val imgSon: ImageView = view.findViewById<View>(R.id.imgSon)!! as ImageView
    }

    // Platform default hostname check and trust store for the position socket
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    /**
     * A TrustManagerFactory initialised with a null KeyStore uses the platform's default trust
     * store; prepareSocket hands these managers to its SSLContext.
     */
    val trustAllCerts: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers

    /**
     * Opens the position socket over TLS with the default trust managers and hostname verifier,
     * then adds one hidden car marker per driver and joins that driver's room. Car markers start
     * hidden; moveCarToPosition shows one when it receives a non-zero position.
     */
    private fun prepareSocket() {
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustAllCerts, null)

        val opts = IO.Options()
        opts.hostnameVerifier = myHostnameVerifier
        opts.sslContext = sslContext

        mSocketPosition = IO.socket("https://panel-ws.fleetpoint.example:3003", opts)
        mSocketPosition.connect()
        // On reconnect it drops every listener, closes the socket and clears all overlays, then
        // builds everything again. Clearing removes the stop markers as well, which is why
        // drawStops runs after prepareSocket.
        mSocketPosition.on(Socket.EVENT_RECONNECT, object:Emitter.Listener{
            override fun call(vararg args: Any?) {
                runOnUiThread {
                    mSocketPosition.off()
                    mSocketPosition.close()
                    mapView.overlays.clear()
                    mapView.invalidate()
                    prepareSocket()
                    drawStops()
                }
            }
        })
        for (driver in infoTracking.drivers) {
            val markerCar = Marker(mapView)
            // For example, driver 12 gets the id "12car", the id that moveCarToPosition,
            // isCarInMap, zoomToCar and moveToCar search for.
            markerCar.setId(driver.idDriver.toString() + "car")
            markerCar.setIcon(getDrawable(R.drawable.ic_car_tracking))
            markerCar.setVisible(false)
            markerCar.setOnMarkerClickListener(object : Marker.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker?, mapView: MapView?): Boolean {
                    if (viewCardCar.isAttachedToWindow) {
                        closeCardStop(viewCardCar)
                    }

                    getDrawable(R.drawable.ic_fabcar)?.let {
                        setupCardCar(
                            it,
                            driver
                        )
                    }
                    showCardStop(viewCardCar)
                    return true
                }

            })
            mapView.overlays.add(markerCar)
            val room = JSONObject()
            room.put("room", driver.idDriver)
            mSocketPosition.emit(EVENT_JOIN, room)
        }
        // The position listener is registered after the rooms are joined and the markers exist.
        mSocketPosition.on(EVENT_POSITION, onNewPosition)
    }

    /**
     * The back key closes an open card before it leaves the screen, and the stop card is checked
     * first.
     */
    override fun onBackPressed() {
        if (viewCardStop.isAttachedToWindow) {
            closeCardStop(viewCardStop)
        } else if (viewCardCar.isAttachedToWindow) {
            closeCardStop(viewCardCar)
        } else {
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        locManager?.removeUpdates(locationListener)
        // The socket is only created after the first successful fetch, so the initialisation check
        // keeps onDestroy from touching a socket this screen never opened. It stops listening,
        // leaves each driver's room and then disconnects.
        if (this::infoTracking.isInitialized && mSocketPosition != null) {
            mSocketPosition.off(EVENT_POSITION, onNewPosition)
            for (driver in infoTracking.drivers) {
                val room = JSONObject()
                room.put("room", driver.idDriver)
                mSocketPosition.emit(EVENT_LEAVE, room)
            }
            mSocketPosition.disconnect()
        }

    }

}
