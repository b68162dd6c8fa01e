/*
 * Holds one student's performance: their id and names plus lists of achievements, exams and
 * homework. The list references are fixed, but the list contents can still change.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class PerformanceChild(
    val idStudent: Int,
    val name : String,
    val surname1 : String,
    val achievements: ArrayList<Achievement>,
    val exams: ArrayList<Exam>,
    val homework: ArrayList<Homework>): Serializable
