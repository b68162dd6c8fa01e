/*
 * Read-only serializable record of one request, with dates, weekdays and names kept as plain
 * strings.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Here created is a String, while Passenger stores it as a Date.
 */
data class Request(
    val idRequest: Int,
    val status: String,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>,
    val typeTravel: String,
    val parentName: String,
    val studentName: String,
    val nameStop: String,
    val isMine: Boolean,
    val created: String
) : Serializable
