/*
 * Holds one student on a bus, with stop-up and stop-down ids and a status string.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class ChildBus(
    val idStudent: Int,
    val idstopup: Int,
    val idstopdown: Int,
    val status: String,
    val name: String,
    val surname1: String
)
