/*
 * Serializable student entry; status, reason, nfc and attendanceStatusSymbol are var and may
 * change in place.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Student (
    val idStudent: Int,
    val name: String,
    val surname1 : String,
    var status: String,
    var reason: String,
    var nfc: String,
    var attendanceStatusSymbol: Symbol
): Serializable
