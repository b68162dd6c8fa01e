package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * An answer kept by the survey screen (FeedbackChannelActivity.answers). Nothing reads its
 * contents yet, so it has no fields.
 */
class Answer : Serializable
