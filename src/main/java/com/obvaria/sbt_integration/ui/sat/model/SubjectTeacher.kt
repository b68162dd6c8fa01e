/*
 * Serializable timetable entry with class details and a Student list; only started can change
 * after construction.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class SubjectTeacher (
    val idSubjectTimetable: Int,
    val subject: String,
    val idClass: Int,
    val className: String,
    val time: String,
    var started: Boolean,
    val students: List<Student>
): Serializable
