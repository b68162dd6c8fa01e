/*
 * On click, sends the remove-notifications request and passes the result to
 * RemoveNotificationsCallback, which reads this listener's activity, list and label. If
 * buildApiClient returns null, nothing is sent.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.utils.buildApiClient

internal class RemoveNotificationsClickListener(
    internal val activity: MapActivity,
    internal val recyNotification: RecyclerView,
    internal val lblEmptyNotif: TextView
) : View.OnClickListener {

    override fun onClick(v: View) {
        val apiV2 = buildApiClient(activity)
        val call = apiV2?.postRemoveNotifications("SchoolBusTracker")
        call?.enqueue(RemoveNotificationsCallback(this))
    }
}
