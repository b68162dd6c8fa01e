/*
 * Note kinds, each paired with the string code held in type.
 */
package com.obvaria.sbt_integration.utils

enum class NoteType(val type: String) {
    MULTIPLE("multi"),
    SINGLE("single"),
    MULTIPLE_REASON("multi_text"),
    SINGLE_REASON("single_text"),
    INFO("info"),
    TRIP("trip")
}
