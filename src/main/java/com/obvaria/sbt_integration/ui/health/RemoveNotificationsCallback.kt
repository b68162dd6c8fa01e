/*
 * After a successful remove-notifications request, puts an empty NotificationsAdapter on the
 * listener's RecyclerView and shows the empty-notifications label. An unsuccessful status or a
 * failed call leaves the screen as it was.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

import com.obvaria.sbt_integration.adapter.NotificationsAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RemoveNotificationsCallback(private val listener :RemoveNotificationsClickListener):Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            val adapter = NotificationsAdapter(ArrayList(), listener.activity)
            listener.recyNotification.adapter = adapter
            listener.lblEmptyNotif.visibility= View.VISIBLE

        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    }
}
