/*
 * Serializable student record carrying its Subject and Excuse lists, which are Serializable
 * classes too.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Child (
    val idStudent: Int,
    val name: String,
    val surname1 : String,
    val surname2 : String,
    val subjects: List<Subject>,
    val excuses: List<Excuse>
): Serializable
