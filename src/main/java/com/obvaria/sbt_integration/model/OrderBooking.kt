/*
 * Describes one booking order: stop, route and student ids with their names, the date details,
 * postcode and price.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Only price, currency and currencySymbol are var; every other field is fixed at construction.
 */
class OrderBooking (
    val idStop: Int,
    val idRoute: Int,
    val idStudent: Int,
    val typeDate: String,
    val weekDays: String,
    val route: String,
    val stop: String,
    val child: String,
    var price: Double,
    val date: String,
    val postcode: String,
    var currency: String,
    var currencySymbol: String
): Serializable
