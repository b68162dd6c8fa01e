/*
 * Links a student's name and id to an integer idRouteLate.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentLate(
    val name : String,
    val idStudent : Int,
    val idRouteLate : Int
) : Serializable {
}
