/*
 * Pairs a route's name and id with one bus id, as an immutable value.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class BusRoute(val route: String, val idRoute: Int, val idBus: Int)
