/*
 * Holds a student's name, surnames, id and status as an immutable serializable value.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class ChildSbt(val name: String, val surnames: String, val idStudent: Int, val status: String) :
    Serializable
