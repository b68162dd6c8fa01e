/*
 * Serializable record of one note with its texts, timing, option labels and answers; type,
 * answers, read, className, teacher and needsSign can be reassigned.
 */
package com.obvaria.sbt_integration.ui.notes.model

import java.io.Serializable

class NoteModel(
        val idNote: Int,
        val title: String?,
        val subtitle: String?,
        val date: String?,
        val hour: String?, var type: String?,
        val content: String?, val options: List<String>,
        var answers: NoteAnswer,
        var read: Boolean?,
        var className: String?,
        var teacher: String?,
        var needsSign: Int
) : Serializable
