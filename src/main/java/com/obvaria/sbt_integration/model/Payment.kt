/*
 * Holds one payment's id and description, plus a mutable price with its currency and symbol.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class Payment(
    val idPayment: Int,
    val description: String,
    var price: Double,
    var currency: String,
    var currencySymbol: String,
): Serializable
