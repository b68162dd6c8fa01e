/*
 * Serializable school record with identity, logo, address, coordinates, social links, integer
 * module settings and payment settings.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Module and parent-only settings are stored as Int, not Boolean; only the five payment fields are
 * var, so they can change after construction.
 */
class School(
    val idSchool: Int,
    val school: String,
    val logo: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val moduleBusTracker: Int,
    val moduleAttendanceTracker: Int,
    val moduleNotesTracker: Int,
    val moduleNewsTracker: Int,
    val modulePerformanceTracker: Int,
    val linkedin: String,
    val facebook: String,
    val twitter: String,
    val instagram: String,
    val isParentOnly : Int ,
    val isNormalWithCapacity: Int,
    var payNecessary :Boolean,
    var payValue:Double,
    var payCurrency:String,
    var payCurrencySymbol:String,
    var payValidDate:String

)
    : Serializable {

}
