/*
 * Holds a booking result: the parent order id, whether the booking was confirmed, and a
 * StudentDays calendar.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.StudentDays

class ResponseBooking(val idBookingParentOrder: Int, val bookingConfirmed: Boolean, val daysCalendar: ArrayList<StudentDays>) {

}
