/*
 * Maps each excuse state to its lowercase wire string, with `PENDING` sent as "sent".
 */
package com.obvaria.sbt_integration.utils

enum class ExcuseState(val state:String){
    PENDING("sent"),
    ACEPTED("accepted"),
    REJECTED("rejected")
}
