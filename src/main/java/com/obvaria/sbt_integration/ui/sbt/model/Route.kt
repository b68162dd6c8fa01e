/*
 * Holds a route's name, type, id, colour and stops, plus a choosenRoute flag.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.util.List

class Route(
    val name: String,
    val type: String,
    val idRoute: Int,
    val color: String,
    val stops: List<Stop>,
    val choosenRoute : Boolean)
