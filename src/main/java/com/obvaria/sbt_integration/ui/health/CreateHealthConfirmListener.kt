/*
 * Handles the confirm click of the health-note creation dialog. When observations, title and phone
 * all hold text, it posts a new note for the selected child. Otherwise it shows a pink toast.
 * Severity and type arrive through Ref.IntRef holders that the spinner listeners write before this
 * click reads them.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import kotlin.jvm.internal.Ref

class CreateHealthConfirmListener(
    val activity: HealthActivity,
    private val txtObservations: EditText,
    private val txtTitle: EditText,
    private val txtPhone: EditText,
    private val severitySelected: Ref.IntRef,
    private val typeSelected: Ref.IntRef,
    val dialogConfirm: Dialog
) :  View.OnClickListener {

    override fun onClick(view: View?) {
        // A field holding only spaces passes, since only zero-length text is rejected.
        if (txtObservations.text.isNotEmpty() && txtTitle.text.isNotEmpty() && txtPhone.text.isNotEmpty()) {
            val api = buildApiClient(activity)
            // If buildApiClient returns null, nothing is sent and no message appears.
            api?.postAddNoteHealth(
                activity.childHealth[activity.childSelected].idStudent,
                severitySelected.element,
                typeSelected.element,
                txtTitle.text.toString(),
                txtObservations.text.toString(),
                txtPhone.text.toString()
            )?.enqueue(CreateHealthCallback(activity, dialogConfirm))
        } else {
            StyleableToast.Builder(activity)
                .text(activity.getString(R.string.all_fields))
                .textColor(Color.WHITE)
                .backgroundColor(activity.resources.getColor(R.color.Pink)).show()
        }
    }
}
