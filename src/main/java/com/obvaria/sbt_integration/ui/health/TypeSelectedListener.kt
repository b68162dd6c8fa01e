/*
 * Stores the chosen type, one-based, in a shared Ref.IntRef, so position 0 becomes 1 and position
 * 2 becomes 3. A cleared selection keeps the previous value.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

internal class TypeSelectedListener(private val typeSelected :Ref.IntRef) :AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        val value : Int = pos +1
        typeSelected.element = value
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
