/*
 * Serializable stop with coordinates, a name and a date kept as text.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class StopRun(
    val idStop: Int,
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val date: String
) : Serializable
