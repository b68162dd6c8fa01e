/*
 * Describes one bus with its position, speed, capacity, students and route, all fixed at
 * construction.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class Bus(
    val idBus: Int,
    val movement: Boolean,
    val latitude: Double,
    val longitude: Double,
    val stopLastVerified: Int,
    val name: String,
    val students: List<ChildBus>,
    val route: RouteLower,
    val capacity: Int,
    val speed: Double
) : Serializable
