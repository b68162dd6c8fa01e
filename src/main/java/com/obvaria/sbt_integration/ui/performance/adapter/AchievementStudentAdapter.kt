/*
 * Lists AchievementChild entries; each row shows the child's name and first surname, plus a line
 * that counts that child's achievements using the number_ach string resource. The host receives
 * row clicks through a single ClickListener set with setClickListener. The handler is attached
 * once per holder and passes the row view, the holder's position when clicked and the matching
 * child. It does nothing while no listener is set.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild

class AchievementStudentAdapter(private val achievements: List<AchievementChild>, val context: Context) : RecyclerView.Adapter<AchievementStudentAdapter.ViewHolder>() {

    interface ClickListener {

        fun onAchievementClick(v: View, position: Int, achievement: AchievementChild)
    }

    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }


    // Inflate the view based on the viewtype provided.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_child_achieve, parent, false)
        val viewHolder: ViewHolder = ViewHolder(v)
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AchievementStudentAdapter.clickListener?.onAchievementClick(v, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.lblTitle.text = achievements[position].name+" "+ achievements[position].surname1
        // The count is the size of the child's achievements list, formatted into the resource
        // pattern with the default locale; a child with 3 entries gives the pattern filled with 3.
        holder.lblMark.text = String.format(context.getString(R.string.number_ach),achievements[position].achievements.size)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(R.id.lblTitle)
        val lblMark: TextView = itemView.findViewById(R.id.lblMark)

    }

}
