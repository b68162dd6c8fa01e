/*
 * Serializable holder carrying only a card's id string, with no other card details.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class CardAux(
    var idCard: String
): Serializable
