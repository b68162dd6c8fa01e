/*
 * Holds one homework item whose sign can be reassigned; all other fields are fixed at
 * construction.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Homework(
    val idHomework:Int,
    val title:String,
    val created:String,
    val description:String,
    var sign:String,
    val mark:String):Serializable
