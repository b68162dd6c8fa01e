/*
 * Describes a student's move from an old route to a new one, with stop ids, dates, weekdays and
 * reason, in mutable serializable fields.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class ChangeRoute(
    var idStudent: Int,
    var dateStart: String,
    var dateEnd: String,
    var idNewRoute: Int,
    var idOldRoute: Int,
    var idStopUp: Int,
    var idStopDown: Int,
    var exception: Int,
    var weekDays: String,
    var reason: String
) : Serializable
