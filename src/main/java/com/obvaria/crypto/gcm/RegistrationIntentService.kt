/*
 * Runs on the IntentService worker thread, asks InstanceID for a GCM token scoped to
 * GCM_DEFAULT_SENDER_ID, and stores it under the "token_device" preference.
 */
package com.obvaria.crypto.gcm

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.obvaria.sbt_integration.utils.GCM_DEFAULT_SENDER_ID
import com.obvaria.sbt_integration.utils.putStringPref
import com.google.android.gms.iid.InstanceID

class RegistrationIntentService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {


        try {
            val instanceID = InstanceID.getInstance(this)
            val token = instanceID.getToken(GCM_DEFAULT_SENDER_ID, "GCM", null)
            Log.i(TAG, "GCM Registration Token received")

            putStringPref("token_device", token, this)

        } catch (e: Exception) {
            // Any failure, such as a network error, is only logged. No token is saved and nothing
            // here retries.
            Log.d(TAG, "Failed to complete token refresh", e)
        }

    }

    companion object {
        private var TAG = "RegIntentService"
    }


}
