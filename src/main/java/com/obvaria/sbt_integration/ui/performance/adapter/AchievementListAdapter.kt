/*
 * Lists Achievement items with image, title and description, and can add a remove icon to each
 * row. The assign flag is fixed for the adapter's life and decides whether that icon is shown and
 * wired. Clicks on the icon go to onRemoveAchievement, and clicks on the whole row go to
 * onAchievementClick of the same listener. Both handlers skip the event when the holder has no
 * adapter position. Neither handler changes the list, so any removal and refresh is left to the
 * caller.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

/**
 * achievements is typed as a read-only List, and the adapter never edits it.
 */
class AchievementListAdapter(private val achievements: List<Achievement>, val assign: Boolean, val context: Context) : RecyclerView.Adapter<AchievementListAdapter.ViewHolder>() {

    interface ClickListener {

        fun onAchievementClick(v: View, position: Int, achievement: Achievement)

        fun onRemoveAchievement(position: Int, achievement: Achievement)
    }

    private var clickListener: AchievementListAdapter.ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // Inflate the view based on the viewtype provided.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_achievement_details, parent, false)
        val viewHolder: ViewHolder = ViewHolder(v)
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // NO_POSITION is -1 and is returned while the holder has no current adapter
                // position, so indexing the list with it would throw.
                val clicked = viewHolder.adapterPosition
                if (clicked != RecyclerView.NO_POSITION) this@AchievementListAdapter.clickListener?.onAchievementClick(v, clicked, achievements[clicked])
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Every row takes the same branch here; with assign false, imgRemove keeps the visibility
        // its layout gives it.
        if(assign)
        {
            holder.imgRemove.visibility = View.VISIBLE
            // Each bind installs a new listener, replacing the one set when the holder was last
            // bound.
            holder.imgRemove.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The current adapter position is read at click time, so it follows the row
                    // after a removal without a rebind.
                    val current = holder.adapterPosition
                    if (current != RecyclerView.NO_POSITION) this@AchievementListAdapter.clickListener?.onRemoveAchievement(current,achievements[current])
                }
            })
        }
        Picasso.get().load(achievements[position].image).into(holder.imgPhoto)
        holder.lblTitle.text = achievements[position].title
        holder.lblDescription.text = achievements[position].description
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(R.id.lblTitle)
        val lblDescription: TextView = itemView.findViewById(R.id.lblDescription)
        val imgPhoto: ImageView = itemView.findViewById(R.id.imgPhoto)
        val imgRemove: ImageView = itemView.findViewById(R.id.imgRemove)
    }

}
