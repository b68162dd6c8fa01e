/*
 * Summarises a run: a request count, the passengers list, which can be reassigned, and a
 * driveSetting that may be null.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

data class InfoRun(
    val requests:Int,
    var passengers: ArrayList<Passenger>,
    val driveSetting: DriveSetting?,
    val isRouteStarted:Boolean,
    val isNewMessage:Int
): Serializable
