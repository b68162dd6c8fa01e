/*
 * Has Route's fields plus supervisor, but no choosenRoute flag; stops uses Kotlin's List.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteLower (
    val name : String,
    val type : String,
    val idroute : Int,
    val color : String,
    val supervisor : String,
    val stops : List<Stop>
)
