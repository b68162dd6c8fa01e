/*
 * Fills JourneyTrackerActivity's holders with each child's name and a status icon, and passes a
 * tap on a row to the activity's moveToCar with that child's name.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.ChildRun
import es.renvaria.recycleradapter.RecyclerAdapter

/**
 * The parent's children strip on the tracker; a tap centres the map on the car carrying that
 * child.
 */
class DrawChildsAdapter(
    private val activity: JourneyTrackerActivity,
    private val childs: ArrayList<ChildRun>,
    layout: Int,
    viewHolderClass: Class<out RecyclerView.ViewHolder>
) : RecyclerAdapter<JourneyTrackerActivity.ViewHolderImpl>(childs, layout, viewHolderClass) {

    override fun onBindViewHolder(holder: JourneyTrackerActivity.ViewHolderImpl, position: Int) {
        holder.lblName.text = childs[position].name
        // "up" and "down" each have their own icon. Any other status, including an empty one,
        // shows the green child icon.
        holder.imgSon.setImageDrawable(
            activity.getDrawable(
                when (childs[position].status) {
                    "up" -> R.drawable.ic_srt_up
                    "down" -> R.drawable.ic_srt_down
                    else -> R.drawable.ic_child_green
                }
            )
        )
        // The position is the one captured at bind, so a tap reads the list entry at that index
        // when the tap happens.
        holder.view.setOnClickListener {
            activity.moveToCar(childs[position].name)
        }
    }
}
