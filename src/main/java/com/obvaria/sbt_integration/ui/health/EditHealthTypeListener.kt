/*
 * Writes the chosen type spinner position plus one into the holder read by the confirm listeners,
 * so position 0 is sent as 1.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class EditHealthTypeListener(
    private val typeSelected: Ref.IntRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        typeSelected.element = pos + 1
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }
}
