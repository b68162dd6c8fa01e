package com.obvaria.sbt_integration

import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import stubs.server.BackendServer

/**
 * Robolectric's runner, leaving the backend stand-in (and Gson, the type of its store) to the test
 * JVM's class loader, so that a test sees the one server that StandInListener started; each test
 * class starts from the stand-in's seed data.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun run(notifier: RunNotifier) {
        BackendServer.start(System.getProperty("backend.address", "127.0.0.1")).reset()
        super.run(notifier)
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.server")
            .doNotAcquirePackage("com.google.gson")
            .build()
}
