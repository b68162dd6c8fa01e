/*
 * Serializable symbol record carrying its own id and idAttendanceSymbolGroup.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Symbol (
    val idAttendanceSymbol: Int,
    val idAttendanceSymbolGroup: Int,
    val symbol: String,
    val status: String
): Serializable
