/*
 * Closes the health-note edit dialog on a cancel click without sending any request.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.view.View

class EditHealthCancelListener(
    private val dialogConfirm: Dialog
) :  View.OnClickListener {

    override fun onClick(view: View?) {
        dialogConfirm.dismiss()
    }
}
