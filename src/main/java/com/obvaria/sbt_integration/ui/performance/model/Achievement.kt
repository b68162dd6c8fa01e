/*
 * Holds one achievement's id, title, description and image string as a read-only,
 * Java-serializable value.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Achievement(
    val idAchievement:Int,
    val title:String,
    val description:String,
    val image: String
): Serializable
