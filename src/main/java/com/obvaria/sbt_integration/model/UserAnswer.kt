package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * The user's answer to one survey question. answer1 to answer5 are 0/1 flags for the choice
 * options, num is the value of a numeric question and text the reply to a text question.
 */
data class UserAnswer(
    var idAnswer: Int,
    var answer1: Int,
    var answer2: Int,
    var answer3: Int,
    var answer4: Int,
    var answer5: Int,
    var num: Int,
    var text: String
) : Serializable
