/*
 * Closes the dialog it was built with whenever the attached view is clicked.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.view.View

internal class ChildDismissListener(val dialogConfirm: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialogConfirm.dismiss()
    }
}
