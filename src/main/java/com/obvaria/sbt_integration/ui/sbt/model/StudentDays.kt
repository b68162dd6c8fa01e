/*
 * Links a student id and name to a mutable ArrayList of day strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

class StudentDays(
   val idStudent: Int,
   val name : String,
   val days : ArrayList<String>
) : Serializable {
}
