/*
 * Holds one exam's id, title, creation string and mark, all fixed once built.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Exam(
    val idExam:Int,
    val title:String,
    val created:String,
    val mark:String
):Serializable
