package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Asks for one fresh network fix; the activity's location listener centres the map on it and
 * stops the updates again.
 */
class FabLocationListener(private val activity: JourneyTrackerActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Without the location permission the tap does nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            activity.locManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0f,
                activity.locationListener
            )
        }
    }
}
