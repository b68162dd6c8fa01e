package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * One flag per weekday, each followed by its text.
 */
data class MessageDaysChat(
    val monday: Boolean,
    val mondayText: String,
    val tuesday: Boolean,
    val tuesdayText: String,
    val wednesday: Boolean,
    val wednesdayText: String,
    val thursday: Boolean,
    val thursdayText: String,
    val friday: Boolean,
    val fridayText: String,
    val saturday: Boolean,
    val saturdayText: String,
    val sunday: Boolean,
    val sundayText: String
) : Serializable
