/*
 * Serializable record of a driver result with id, name and distance.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ResultDriver(
    val idUser: Int,
    val name: String,
    val distance: Double,
    val isNewMessage: Int,
): Serializable
