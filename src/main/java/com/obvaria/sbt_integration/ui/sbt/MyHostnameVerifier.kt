/*
 * Rejects a null host name or a null session outright, and otherwise returns whatever the platform
 * default verifier decides.
 */
package com.obvaria.sbt_integration.ui.sbt

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal object MyHostnameVerifier : HostnameVerifier {
    override fun verify(s: String?, sslSession: SSLSession?): Boolean {
        if (s == null || sslSession == null) {
            return false
        }
        // Delegate to the platform's standard hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
    }
}
