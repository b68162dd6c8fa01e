/*
 * Reacts to a refresh of the instance ID token by starting RegistrationIntentService, which
 * fetches the new token and stores it.
 */
package com.obvaria.crypto.gcm

import android.content.Intent

import com.google.android.gms.iid.InstanceIDListenerService

class MyInstanceIDListenerService : InstanceIDListenerService() {
    companion object {
        private const val TAG = "MyInstanceIDLS"
    }

    override fun onTokenRefresh() {
        val intent = Intent(this, RegistrationIntentService::class.java)
        startService(intent)
    }
}
