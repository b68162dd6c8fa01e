/*
 * Immutable holder for a single image string, with no behavior of its own.
 */
package com.obvaria.sbt_integration.ui.news.Model

class Gallery(
    val image:String
) {
}
