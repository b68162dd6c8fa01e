package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.os.BatteryManager
import android.view.View
import android.widget.ProgressBar
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Finishes the route on the server at the given position. On success the followers get a last
 * position of 0.0/0.0 with needReload, which hides the car on their maps, and the screen closes.
 */
internal class ConfirmClickListener(
    private val activity: RouteInProgressActivity,
    private val dialogConfirm: Dialog,
    private val latitude: Double,
    private val longitude: Double
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        val call = buildApiClient(activity)?.postFinishRoute(latitude, longitude)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(activity, activity.getString(R.string.connect_error))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressBar.visibility = View.GONE
                // A non-success response keeps the dialog open, so the driver can try again.
                if (response.isSuccessful) {
                    val jsonObj = JSONObject()
                    jsonObj.put("idDriver", userLogged?.idUserapp)
                    jsonObj.put("latitude", 0.0)
                    jsonObj.put("longitude", 0.0)
                    jsonObj.put("needReload", true)
                    jsonObj.put("battery", activity.bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                    mSocketPosition.emit(activity.EVENT_POSITION, jsonObj)
                    dialogConfirm.dismiss()
                    activity.finish()
                }
            }
        })
    }
}
