/*
 * Handles a tap on a stop marker by showing the bus info panel for that stop. If the panel is
 * already attached, it is closed first so it reopens with the new content.
 */
package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.Stop

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class DrawRouteMarkerClickListener(
    private val stop: Stop,
    private val activity: MapActivity,
    private val points: List<GeoPoint>?,
    private val bus: Bus
) : Marker.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker, mapView: MapView): Boolean {
        if (activity.viewBusInfo!!.isAttachedToWindow) {
            activity.closeMenuBusInfo()
        }
        activity.setupBusInfo(null, null, stop)
        activity.openMenuBusInfo()
        // Returning true consumes the tap, so no other marker handling runs.
        return true
    }


}
