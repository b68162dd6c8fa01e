/*
 * Holds an exam with its subject name and a ChildMark list for each student. idSubject is 0 when
 * omitted.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentExam(
    val idExam:Int,
    val title:String,
    val created:String,
    val subject:String,
    val students: ArrayList<ChildMark>,
    val idSubject: Int = 0
): Serializable
