/*
 * Immutable serializable survey summary; as a data class it gets value equality and copy.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class SurveyFC(val idSurvey:Int,val name:String,val idSchool:Int,val idSurveyAnswered:Boolean,val created:String):
    Serializable
{

}
