// Stand-in for Google Play services' InstanceIDListenerService: an InstanceID intent asks for a
// token refresh.
package com.google.android.gms.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class InstanceIDListenerService : Service() {

    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.google.android.gms.iid.InstanceID") onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
