/*
 * When clicked, asks the server to remove notifications, passing "all". On a successful reply it
 * swaps in an adapter over an empty list and shows the empty-state label; a non-success reply or a
 * failure leaves the list as it was.
 */
package com.obvaria.sbt_integration.ui.late

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.utils.buildApiClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetupNotificationsClickListener(
    private val activity: LateRouteActivity,
    private val recyNotification: RecyclerView,
    private val lblEmptyNotif: TextView
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val api = activity.buildApiClient()
        // With a null api the call is null, so nothing is sent and no callback runs.
        val call = api?.postRemoveNotifications("all")
        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    // A new adapter over an empty list replaces the shown items rather than
                    // clearing the old adapter's data.
                    val adapter = NotificationsAdapter(ArrayList<Notification>(), activity)
                    recyNotification.adapter = adapter
                    lblEmptyNotif.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            }
        })
    }
}
