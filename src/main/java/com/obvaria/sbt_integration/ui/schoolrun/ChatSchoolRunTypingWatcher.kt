/*
 * Tracks typing in a text field for the activity. The first change stamps dateTyping and sends a
 * true typing status, and later changes only refresh the stamp. After each change, a
 * ChatSchoolRunTypingTimeout is posted three seconds later, which ends the state once changes
 * stop.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

import java.util.Date

class ChatSchoolRunTypingWatcher(val activity: ChatSchoolRunActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null dateTyping means no true status has been sent yet, so true goes out once per
        // burst of typing.
        if (activity.dateTyping == null) {
            activity.dateTyping = Date()
            activity.sendTypingStatus(true)
        } else {
            activity.dateTyping = Date()
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // Handler() binds to the calling thread's looper; with a last change at 0 ms, the check at
        // 3000 ms sees 3 seconds and ends typing.
        val handler = Handler()
        handler.postDelayed(ChatSchoolRunTypingTimeout(this), 3000)
    }
}
