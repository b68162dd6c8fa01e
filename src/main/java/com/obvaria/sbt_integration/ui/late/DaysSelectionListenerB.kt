/*
 * Recomputes the shared days holder from five weekday checkboxes on each click, keeping the string
 * ConfirmAssignClickListener reads in step with the ticks.
 */
package com.obvaria.sbt_integration.ui.late

import android.view.View
import android.widget.CheckBox
import kotlin.jvm.internal.Ref

// Rebuilds the comma-separated list of checked weekdays
class DaysSelectionListenerB(
    private val days: Ref.ObjectRef<String?>,
    private val chkMondayChangeRouteSbt: CheckBox,
    private val chkTuesdayChangeRouteSbt: CheckBox,
    private val chkWednesdayChangeRouteSbt: CheckBox,
    private val chkThursdayChangeRouteSbt: CheckBox,
    private val chkFridayChangeRouteSbt: CheckBox
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Clearing first makes each click a full rebuild; the emptiness check adds a comma only
        // after an earlier day. Example: Tuesday, Wednesday and Friday ticked gives
        // "tuesday,wednesday,friday", always in weekday order; no ticks leaves an empty string
        // that blocks the assignment.
        days.element = ""
        if (chkMondayChangeRouteSbt.isChecked) days.element =
            days.element + if (days.element!!.isEmpty()) "monday" else ",monday"
        if (chkTuesdayChangeRouteSbt.isChecked) days.element =
            days.element + if (days.element!!.isEmpty()) "tuesday" else ",tuesday"
        if (chkWednesdayChangeRouteSbt.isChecked) days.element =
            days.element + if (days.element!!.isEmpty()) "wednesday" else ",wednesday"
        if (chkThursdayChangeRouteSbt.isChecked) days.element =
            days.element + if (days.element!!.isEmpty()) "thursday" else ",thursday"
        if (chkFridayChangeRouteSbt.isChecked) days.element =
            days.element + if (days.element!!.isEmpty()) "friday" else ",friday"
    }
}
