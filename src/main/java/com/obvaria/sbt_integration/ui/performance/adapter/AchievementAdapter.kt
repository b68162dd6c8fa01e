/*
 * Shows a list of Achievement items as image-only rows: each row is inflated from
 * item_achievements and Picasso loads the item's image into it. A caller registers one
 * ClickListener through setClickListener. The click handler is attached when a holder is created;
 * it reads that holder's current position and reports the row view, the position and the matching
 * list element.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

class AchievementAdapter(private val achievements: ArrayList<Achievement>, val context: Context) : RecyclerView.Adapter<AchievementAdapter.ViewHolder>() {

    interface ClickListener {

        fun onAchievementClick(v: View, position: Int, achievement: Achievement)
    }

    /**
     * Stays null until setClickListener runs, and the ?. call in the row handler turns clicks into
     * no-ops until then.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // Inflate the view based on the viewtype provided.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_achievements, parent, false)
        val viewHolder: ViewHolder = ViewHolder(v)
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The position is read at click time because the same holder is rebound to other
                // rows as it is recycled.
                this@AchievementAdapter.clickListener?.onAchievementClick(v, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Picasso.get().load(achievements[position].image).into(holder.imgAch)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch)
    }
}
