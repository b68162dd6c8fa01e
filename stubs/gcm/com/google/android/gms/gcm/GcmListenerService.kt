// Stand-in for Google Play services' GcmListenerService (play-services-gcm is not served here):
// a message delivered to the service as a c2dm RECEIVE intent is handed to onMessageReceived.
package com.google.android.gms.gcm

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class GcmListenerService : Service() {

    open fun onMessageReceived(from: String?, data: Bundle?) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.google.android.c2dm.intent.RECEIVE") {
            val data = Bundle(intent.extras ?: Bundle())
            val from = data.getString("from")
            data.remove("from")
            onMessageReceived(from, data)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
