/*
 * Shows Image items as image-only rows inflated from item_achievements, with Picasso loading each
 * item's image. A click handler is attached once per holder and reports the row view, its position
 * at click time and the Image at that position to the listener set through setClickListener. If no
 * listener is set, the click does nothing.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.squareup.picasso.Picasso

class AchievementImageAdapter(private val achievements: ArrayList<Image>, val context: Context) : RecyclerView.Adapter<AchievementImageAdapter.ViewHolder>() {

    interface ClickListener {

        fun onAchievementClick(v: View, position: Int, achievement: Image)
    }

    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // Inflate the view based on the viewtype provided.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's params are resolved against it.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_achievements, parent, false)
        val viewHolder: ViewHolder = ViewHolder(v)
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AchievementImageAdapter.clickListener?.onAchievementClick(v, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Picasso loads asynchronously, and for a recycled holder it replaces any earlier request
        // aimed at the same ImageView.
        Picasso.get().load(achievements[position].image).into(holder.imgAch)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch)
    }
}
