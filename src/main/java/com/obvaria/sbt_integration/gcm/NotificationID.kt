package com.obvaria.sbt_integration.gcm

import java.util.concurrent.atomic.AtomicInteger

/**
 * Ids start at 1 and are shared process-wide; AtomicInteger keeps concurrent reads distinct.
 */
object NotificationID {
    private val counter = AtomicInteger(0)

    // Every read returns a new, increasing id.
    val id: Int
        get() = counter.incrementAndGet()
}
