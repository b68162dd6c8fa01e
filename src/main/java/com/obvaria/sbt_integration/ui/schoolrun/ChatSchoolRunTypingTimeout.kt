/*
 * Runs after a delay to end the typing state: if the activity's dateTyping is at least two whole
 * seconds old, it clears it and sends a false typing status.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import java.util.Date

class ChatSchoolRunTypingTimeout(private val listener: ChatSchoolRunTypingWatcher) : Runnable {
    override fun run() {
        if (listener.activity.dateTyping != null) {
            val different: Long = Date().time - listener.activity.dateTyping!!.time
            val secondsInMilli: Long = 1000
            // Integer division truncates, so 1999 ms gives 1 and the typing state is kept.
            val seconds: Long = different / secondsInMilli
            if (seconds >= 2) {
                listener.activity.dateTyping = null
                listener.activity.sendTypingStatus(false)
            }
        }
    }
}
