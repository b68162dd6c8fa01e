/*
 * Sends a delete request for one health note of the currently selected child when clicked. It
 * passes itself to DeleteHealthCallback so the callback can reach the activity and the dialog to
 * close.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.view.View
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.utils.buildApiClient

class DeleteHealthListener(
    val activity: HealthActivity,
    private val note: HealthNote,
    val dialogConfirm: Dialog
) :  View.OnClickListener {

    override fun onClick(view: View?) {
        val api = buildApiClient(activity)
        api?.postDeleteNoteHealth(
            activity.childHealth[activity.childSelected].idStudent,
            note.idHealthNote
        )?.enqueue(DeleteHealthCallback(this))
    }
}
