/*
 * Callback receiving a tapped row's adapter position and view.
 */
package com.obvaria.sbt_integration.utils

import android.view.View

interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}
