/*
 * Serializable record of an uploaded file: its id, name and url.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class FileUpload(
    var idFile: Int,
    var name: String,
    var url: String

) : Serializable
