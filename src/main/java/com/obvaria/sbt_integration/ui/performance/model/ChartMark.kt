/*
 * Holds one mark label with its integer value, the unit that chart lists are built from.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartMark(val mark:String,
                val value:Int
): Serializable
