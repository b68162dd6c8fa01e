/*
 * Makes the stops list and the back image visible on click; HideChildMenuClickListener sets both
 * back to GONE.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

internal class ShowChildMenuClickListener(
    private val recyStops: RecyclerView,
    private val imgBack: ImageView
) : View.OnClickListener {

    override fun onClick(v: View) {
        recyStops.visibility = View.VISIBLE
        imgBack.visibility = View.VISIBLE
    }
}
