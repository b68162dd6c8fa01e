/*
 * Holds a signed-in user's profile, school list, permission, token, modules and notification flags
 * and settings as one Serializable object.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * This is a plain class, not a data class, so it has no copy() and compares by identity; the var
 * fields can be changed in place after construction.
 */
class Login(
    val language: String,
    val idUserapp: Int,
    val school_name: String,
    val schools: ArrayList<School>,
    val idPermission: Int,
    val permission: String,
    val token: String,
    val firstLogin: Int,
    var img: String,
    var name: String,
    var surname1: String,
    var surname2: String,
    var modules: ArrayList<Module>,
    var oneStopNotifications: Int,
    var destinationNotifications: Int,
    var routeStartNotifications: Int,
    var childStateChangeNotification: Int,
    var moduleNewsTrakcerNotifications: Int,
    var moduleNotesTrackerNotifications: Int,
    var moduleAttendanceTrackerNotifications: Int,
    var moduleBusTrackerNotifications: Int,
    var qr: String,
    var notificationModules: ArrayList<NotificationSetting>,
): Serializable
