package com.obvaria.sbt_integration.ui.schoolrun

import android.util.Log
import com.github.nkzawa.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

/**
 * Socket listener for the drivers' "position" events, {idDriver, latitude, longitude, needReload,
 * battery}. Each event is applied on the UI thread, because the map views may only be touched
 * there.
 */
class OnNewPositionListener(private val activity: JourneyTrackerActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.runOnUiThread {
            val data = args[0] as JSONObject
            // Any missing or mistyped field throws JSONException; the whole update is then logged
            // and dropped.
            try {
                val idDriver = data.getInt("idDriver")
                val latitude = data.getDouble("latitude")
                val longitude = data.getDouble("longitude")
                val needReload = data.getBoolean("needReload")
                val battery = data.getInt("battery")

                // The car card reads the battery by driver id when it is opened.
                activity.batteryMap[idDriver] = battery
                activity.moveCarToPosition(idDriver, latitude, longitude)
                // A status change or a started or finished route: children and stops are fetched
                // again.
                if (needReload) {
                    activity.getInfTracking()
                }
            } catch (e: JSONException) {
                Log.e("OnNewPositionListener", e.localizedMessage ?: e.toString())
            }
        }
    }
}
