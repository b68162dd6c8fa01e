/*
 * Handles a tap on a bus marker by centring the map on that bus at zoom 15. It then fills and
 * shows the bus card with the route, bus, speed and battery captured at the last position update.
 */
package com.obvaria.sbt_integration.ui.sbt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class NewPositionMarkerListener(
    private val runnable: NewPositionRunnable,
    private val latitude: Double,
    private val longitude: Double,
    private val route: String,
    private val bus: String,
    private val speed: Double,
    private val battery: Int
) : Marker.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker, mapView: MapView): Boolean {
        mapView.controller.setZoom(15)
        mapView.controller.animateTo(GeoPoint(latitude, longitude))
        runnable.listener.activity.setupCardBus(route, bus, speed, battery)
        runnable.listener.activity.showCardStop(runnable.listener.activity.viewCardCar)
        // True marks the tap as handled.
        return true
    }

}
