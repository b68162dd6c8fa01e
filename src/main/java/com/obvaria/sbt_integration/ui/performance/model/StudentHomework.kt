/*
 * Holds a homework item with its subject and a ChildMark list for each student. The subject can be
 * reassigned, and idSubject is 0 when omitted.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentHomework(
    val idHomework:Int,
    val title:String,
    val created:String,
    val description: String,
    var subject:String,
    val students: ArrayList<ChildMark>,
    val idSubject: Int = 0
):Serializable
