/*
 * Ties a route name and id to bus and drop-off ids, with string dates.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteDropOff (
    val route : String,
    val idRoute: Int,
    val idBus: Int,
    val dateStart: String,
    val dateEnd: String,
    val idDropoff: Int
){
}
