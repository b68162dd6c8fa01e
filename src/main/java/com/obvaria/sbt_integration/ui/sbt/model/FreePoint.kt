/*
 * Immutable data class of seven fields (name, coordinates, route, date, status); equality,
 * hashCode and copy cover every field.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class FreePoint(
    val studentName: String,
    val studentSurname: String,
    val latitude: Double,
    val longitude: Double,
    val routeName:String,
    val date:String,
    val status: String
) : Serializable{}
