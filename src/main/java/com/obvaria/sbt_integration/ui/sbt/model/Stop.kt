/*
 * Describes one stop by name, id and coordinates; timeExpected and stopWeight are strings, not
 * numbers or times.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class Stop (
    val name: String,
    val idStop: Int,
    val latitude: Double,
    val longitude: Double,
    val timeExpected: String,
    val stopWeight: String
) : Serializable{}
