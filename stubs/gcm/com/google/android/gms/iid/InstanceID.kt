// Stand-in for Google Play services' InstanceID: gives this installation a device token per sender
// and scope, made once and kept in SharedPreferences.
package com.google.android.gms.iid

import android.content.Context
import android.os.Bundle
import java.util.UUID

class InstanceID private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE)

    fun getToken(authorizedEntity: String, scope: String, extras: Bundle?): String {
        val key = "$authorizedEntity|$scope"
        prefs.getString(key, null)?.let { return it }
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(key, token).apply()
        return token
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = InstanceID(context.applicationContext ?: context)
    }
}
