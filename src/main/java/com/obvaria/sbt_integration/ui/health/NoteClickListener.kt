/*
 * Row click listener that opens the edit dialog for the note at its stored position, but only for
 * parents.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

internal class NoteClickListener(private val adapter: DrawDataAdapter, private val position: Int) :View.OnClickListener {
    override fun onClick(view: View) {
        if(adapter.isParent) adapter.activity.showDialogEditHealth(adapter.childHealthSelected.healthNotes[position])

    }
}
