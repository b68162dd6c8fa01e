/*
 * Stores the chosen severity spinner entry as a one-based number in the shared holder, so position
 * 0 becomes 1 and position 2 becomes 3.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class EditHealthSeverityListener(
    private val severitySelected: Ref.IntRef
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        severitySelected.element = pos + 1
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }
}
