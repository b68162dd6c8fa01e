/*
 * Holds one chat user's details, and is serializable because Room serializes its member list of
 * these.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class User( var idUser: Int,
                 var name: String,
                 var photoProfile: String,
                 var token: String,
                 var keyRooms: String
): Serializable
