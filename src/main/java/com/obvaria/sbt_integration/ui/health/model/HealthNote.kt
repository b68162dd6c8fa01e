/*
 * A health note linked to a student through idStudent, with its severity and type held only as
 * ids.
 */
package com.obvaria.sbt_integration.ui.health.model

data class HealthNote(
    val idHealthNote: Int,
    val idStudent: Int,
    val idHealthNoteSeverity: Int,
    val idHealthNoteType: Int,
    var title: String,
    var content: String,
    var phone: String,
)
