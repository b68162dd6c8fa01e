/*
 * Lists the students of a bus in a RecyclerView, one item_student_bus row each, showing the first
 * name and first surname, with no click handling.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus

import java.util.Random

class StudentSbtAdapter(private val childs: List<ChildBus>, val context:Context) : RecyclerView.Adapter<StudentSbtAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_student_bus,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The two parts are joined with one space, so a name "A" and a surname1 "B" give "A B".
        holder.lblName.text = childs[position].name + " " + childs[position].surname1
    }

    /**
     * The same inclusive random helper as in the other adapters: nextInt(endInclusive + 1 - start)
     * + start.
     */
    fun ClosedRange<Int>.random() = (Random().nextInt((endInclusive + 1) - start) + start)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblTextSpinner)
    }
}
