/*
 * Homework chart data: totals with a sign and with a note, plus a value for each mark.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartsHomework(
    val totalHomeworkWithSign:Int,
    val sign:Int,
    val totalHomeworkWithNote:Int,
    val notes: List<ChartMark>
): Serializable
