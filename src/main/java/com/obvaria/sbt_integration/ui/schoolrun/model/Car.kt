/*
 * Holds a car's make, model, plate, year, fuel type and seat capacity as immutable values,
 * serializable as a whole.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class Car (
    val make:String,
    val model:String,
    val plate:String,
    val year:String,
    val fuelType:String,
    val capacity:Int
): Serializable
