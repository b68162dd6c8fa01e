/*
 * Closes the confirmation dialog on click without sending any request.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import android.view.View

class LateRouteActivityShowDialogDelete1(
    private val dialogConfirm: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialogConfirm.dismiss()
    }
}
