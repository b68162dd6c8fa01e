/*
 * Bundles exam mark values with homework chart data into one serializable result.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartsPerf(
    val exam:List<ChartMark>,
    val homework: ChartsHomework
):Serializable
