/*
 * Mutable serializable row pairing a survey question with five answer strings and a numeric range;
 * text fields are nullable.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class Survey (
 var idAnswer :  Int, var answer1: String?, var answer2: String?, var answer3: String?,
 var answer4: String? , var answer5: String? ,var numericMin: Int, var numericMax: Int, var text : String?,
 var idQuestion: Int , var question: String?, var idSurvey: Int , var type: String?)
 : Serializable
