/*
 * Click handler that asks the server to remove notifications, passing the literal "all". On a
 * successful reply it empties the on-screen list and shows the empty-state label. Failures and
 * unsuccessful replies leave the screen unchanged.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.utils.buildApiClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class NotificationsClickListener(
    val activity: MainSchoolRunActivity,
    val recyNotification: RecyclerView,
    val lblEmptyNotif: TextView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val api = buildApiClient(activity)
        val call = api?.postRemoveNotifications("all")
        call?.enqueue(object : Callback<ResponseBody> {
            // No feedback on failure, so the list and label keep their current state.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Installs a fresh empty adapter instead of changing the existing one.
                    recyNotification.adapter = NotificationsAdapter(ArrayList(), activity)
                    lblEmptyNotif.visibility = View.VISIBLE
                }
            }
        })
    }
}
