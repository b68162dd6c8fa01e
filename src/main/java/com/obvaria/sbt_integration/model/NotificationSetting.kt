/*
 * A mutable string key/value pair, held as an entry in Login.notificationModules.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class NotificationSetting(
    var key: String,
    var value: String,
): Serializable
