/*
 * Pairs an image id with its image string, serializable for passing between components.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Image(
    val idImage:Int,
    val image:String
):Serializable
