/*
 * Gathers a student's id and names with achievements and images, and with exams and homework that
 * each carry a ChildMark list for each student, plus AchievementChild entries.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class PerformanceTeacher(
    val idStudent:Int,
    val name:String,
    val surname1:String,
    val achievements:ArrayList<Achievement>,
    val images:ArrayList<Image>,
    val exams:ArrayList<StudentExam>,
    val homework:ArrayList<StudentHomework>,
    val students:ArrayList<AchievementChild>
): Serializable
