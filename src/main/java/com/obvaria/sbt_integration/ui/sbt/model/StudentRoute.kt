/*
 * Holds a student's route assignment: route name, date range, weekdays and stopUp/stopDown names.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Every field is a String except weekdays, a mutable ArrayList, and the integer ids idException
 * and idStudent.
 */
class StudentRoute (
    val name: String,
    val route: String,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>,
    val stopUp: String,
    val stopDown: String,
    val typePass: String,
    val idException: Int,
    val idStudent : Int
):Serializable{}
