/*
 * Binds each route of the activity into a row, highlighting the route whose idRoute equals
 * selectedId. That row shows a cancel button which asks the activity to confirm deletion, while
 * every other row opens the assign dialog for its route.
 */
package com.obvaria.sbt_integration.ui.late

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Route
import es.renvaria.recycleradapter.RecyclerAdapter

class LateRouteAdapter(
    private val activity: LateRouteActivity,
    private val selectedId: Int,
    collection: MutableCollection<*>,
    layoutId: Int,
    viewHolderClass: Class<out RecyclerView.ViewHolder>
) : RecyclerAdapter<LateRouteActivity.ViewHolderImpl>(
    collection, layoutId, viewHolderClass
) {

    override fun onBindViewHolder(
        viewHolder: LateRouteActivity.ViewHolderImpl,
        position: Int
    ) {
        // Rows read activity.routes by position, not the collection given to the super
        // constructor, so both must share order and size.
        viewHolder.lblTitle.text = (activity.routes[position] as Route).name
        if ((activity.routes[position] as Route).idRoute == selectedId) {
            viewHolder.clRoute.setBackgroundColor(
                activity.resources.getColor(
                    R.color.greenWater
                )
            )
            viewHolder.imgRight.visibility = View.GONE
            viewHolder.btnCancel.visibility = View.VISIBLE
            // Holders are recycled, so a row click listener set by an earlier bind in the else
            // branch is removed here.
            viewHolder.clRoute.setOnClickListener(null)
            viewHolder.btnCancel.setOnClickListener {
                activity.showDialogDelete((activity.routes[position] as Route).idRoute)
            }
        } else {
            // Each branch resets background and visibility because a recycled holder may still
            // carry the other branch's state.
            viewHolder.clRoute.setBackgroundColor(Color.TRANSPARENT)
            viewHolder.imgRight.visibility = View.VISIBLE
            viewHolder.btnCancel.visibility = View.GONE
            viewHolder.clRoute.setOnClickListener {
                activity.showDialogAssign(activity.routes[position] as Route)
            }
        }
    }
}
