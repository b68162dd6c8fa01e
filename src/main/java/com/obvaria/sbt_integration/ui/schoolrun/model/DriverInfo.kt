/*
 * Describes one driver by id and name, with the route start time kept as text and a list of
 * Passenger entries.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

data class DriverInfo (
        val idDriver:Int,
        val nameDriver:String,
        val passengers: ArrayList<Passenger>,
        val startTimeRoute:String
): Serializable
