/*
 * Shows a checkable list of subjects, one CheckBox per SubjectExcuse, and reports every check
 * change to a single SubjectClickListener set through setChangeChildStateClickListener. Binding
 * copies the model's subject name and check flag into the row, and it bolds the row whose
 * idSubjectTimetable is -1. The adapter never writes the check flag back, so the listener receives
 * the model as it was before the tap.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse

class SubjectExcuseAdapter(private val subjects: List<SubjectExcuse>) : RecyclerView.Adapter<SubjectExcuseAdapter.ViewHolder>() {
    private var buttonClickListener: SubjectClickListener? = null
    private var all:Boolean = false

    interface SubjectClickListener {
        /**
         * all is true only when the tapped row is the -1 entry and its model was unchecked before
         * the tap, which means that entry is being turned on; every other change arrives with
         * false.
         */
        fun onChangeSubjectListener(position:Int,subject:SubjectExcuse,all:Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_option_note, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return subjects.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.chkOptionNote.text = subjects[position].subject
        // Removing the recycled row's old listener first keeps the isChecked assignment below from
        // firing a change event for a different position.
        holder.chkOptionNote.setOnCheckedChangeListener(null)
        holder.chkOptionNote.isChecked = subjects[position].check

        // an id of -1 marks the entry that stands for all subjects
        if (subjects[position].idSubjectTimetable==-1){
            holder.chkOptionNote.setTypeface(holder.chkOptionNote.typeface, Typeface.BOLD)
        } else {
            holder.chkOptionNote.typeface = Typeface.create(holder.chkOptionNote.typeface, Typeface.NORMAL)
        }

        holder.chkOptionNote.setOnCheckedChangeListener { _, b ->

            if (subjects[position].idSubjectTimetable==-1 && !subjects[position].check){

                buttonClickListener?.onChangeSubjectListener(position,subjects[position],true)
            }else{
                buttonClickListener?.onChangeSubjectListener(position,subjects[position],false)
            }
        }
    }
    fun setChangeChildStateClickListener(clickListener: SubjectClickListener) {
        this.buttonClickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chkOptionNote: CheckBox = itemView.findViewById(R.id.chkOptionNote)
    }
}
