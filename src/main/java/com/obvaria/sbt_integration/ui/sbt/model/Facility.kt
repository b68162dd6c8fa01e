/*
 * A mutable data class pairing a facility id with its name, so equality compares both.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class Facility(
    var idFacility:Int,
    var name:String
)
