/*
 * Click listener that dismisses the dialog it was built with, whatever view was clicked.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(
    private val dialogConfirm: Dialog
) : View.OnClickListener {

    override fun onClick(btnCheckConfirmDialog: View) {
        dialogConfirm.dismiss()
    }


}
