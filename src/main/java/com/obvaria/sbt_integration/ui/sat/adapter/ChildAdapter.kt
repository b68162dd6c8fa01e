/*
 * Lists Child entries in a RecyclerView, each item_child_list row showing a full name and
 * initials. onCreateViewHolder inflates a row and caches its two labels in ViewHolder, and
 * onBindViewHolder then fills them from the list at that position, reading the list again on every
 * bind.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child

class ChildAdapter(private val childs: List<Child>) :
    RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_child_list, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSat)
        var lblShortName: TextView =
            itemView.findViewById(com.obvaria.sbt_integration.kingswood.R.id.lblSon)
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = "${childs[position].name} ${childs[position].surname1}"
        // Initials are the first character of name followed by the first character of surname1, so
        // "Ana" and "Lopez" give "AL"; an empty name or surname1 throws on index 0.
        holder.lblShortName.text = "${childs[position].name[0]}${childs[position].surname1[0]}"
    }
}
