/*
 * Holds one chat room's details, its last message and its member list as a serializable value.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

/**
 * Serializing a Room also serializes each User in members, so User must stay Serializable.
 */
data class Room( var idRoom: String,
                 var name: String,
                 var isGroup: Int,
                 var photo: String,
                 var color: String,
                 var idRoomUser: Int,
                 var textLastMessage: String,
                 var fromLastMessage: String,
                 var typeLastMessage: Int,
                 var members: ArrayList<User>
) : Serializable
