package com.obvaria.sbt_integration

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import stubs.server.BackendServer

/**
 * Starts the backend stand-in once per test JVM, before any test and outside Robolectric's sandbox
 * (a server TLS engine first made after Robolectric installs Conscrypt fails its handshakes).
 */
class StandInListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        BackendServer.start("127.0.0.1")
    }
}
