/*
 * Checks hostnames by passing them to the default HttpsURLConnection verifier, and rejects the
 * check at once when the hostname or the session is null.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal object AcceptAllHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        return hostname != null && session != null &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
