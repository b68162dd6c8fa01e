package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Plain status answer: flag 1 or code 200 means success, and mensaje carries the server's text
 * for the user.
 */
data class GenericResponse(
    val flag: Int,
    val code: Int,
    val mensaje: String
) : Serializable
