/*
 * Event record with string dates, a survey list and an answered flag; its helpers format
 * millisecond timestamps passed in, not these fields.
 */
package com.obvaria.sbt_integration.model

import java.text.SimpleDateFormat
import java.util.Locale

data class EventModel(var idEvent: Int,
                      var title: String,
                      var subtitle: String,
                      var dateStart: String,
                      var dateEnd: String,
                      var hour: String,
                      var img: String,
                      var idFeedbackChannel: Int,
                      var content: String,
                      var survey: List<Survey>,
                      var isSurveyAnswered: Boolean) {

    fun getDate(date: Long): String {
        // Fresh formatter each call, default locale and time zone: 0 gives "01 January" in UTC
        // English.
        return SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date)
    }

    fun getHour(date: Long): String {
        // 24-hour clock: 0 gives "00:00" in UTC.
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    }
}
