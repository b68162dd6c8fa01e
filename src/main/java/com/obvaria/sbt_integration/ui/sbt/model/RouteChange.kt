/*
 * Pairs an inbound and an outbound route list, both typed as java.util.List.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.List

class RouteChange(
    val inbound: List<Route>,
    val outbound : List<Route>
) : Serializable {
}
