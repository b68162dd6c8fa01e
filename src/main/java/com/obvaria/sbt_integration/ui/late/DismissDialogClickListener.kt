/*
 * Closes the dialog it was given whenever the view it is attached to is clicked.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import android.view.View

class DismissDialogClickListener(private val dialogConfirm: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialogConfirm.dismiss()
    }
}
