/*
 * Maps each lesson state to its uppercase string, and `NOT_STARTED` contains a space.
 */
package com.obvaria.sbt_integration.utils

enum class LessonState(val state:String){
    NOT_STARTED("NOT STARTED"),
    STARTED("STARTED"),
    FINISHED("FINISHED"),
    LOST("LOST")
}
