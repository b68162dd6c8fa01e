/*
 * Value type for one module: its id, name, color and icon, compared field by field.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Module(val moduleId: Int, val name: String, val color: String, val icon: String): Serializable
