package com.obvaria.sbt_integration

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import stubs.server.BackendServer
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Starts the backend stand-in once per test JVM, before any test and outside Robolectric's sandbox,
 * and makes its first TLS handshake there: a server TLS engine first used after Robolectric
 * installs Conscrypt fails its handshakes.
 */
class StandInListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        BackendServer.start(System.getProperty("backend.address", "127.0.0.1"))
        val connection = URL("https://panel.backend.example/api/Api/is_alive").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.responseCode
        connection.disconnect()
    }
}
