/*
 * On click, calls postRemoveNotifications with the fixed argument "HealthTracker" and hands the
 * reply to RemoveNotificationsCallback, which updates this listener's list and label. No request
 * is made when buildApiClient returns null.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.buildApiClient

import okhttp3.ResponseBody

import retrofit2.Call

internal class RemoveNotificationsClickListener(val activity: HealthActivity, val recyNotification: RecyclerView, val lblEmptyNotif :TextView):View.OnClickListener {
    override fun onClick(view: View) {

        val api : Api? = activity.buildApiClient()
        val call : Call<ResponseBody>? = api?.postRemoveNotifications("HealthTracker")
        call?.enqueue(RemoveNotificationsCallback(this))
    }
}
