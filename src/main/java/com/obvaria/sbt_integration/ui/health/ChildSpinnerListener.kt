/*
 * Reacts to a pick in the child spinner by storing the position as the activity's childSelected,
 * then passing the matching entry of activity.students to getHealthNotesByChild.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView

internal class ChildSpinnerListener(private val callback: ChildrenCallback) :AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        val activity = callback.activity
        // Stored before the lookup, so any code that reads childSelected afterwards sees this
        // pick.
        activity.childSelected = pos

        activity.getHealthNotesByChild(activity.students[pos])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
