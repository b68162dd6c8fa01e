/*
 * User roles, each mapped to the string code stored in type.
 */
package com.obvaria.sbt_integration.utils

enum class UserTypes(val type: String) {
    USER("user"),
    TEACHER("teacher"),
    ADMIN("admin"),
    UNIVERSITY("uni_passenger"),
    CORPORATE("corporate"),
    CORPORATE_PASSENGER("corporate_passenger"),
    BUS_VIEWER("bus_viewer"),
    STUDENT("student"),
    SCHOOLRUN("schoolrun_user")
}
