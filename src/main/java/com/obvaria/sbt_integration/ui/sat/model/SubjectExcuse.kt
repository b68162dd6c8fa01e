/*
 * Serializable subject entry with a mutable check flag, keyed by idSubjectTimetable.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class SubjectExcuse (
        val idSubjectTimetable: Int,
        val subject: String,
        var check: Boolean

    ): Serializable
