/*
 * One student's health record: the identity fields are fixed, while consent, contact, birth date
 * and notes can change in place.
 */
package com.obvaria.sbt_integration.ui.health.model

import java.util.ArrayList

data class ChildHealth(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val surname2: String,
    var healthConsent: Boolean,
    var emergencyNumber: String,
    var dateOfBirth: String,
    var healthNotes: ArrayList<HealthNote>
)
