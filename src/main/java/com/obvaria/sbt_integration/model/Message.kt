package com.obvaria.sbt_integration.model

/**
 * Reply of the late-route assign and unassign calls: success is the string "true" when the
 * server accepted the request, and message is the text to show either way.
 */
class Message(
    val success: String,
    val message: String
)
