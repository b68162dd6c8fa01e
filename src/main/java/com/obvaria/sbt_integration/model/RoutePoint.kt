/*
 * Serializable route location holding an identifier, name, radius, coordinates and the list of
 * stops tied to it.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Stop
import java.io.Serializable
import java.util.ArrayList

class RoutePoint(  val idRoute: Int,  val name: String,  val  radius: Int,  val latitude: Double,  val  longitude: Double,
                                                         val stops: ArrayList<Stop>
): Serializable {

}
