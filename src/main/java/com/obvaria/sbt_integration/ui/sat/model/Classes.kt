/*
 * Serializable pair of a class id and its display name.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Classes (
    val idClass: Int,
    val className: String
): Serializable
