/*
 * Clears the notification list once the server confirms the removal, by swapping in an adapter
 * over an empty list and showing the empty label. An unsuccessful or failed call leaves the list
 * as it was.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View

import com.obvaria.sbt_integration.adapter.NotificationsAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback

internal class RemoveNotificationsCallback(
    private val listener: RemoveNotificationsClickListener
) : Callback<ResponseBody> {

    override fun onResponse(
        call: Call<ResponseBody>,
        response: retrofit2.Response<ResponseBody>
    ) {
        if (response.isSuccessful) {
            val notificationsAdapter = NotificationsAdapter(ArrayList(), listener.activity)
            listener.recyNotification.adapter = notificationsAdapter
            listener.lblEmptyNotif.visibility = View.VISIBLE
        }
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
    }

}
