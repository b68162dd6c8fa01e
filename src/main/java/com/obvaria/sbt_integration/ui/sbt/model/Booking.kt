/*
 * Holds one booking as a mutable, serializable record, with amounts kept as Double and dates kept
 * as String.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

/**
 * Because this is a data class, equals, hashCode and copy cover all eighteen properties.
 */
data class Booking(
    var idBooking: Int,
    var school: String,
    var numPassenger: Int,
    var paid: Int,
    var observation: String,
    var active: Int,
    var type: Int,
    var description: String,
    var dateInbound: String,
    var price: Double,
    var tax: Double,
    var priceTax: Double,
    var subTotal: Double,
    var total: Double,
    var dateOutbound: String,
    var currency: String,
    var currencySymbol: String,
    var token: String
) : Serializable
