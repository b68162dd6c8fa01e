/*
 * Click listener that closes the dialog it was built with, whichever view was clicked.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.view.View

internal class DismissDialogClickListener(private val dialog:Dialog):View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
