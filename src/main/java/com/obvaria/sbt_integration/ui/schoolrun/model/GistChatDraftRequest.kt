package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * A journey request drafted from the chat. Dates are yyyy-MM-dd, weekdays a comma list such as
 * "monday,friday", and typeTravel "inbound" or "outbound".
 */
data class GistChatDraftRequest(
    val idChild: Int,
    val idParent: Int,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: String,
    val typeTravel: String,
    val idStop: Int,
    val flag: Int
) : Serializable
