/*
 * Serializable record of a passenger, their parents, status and upload state.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

/**
 * status, created and isUploading can change after construction, and data-class equality and
 * hashCode include them.
 */
data class Passenger(
    val idPassenger: Int,
    val name: String,
    val dateEnd: String,
    var status: String,
    val parents: ArrayList<Parent>,
    var created: Date,
    var isUploading: Boolean
) : Serializable
