/*
 * Serializable record of present, absent, other and late counts for one subject, with a date
 * string and a class total.
 */
package com.obvaria.sbt_integration.ui.sat.model.analytics

import java.io.Serializable

class SubjectAn(
    val subject: String,
    val present: Int,
    val absent: Int,
    val other: Int,
    val late: Int,
    val date: String,
    val totalClassesToday: Int
) : Serializable
