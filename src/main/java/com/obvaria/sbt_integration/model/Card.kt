/*
 * Serializable card record: id, last four digits, numeric expiry month and year, brand.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Card(
    var id: String,
    var last4: String,
    var exp_month: Int,
    var exp_year: Int,
    var brand: String
): Serializable
