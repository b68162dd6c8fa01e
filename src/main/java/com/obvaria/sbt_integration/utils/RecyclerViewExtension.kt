/*
 * Adds row-click handling to a RecyclerView by setting a click listener on each child while
 * attached and clearing it on detach, so recycled views keep no stale listener.
 */
package com.obvaria.sbt_integration.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener){
    this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            view?.setOnClickListener(null)
        }

        override fun onChildViewAttachedToWindow(view: View) {
            view?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Position is read at click time, so it follows moves; it may be NO_POSITION
                    // while an update is pending.
                    val holder = getChildViewHolder(view)
                    onClickListener.onItemClicked(holder.adapterPosition, view)
                }
            })
        }
    })
}
