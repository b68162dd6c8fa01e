/*
 * Bundles a StudentLate list with a Route list, both mutable ArrayLists.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

class InfoLate(
    val students: ArrayList<StudentLate>,
    val lateRoutes : ArrayList<Route>
) : Serializable
