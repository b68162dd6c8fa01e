/*
 * Applies one bus position update on the UI thread by parsing the JSON payload. Unless the payload
 * is marked delayed, it attaches a click listener to the bus's marker, zooms to it the first time,
 * records when the bus last reported, and moves its marker. It updates the activity's shared
 * firstZoom flag, busesDates map and busesWithoutCoverage set.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.util.Log

import com.obvaria.sbt_integration.R

import java.util.Date

import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class NewPositionRunnable(
    internal val listener: NewPositionListener,
    private val args: Array<out Any>
) : Runnable {

    override fun run() {
        // Only the first emitted argument is read, and it must be a JSONObject.
        val data = args[0] as JSONObject
        var latitude: Double
        var longitude: Double
        var speed: Double
        var battery: Int
        val route: String
        val bus: String
        var idBus: Int
        try {
            idBus = data.getInt("idBus")
            latitude = data.getDouble("latitude")
            longitude = data.getDouble("longitude")
            speed = data.getDouble("speed")
            battery = data.getInt("battery")
            route = data.getString("route")
            bus = data.getString("bus")
            val delayed = data.getBoolean("delayed")

            if (!delayed) {
                val map = listener.activity.findViewById<MapView>(R.id.mapView)
                for (o in map.overlays) {
                    val busMaker = o as Marker
                    // Bus markers are matched by an id made of the bus number followed by "bus",
                    // e.g. idBus 7 matches "7bus".
                    if (busMaker.id == idBus.toString() + "bus") {
                        // firstZoom makes the camera jump to a bus only on the first matching
                        // update.
                        if (!listener.activity.firstZoom) {
                            listener.activity.findViewById<MapView>(R.id.mapView)
                                .controller.setZoom(15)
                            listener.activity.findViewById<MapView>(R.id.mapView)
                                .controller.animateTo(GeoPoint(latitude, longitude))
                            listener.activity.firstZoom = true
                        }
                        // The listener is replaced on every update, so a tap shows the latest
                        // values.
                        busMaker.setOnMarkerClickListener(
                            NewPositionMarkerListener(
                                this,
                                latitude,
                                longitude,
                                route,
                                bus,
                                speed,
                                battery
                            )
                        )
                    }
                }

                listener.activity.busesDates.put(idBus, Date())
                // A reporting bus leaves the no-coverage set, and the coverage dialog is
                // reconfigured only if the bus was actually in it.
                if (listener.activity.busesWithoutCoverage.remove(idBus)) {
                    listener.activity.configDialogCoverage()
                }
                listener.activity.moveCarToPosition(idBus, latitude, longitude, speed)
            }

        } catch (e: JSONException) {
            // A missing or mistyped field ends the update here, so nothing after that field is
            // applied.
            Log.e("Error en exception", e.localizedMessage)
        }

    }


}
