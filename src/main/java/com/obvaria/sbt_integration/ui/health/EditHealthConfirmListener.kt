/*
 * Handles the confirm click of the health-note edit dialog. If observations, title and phone all
 * hold text, it posts the changed note, identified by the child's idStudent and the note's
 * idHealthNote, and lets EditHealthCallback handle the reply. Otherwise it shows a pink toast
 * asking for all fields. Severity and type come from Ref.IntRef holders written by the spinner
 * listeners.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import kotlin.jvm.internal.Ref

class EditHealthConfirmListener(
    val activity: HealthActivity,
    private val txtObservations: EditText,
    private val txtTitle: EditText,
    private val txtPhone: EditText,
    private val note: HealthNote,
    private val severitySelected: Ref.IntRef,
    private val typeSelected: Ref.IntRef,
    val dialogConfirm: Dialog
) :  View.OnClickListener {

    override fun onClick(view: View?) {
        // Whitespace-only text counts as filled; only zero-length fields are rejected.
        if (txtObservations.text.isNotEmpty() && txtTitle.text.isNotEmpty() && txtPhone.text.isNotEmpty()) {
            val api = buildApiClient(activity)
            // A null client skips the request without any message.
            api?.postEditNoteHealth(
                activity.childHealth[activity.childSelected].idStudent,
                note.idHealthNote,
                severitySelected.element,
                typeSelected.element,
                txtTitle.text.toString(),
                txtObservations.text.toString(),
                txtPhone.text.toString()
            )?.enqueue(EditHealthCallback(this))
        } else {
            StyleableToast.Builder(activity)
                .text(activity.getString(R.string.all_fields))
                .textColor(Color.WHITE)
                .backgroundColor(activity.resources.getColor(R.color.Pink)).show()
        }
    }
}
