/*
 * Animates a marker's rotation from startRotation to toRotationEnd over duration milliseconds by
 * reposting itself on the handler. isMarkerRotating stays true until the interpolated fraction
 * reaches 1.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator

import com.obvaria.sbt_integration.R

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class RotateMarkerRunnable(
    private val activity: MapActivity,
    private val start: Long,
    private val interpolator: Interpolator,
    private val duration: Long,
    private val toRotationEnd: Float,
    private val startRotation: Float,
    private val marker: Marker,
    private val handler: Handler
) : Runnable {

    override fun run() {
        activity.isMarkerRotating = true
        val elapsed = SystemClock.uptimeMillis() - start
        val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
        // Linear blend: for example, t 0.25 from 0 to 90 degrees gives 22.5.
        val rot = t * toRotationEnd + (1 - t) * startRotation
        marker.rotation = rot
        activity.findViewById<MapView>(R.id.mapView).invalidate()
        // The animation stops only once the interpolator returns 1 or more.
        if (t < 1.0) {
            // Post again 16ms later.
            handler.postDelayed(this, 16L)
        } else {
            activity.isMarkerRotating = false
        }
    }


}
