/*
 * Writes the chosen severity into a shared Ref.IntRef as the spinner position plus one, so the
 * first item stores 1 and the third stores 3. A cleared selection leaves the value unchanged.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

internal class SeveritySelectedListener(private val severitySelected :Ref.IntRef) :AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        val value : Int = pos +1
        severitySelected.element = value
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
