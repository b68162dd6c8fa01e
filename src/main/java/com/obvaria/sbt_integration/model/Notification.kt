/*
 * Carries one notification's text, creation time and module, together with its linked Booking and
 * Payment; every field is a mutable var.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Booking
import java.io.Serializable

data class Notification(
    var idNotification: Int,
    var type: String,
    var title: String,
    var text: String,
    var created: String,
    var module: String,
    var booking: Booking,
    var payment: Payment,
): Serializable
