/*
 * Receives push messages and posts a system notification that opens LoginActivity when tapped.
 * onMessageReceived reads "title" and "message" from the data bundle, checks the
 * receiveNotification flag, and passes both strings to the two-argument sendNotification. That
 * method builds a one-shot pending intent and the notification itself. On Android O and later it
 * also registers the "my_channel_01" channel before posting under NotificationID.id.
 */
package com.obvaria.crypto.gcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.gcm.NotificationID
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.utils.receiveNotification
import com.google.android.gms.gcm.GcmListenerService

class MyGcmListenerService : GcmListenerService() {

    companion object {
        private const val MSG_TYPE_GENERAL = "general"
        private const val MSG_TYPE_DESTINO = "destino"
        private const val MSG_TYPE_PARADA_ANTES = "parada_antes"
        private var TAG = MyGcmListenerService::class.java.simpleName
    }

    /**
     * A missing data bundle, "title" or "message" becomes an empty string. A
     * notification is posted only while receiveNotification is true.
     */
    override fun onMessageReceived(from: String?, data: Bundle?) {
        val title = data?.getString("title") ?: ""
        val message: String = data?.getString("message") ?: ""
        Log.d(TAG, "Title: $title")

        if(receiveNotification) sendNotification(title, message)
    }

    private fun sendNotification(title: String, message: String, type:String) {
        sendNotification(title, message)
    }

    private fun sendNotification(title: String, message: String) {

        val context = this
        val intent = Intent(context, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once, so a
        // second tap on the same notification does not start the activity again.
        val pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        // The channel is null below Android O, where NotificationChannel does not exist. The
        // version check before the !! uses the same condition, so the !! never meets that null.
        val channel: NotificationChannel? =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel("my_channel_01", "Channel", NotificationManager.IMPORTANCE_HIGH)
            } else null

        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id given to the builder must match the id of the channel created for O and
        // later, or the notification is not shown there. Older versions ignore the id.
        val notification: Notification = NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notify_sta)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(alarmSound)
            .setContentIntent(pintent)
            .setChannelId("my_channel_01")
            .build()


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel!!)
        }
        // Every notification is posted with NotificationID.id. Posting with an id that is already
        // showing replaces that notification instead of adding another.
        notificationManager.notify(NotificationID.id, notification)
    }
}
