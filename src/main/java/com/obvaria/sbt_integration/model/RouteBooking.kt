/*
 * Pairs a route and a stop, by id and by name, with the stop's latitude and longitude.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class RouteBooking (
    val idStop: Int,
    val idRoute: Int,
    val route: String,
    val stop: String,
    val latitude: Double,
    val longitude: Double
): Serializable
