/*
 * Groups drive preferences with one Car; Java serialization of the whole object works because Car,
 * ArrayList and String are Serializable too.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

data class DriveSetting(
    val transportType: ArrayList<String>,
    val postalCode:String,
    val isTracking: Boolean,
    val dateStart:String,
    val dateEnd:String,
    val weekdays: ArrayList<String>,
    val car: Car,
    val isShare:Boolean
): Serializable
