/*
 * Shows the logged-in user's children and their buses on an osmdroid map. fillRecycler fetches an
 * InfoSbt through the API client, fills the horizontal children list and, except for UNIVERSITY
 * users, redraws each bus's stop markers. In socket mode it hands the current bus ids to
 * checkCurrentBusesId. That method opens the shared socketPosition connection once, adding one
 * hidden marker per bus and joining that bus's room. Later calls compare the old and new bus sets
 * to leave or join rooms. Bus markers are found by the id convention "<idBus>bus", which every
 * overlay loop here relies on.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.graphics.Point
import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.google.android.gms.maps.model.LatLng
import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.api.IGeoPoint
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

/**
 * Passes itself as the click listener to the ChildSbtAdapter it builds in fillRecycler.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * Null until the first successful fetch, then replaced by each response body.
     */
    var infoSbt: InfoSbt? = null
    /**
     * Replaced with the response's students on every fetch; drawRoute reads it for child stop
     * icons and onNewPosition rewrites each entry's status.
     */
    var childs: List<ChildSbt> = ArrayList()
    /**
     * Ids of buses whose rooms are currently joined; replaced wholesale after each comparison and
     * reused by the reconnect listener.
     */
    private var currentBusesId = ArrayList<Int>()
    /**
     * Join and leave payloads are a JSONObject of the form {"idBus": id}.
     */
    private val EVENT_JOIN = "join_bus"
    private val EVENT_LEAVE = "leave_bus"
    private val EVENT_POSITION ="position_bus"

    /**
     * checkCurrentBusesId removes a bus id from this list when it stops following that bus.
     */
    var busesWithoutCoverage = ArrayList<Int>()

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
                                p0!!.hideInfoWindow()
                            }
                        } else if (element.idStop == list[list.indices.last].idStop) {
                            if (list.find { s ->
                                    s.idStop == element.idStop
                                } != null) {
                                p0!!.showInfoWindow()
                            } else {
                                p0!!.hideInfoWindow()
                            }
                        } else {
                            list.map {
                                if (element.idStop == it.idStop) {
                                    if (list.find { s ->
                                            s.idStop == element.idStop
                                        } != null) {
                                        p0!!.showInfoWindow()
                                    } else {
                                        p0!!.hideInfoWindow()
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
                    // UNIVERSITY users get the children list but no route redraw and no socket.
                    if (userLogged?.permission != UserTypes.UNIVERSITY.type) {
                        if (SOCKET_URL.length == 0) {
                            mapView.overlays.clear()
                        } else {
                            // Keep only the live bus markers
                            for (s in mapView.overlays){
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


    private val handler = Handler()
    /**
     * Runs configDialogCoverage, then reschedules itself every 5 * 60000 = 300000 ms; it is
     * started once, when the socket is first opened.
     */
    private val runnableCoverage = object : Runnable {
        override fun run() {
            configDialogCoverage()
            handler.postDelayed(this, 5 * 60000L)
        }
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
                    for (overlay in mapView.overlays){
                        val marker = overlay as Marker
                        if(marker.id != null && marker.id.contains("bus")){
                            mapView.overlays.remove(marker)
                        }
                    }
                    mapView.invalidate()
                    checkCurrentBusesId(currentBusesId)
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
                busMarket.isVisible = false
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
                    for(overlay in mapView.overlays){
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
                        // This branch anchors new bus markers at left-centre, while the first
                        // connection uses the centre.
                        busMarket.setAnchor(0.0f, 0.5f)
                        busMarket.id = "${i}bus"
                        busMarket.isVisible = false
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


    // Platform default hostname and certificate checks for the position socket
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    val trustAllCerts: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers
        }


    /**
     * The socket thread calls this, so the work is moved to Dispatchers.Main before the map and
     * childs are touched. args[0] must be a JSONObject with idBus, latitude and longitude.
     */
    private val onNewPosition = object : Emitter.Listener {
        override fun call(vararg args: Any?) {
            GlobalScope.launch(Dispatchers.Main) {
                val jsonInfo = args[0] as JSONObject
                if(jsonInfo.getString("idBus") != null){
                    // Removes the marker named idBus plus "bus", e.g. "42bus".
                    mapView.overlays.removeAll { x -> x is Marker && x.id == jsonInfo.getString("idBus") +"bus"}
                    for(s in childs){
                        // "hometostop" and "drivetopoint" become "transit" and "landing" becomes
                        // "at_school". Every other value, including "at_school", becomes
                        // "transit".
                        s.status = when (s.status) {
                            "hometostop","drivetopoint" -> {
                                "transit"
                            }
                            "landing" -> {
                                "at_school"
                            }
                            else -> {
                                "transit"
                            }
                        }
                     }
                }
                // getDouble throws JSONException if latitude or longitude is missing.
                checkStatusSbt(jsonInfo.getDouble("latitude"), jsonInfo.getDouble("longitude"),0.0, 0.0)
            }
        }
    }

    /**
     * Makes the bus marker visible, turns it only above speed 5 (a speed of 3 keeps the old
     * heading) along the bearing from its current position to the new one, then animates the move.
     */
    internal fun moveCarToPosition(idBus: Int, latitude: Double, longitude: Double, speed: Double ){
        for (overlay in mapView.overlays){
            if((overlay as Marker).id == "${idBus}bus" ){
                overlay.isVisible = true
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
                // frames stop once t reaches 1.
                val t: Float = interpolator.getInterpolation(java.lang.Float.valueOf(elapsed / duration.toFloat()))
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
}
