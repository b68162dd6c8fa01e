/*
 * An adapter that shows one row per PerformanceChild, with the full name and a two-letter initials
 * badge. It has no click handling and no state beyond the list it is given.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild

class PerformanceChildAdapter (private val childs: List<PerformanceChild>): RecyclerView.Adapter<PerformanceChildAdapter.ViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_child_list, parent, false))
    }

    override fun getItemCount(): Int {
        return  childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Joins name and surname1 with one space; for example, "Ana" and "Ruiz" give "Ana Ruiz".
        holder.lblName.text = childs[position].name + " " + childs[position].surname1
        // Takes the first character of each, so "Ana" and "Ruiz" give "AR". An empty name or
        // surname1 throws StringIndexOutOfBoundsException.
        holder.lblShortName.text = "${childs[position].name[0]}${childs[position].surname1[0]}"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSat)
        var lblShortName: TextView = itemView.findViewById(R.id.lblSon)

    }
}
