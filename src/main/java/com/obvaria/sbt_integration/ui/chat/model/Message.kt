/*
 * Serializable chat message holding sender, text, type, creation time and linked file details.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class Message(
    var from: String,
    var text: String,
    var type: Int,
    var idFile: Int,
    var created: String,
    var nameFile: String,
    var idUserapp: Int
) : Serializable
