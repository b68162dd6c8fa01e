/*
 * Runs the screen shown while a school route is being driven. It collects location fixes from both
 * the platform GPS provider and the fused provider, and pushes them over a socket.io connection to
 * a room keyed by the logged-in user's id. onCreate reads the passenger list and the tracking and
 * first-stop flags from the intent, opens the socket, builds the Google API client and fills a
 * horizontal passenger list. Once the client connects, onConnected registers the fused callback,
 * and every fix flows into onLocationChanged, which emits position events with the battery level.
 * sendPassenger posts a passenger's status change, finishing goes through a confirmation dialog,
 * and onDestroy leaves the room and closes the socket.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.socketio.client.IO
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.renvaria.recycleradapter.RecyclerAdapter

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RouteInProgressActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Last fix accepted by onLocationChanged. It stays null until the first fix arrives, which is
     * why finishRoute falls back to 0.0 coordinates.
     */
    private var currentLocation: Location? = null
    private lateinit var locManager: LocationManager
    private lateinit var sensorManager: SensorManager
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    internal lateinit var googleApiClient: GoogleApiClient
    private lateinit var locationRequest: LocationRequest
    private val EVENT_JOIN: String = "join"
    private val EVENT_LEAVE: String = "leave"
    internal val EVENT_POSITION: String = "position"

    internal lateinit var bm: BatteryManager
    /**
     * Replaced in onCreate by the list from the intent extra. The same list object is handed to
     * the adapter in setupRecycler, so setupRecycler must run after that assignment.
     */
    internal var passengers = java.util.ArrayList<Passenger>()
    /**
     * Passengers whose status upload is pending. sendPassenger removes an entry on a successful
     * response and clears its isUploading flag on any other outcome.
     */
    internal var passengersToChange = java.util.ArrayList<Passenger>()
    /**
     * When true, every changed fix is emitted with needReload false. It is set only from the
     * intent.
     */
    private var isTracking: Boolean = false
    internal var handlerIsRunning = false
    /**
     * When true, the first changed fix is also emitted once with needReload true, and then the
     * flag drops to false. It defaults to true if the intent lacks the extra.
     */
    private var firstStop = true
    /**
     * Kept so that onConnected and onStop can unregister exactly the callback that was registered.
     */
    private var locationCallback: LocationCallback? = null

    val handler = Handler()
    val runnable = PollRunnable(this)

    val myHostnameVerifier = HostnameVerifier { hostname, session ->
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    val trustAllCerts = arrayOf<TrustManager>(TrustAllCertsManager())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_route_in_progress)

        val urlImage: Uri = Uri.parse("https://media.example/loadRoute.gif")



        Glide.with(applicationContext).load(urlImage).into(findViewById<ImageView>(R.id.imgGif))//R.id.imgGif is your image-component in your layout


        passengers = intent.getSerializableExtra("passengers") as ArrayList<Passenger>
        isTracking = intent.getBooleanExtra("isTracking", false)
        firstStop = intent.getBooleanExtra("firstStop", true)


        bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        locManager = getSystemService(AppCompatActivity.LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The device's own fixes feed onLocationChanged too, beside the fused client's.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // Asks for fixes at most every 5000 ms with no minimum distance. onLocationChanged
            // drops any fix whose coordinates equal the last one.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, this)

        if (isTracking)
            findViewById<TextView>(R.id.lblInProgress).setText(getString(R.string.dont_close_tracking))


        // The GPS updates requested above are delivered on the main looper only after onCreate
        // returns, and by then mSocketPosition has been set here.
        prepareSocket()

        // Built here but connected only in onStart. onConnected then registers the fused updates.
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        findViewById<TextView>(R.id.btnFinishRoute).setOnClickListener {
            finishRoute()
        }


        setupRecycler()
    }


    fun prepareSocket() {
        val sc: SSLContext = SSLContext.getInstance("TLS")
        // Null arguments make the context use the default key managers, trust managers and random
        // source.
        sc.init(null, null, null)

        val sslOptions = IO.Options()
        sslOptions.hostnameVerifier = myHostnameVerifier
        sslOptions.sslContext = sc
        // Stored in the shared mSocketPosition, which onLocationChanged, sendPassenger and
        // onDestroy all read.
        mSocketPosition = IO.socket("https://position-ws.example:3003", sslOptions)
        mSocketPosition.connect()

        // Every reconnect joins the room again on the same socket, so leave and emit calls keep
        // going to the one socket that onDestroy closes.
        mSocketPosition.on("reconnect") {
            val rejoin = JSONObject()
            rejoin.put("room", userLogged?.idUserapp)
            mSocketPosition.emit(EVENT_JOIN, rejoin)
        }

        // The room name is the logged-in user's id, matching the leave sent in onDestroy.
        val room = JSONObject()
        room.put("room", userLogged?.idUserapp)
        mSocketPosition.emit(EVENT_JOIN, room)
    }


    override fun onConnected(bundle: Bundle?) {
        this.locationRequest = LocationRequest()
        // Both intervals are 5000 ms, so fused fixes come about every five seconds and no faster.
        this.locationRequest.priority = 100
        this.locationRequest.interval = 5000
        this.locationRequest.fastestInterval = 5000

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // Removing any earlier callback first keeps a reconnect from leaving two callbacks
        // registered, which would deliver each fix twice.
        locationCallback?.let { fusedLocationProviderClient.removeLocationUpdates(it) }
        val callback = object :
                LocationCallback() {
                override fun onLocationResult(p0: LocationResult) {
                    // Only the latest fix of the batch is passed on.
                    onLocationChanged(p0?.lastLocation)
                }
            }
        locationCallback = callback
        fusedLocationProviderClient.requestLocationUpdates(
            this.locationRequest,
            callback,
            Looper.myLooper()
        )
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }

    override fun onLocationChanged(location: Location?) {
        // Skips a fix whose latitude and longitude both equal the last accepted one. For example,
        // two fixes at the same point five seconds apart send nothing the second time. A null fix
        // while currentLocation is also null counts as unchanged.
        if (currentLocation?.latitude != location?.latitude || currentLocation?.longitude != location?.longitude) {

            currentLocation = location

            // On the very first accepted fix with isTracking true, both blocks run and two
            // position events go out, first with needReload true and then with false.
            if (firstStop) {
                firstStop = false
                var jsonObj = JSONObject()
                jsonObj.put("idDriver", userLogged?.idUserapp)
                jsonObj.put("latitude", currentLocation?.latitude)
                jsonObj.put("longitude", currentLocation?.longitude)
                jsonObj.put("needReload", true)
                // The battery value is the charge as an integer percentage from BatteryManager.
                jsonObj.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                mSocketPosition.emit(EVENT_POSITION, jsonObj)
            }

            if (isTracking) {
                var jsonObj = JSONObject()
                jsonObj.put("idDriver", userLogged?.idUserapp)
                jsonObj.put("latitude", currentLocation?.latitude)
                jsonObj.put("longitude", currentLocation?.longitude)
                jsonObj.put("needReload", false)
                jsonObj.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                mSocketPosition.emit(EVENT_POSITION, jsonObj)
            }
        }
    }

    override fun onProviderEnabled(p0: String) {
    }

    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
    }

    override fun onProviderDisabled(p0: String) {
    }

    override fun onStart() {
        super.onStart()
        if (::googleApiClient.isInitialized)
            googleApiClient.connect()
    }

    /**
     * Fused updates are removed separately in onStop, and GPS updates from locManager keep
     * arriving until onDestroy.
     */
    override fun onPause() {
        super.onPause()
        if (::googleApiClient.isInitialized)
            googleApiClient.disconnect()
    }

    override fun onStop() {
        locationCallback?.let {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it)
        }
        // Cleared so that the next onConnected has no stale callback to remove.
        locationCallback = null
        super.onStop()
    }

    override fun onDestroy() {
        // Stops the platform GPS listener registered in onCreate.
        locManager.removeUpdates(this)
        val room = JSONObject()
        room.put("room", userLogged?.idUserapp)
        // The leave is emitted before disconnect so that it still goes out on the open socket.
        mSocketPosition.emit(EVENT_LEAVE, room)
        mSocketPosition.disconnect()

        super.onDestroy()
    }

    private fun finishRoute() {
        // If there is no fix yet, 0.0 is passed for both coordinates.
        showDialogDelete(currentLocation?.latitude ?: 0.0, currentLocation?.longitude ?: 0.0)
    }

    private fun showDialogDelete(currentLat: Double, currentLong: Double) {
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_unassign_lateroute)
        val btnNo = dialogConfirm.findViewById<Button>(com.obvaria.sbt_integration.kingswood.R.id.btnCancel)
        val btnYes = dialogConfirm.findViewById<Button>(R.id.btnAccept)
        btnYes.background.setTint(resources.getColor(R.color.greenRun))
        btnYes.text = getString(R.string.finish)

        dialogConfirm.findViewById<TextView>(R.id.textView36).text = getString(R.string.finish_route)
        dialogConfirm.findViewById<TextView>(R.id.textView36).setTextColor(resources.getColor(R.color.greenRun))
        dialogConfirm.findViewById<TextView>(R.id.lblTittleFirstLogin).text =
            (getString(R.string.are_sure_finish_route))


        btnNo.setOnClickListener {
            dialogConfirm.dismiss()
            // Cancelling also hides the screen's progress bar.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
        // Confirmation is handled by ConfirmClickListener with this activity, the dialog and the
        // captured coordinates. The coordinates are fixed when the dialog opens and are not read
        // again on tap.
        btnYes.setOnClickListener(
            ConfirmClickListener(
                this,
                dialogConfirm,
                currentLat,
                currentLong
            )
        )
        dialogConfirm.show()
        // Window size and background are set after show(). The width fills the screen, the height
        // wraps the layout, and the transparent background leaves only the layout's own drawing
        // visible.
        val window = dialogConfirm.window
        val lp = window!!.attributes
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }


    private fun setupRecycler() {
        // A horizontal, non-reversed strip of passenger cards.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyPassengers).layoutManager = linearLayoutManager
        mAdapter = RoutePassengerAdapter(
            context = this,
            passengers = passengers,
            mLayoutId = R.layout.item_child_sbt,
            vhClass = ViewHolderImpl::class.java
        )
        findViewById<RecyclerView>(R.id.recyPassengers).adapter = mAdapter
    }


    /**
     * The !! calls make construction throw at once if the inflated item layout lacks either view
     * id.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName = view.findViewById<TextView>(R.id.lblNameChildSbt)!!
        val imgSon = view.findViewById<ImageView>(R.id.imgSon)!!
    }


    internal fun sendPassenger(passenger: Passenger) {
        // Requires a fix. With currentLocation null, the !! throws before any request is made.
        val lat = currentLocation?.latitude!!
        val long = currentLocation?.longitude!!

        val apiClient = buildApiClient(this)

        // If buildApiClient returns null, nothing is posted and no callback runs, so the passenger
        // stays in passengersToChange unchanged.
        val call = apiClient?.postChangePassengerStatus(lat, long, passenger.idPassenger, passenger.status)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val jsonObj = JSONObject()
                    jsonObj.put("idDriver", userLogged?.idUserapp)
                    // Sends 0.0 for both coordinates with needReload true, unlike the position
                    // events from onLocationChanged.
                    jsonObj.put("latitude",  0.0)
                    jsonObj.put("longitude",  0.0)
                    jsonObj.put("needReload", true)
                    jsonObj.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                    mSocketPosition.emit(EVENT_POSITION, jsonObj)
                    // remove matches by equals, so the entry removed is the first one equal to
                    // passenger.
                    passengersToChange.remove(passenger)
                } else passengersToChange[passengersToChange.indexOf(passenger)].isUploading = false
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                passengersToChange[passengersToChange.indexOf(passenger)].isUploading = false
            }
        })
    }

    /**
     * super is not called, so Back never closes the screen and only the toast shows.
     */
    override fun onBackPressed() {
        StyleableToast.Builder(this).text(getString(R.string.finish_route_exit))
            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
    }

}
