/*
 * Rebuilds a comma-separated list of the checked weekday boxes on each click. It writes the list
 * into a Ref box shared with whoever created the listener, so that code can read the chosen days
 * afterwards.
 */
package com.obvaria.sbt_integration.ui.late

import android.view.View
import android.widget.CheckBox
import kotlin.jvm.internal.Ref

class LateRouteActivityShowDialogAssign7(
    private val days: Ref.ObjectRef<String>,
    private val chkMondayChangeRouteSbt: CheckBox,
    private val chkTuesdayChangeRouteSbt: CheckBox,
    private val chkWednesdayChangeRouteSbt: CheckBox,
    private val chkThursdayChangeRouteSbt: CheckBox,
    private val chkFridayChangeRouteSbt: CheckBox
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Starting from empty on every click drops unchecked boxes instead of piling onto earlier
        // results; with no box checked the value stays empty.
        days.element = ""

        // Days go in fixed Monday-to-Friday order, and a comma is added only after an earlier day,
        // so Monday plus Wednesday gives "monday,wednesday".
        if (chkMondayChangeRouteSbt.isChecked) {
            days.element +=
                if (days.element!!.isEmpty())
                    "monday"
                else
                    ",monday"
        }

        if (chkTuesdayChangeRouteSbt.isChecked) {
            days.element +=
                if (days.element!!.isEmpty())
                    "tuesday"
                else
                    ",tuesday"
        }

        if (chkWednesdayChangeRouteSbt.isChecked) {
            days.element +=
                if (days.element!!.isEmpty())
                    "wednesday"
                else
                    ",wednesday"
        }

        if (chkThursdayChangeRouteSbt.isChecked) {
            days.element +=
                if (days.element!!.isEmpty())
                    "thursday"
                else
                    ",thursday"
        }

        if (chkFridayChangeRouteSbt.isChecked) {
            days.element +=
                if (days.element!!.isEmpty())
                    "friday"
                else
                    ",friday"
        }
    }
}
