/*
 * Hides the stops list and the back image on click; ShowChildMenuClickListener makes the same pair
 * visible again.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

internal class HideChildMenuClickListener(
    private val recyStops: RecyclerView,
    private val imgBack: ImageView
) : View.OnClickListener {

    override fun onClick(btnHide: View) {
        recyStops.visibility = View.GONE
        imgBack.visibility = View.GONE
    }

}
