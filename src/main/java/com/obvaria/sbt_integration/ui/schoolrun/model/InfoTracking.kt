/*
 * Bundles the drivers, children and last stops for tracking; only the childs list reference can be
 * reassigned.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

data class InfoTracking(
        val drivers: ArrayList<DriverInfo>,
        var childs: ArrayList<ChildRun>,
        val lastsStops: ArrayList<StopRun>
):Serializable
