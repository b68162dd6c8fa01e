/*
 * Groups ChildSbt students, Bus entries and FreePoint logs; buses is a java.util.List, not
 * Kotlin's List.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList
import java.util.List

class InfoSbt(
    val students: ArrayList<ChildSbt>,
    val buses : List<Bus>,
    val logFreePoint : ArrayList<FreePoint>
) : Serializable {
}
