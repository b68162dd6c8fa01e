/*
 * Renders a note's answer options as checkboxes and keeps their checked state in the adapter.
 * Multi types read each row from checkedStates, while single types check only the row at
 * positionSelect. A non-empty options list overrides both and disables the boxes. For user and
 * corporate passenger permissions, each row's final state is copied into the shared noteToSend
 * answers whenever that row is bound.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged

class OptionsNoteAdapter(
    private val options: List<Boolean>,
    private val type:String,
    private val optionsText: List<String>
):
    RecyclerView.Adapter<OptionsNoteAdapter.ViewHolder>() {
    /**
     * A value of -1 means no row has been chosen yet, so no single-choice row starts checked.
     */
    private var positionSelect = -1
    /**
     * Holds one flag per option text, and all flags start false.
     */
    private val checkedStates = BooleanArray(optionsText.size)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_option_note, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return optionsText.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.chkOptionNote.text =optionsText[position]
        when(type){
            "multi","multi_text"-> {
                holder.chkOptionNote.isChecked = checkedStates[position]
            }
            "single","single_text" -> {
                // Single-choice types check only the last row clicked and uncheck every other row.
                holder.chkOptionNote.isChecked = positionSelect == position
            }
        }
        // A click records the chosen row and its new state, then rebinds every row. This lets
        // single types uncheck the other rows and lets noteToSend pick up the change.
        holder.chkOptionNote.setOnClickListener {
            positionSelect = position
            checkedStates[position] = holder.chkOptionNote.isChecked
            notifyDataSetChanged()
        }
        // This runs after the type branches, so preset values replace any click state. It is
        // indexed by position, so it needs an entry for each shown row.
        if(options.isNotEmpty()){
            holder.chkOptionNote.isChecked = options[position]
            holder.chkOptionNote.isEnabled = false
        }
        when(userLogged?.permission) {
            UserTypes.USER.type, UserTypes.CORPORATE_PASSENGER.type -> {
                // Indexed by row position and accessed with !!, so noteToSend and its options must
                // exist before binding for these users.
                noteToSend!!.answers.options[position] = holder.chkOptionNote.isChecked
            }
            UserTypes.TEACHER.type, UserTypes.CORPORATE.type -> {
                holder.chkOptionNote.isEnabled = false
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var chkOptionNote: CheckBox =  itemView.findViewById(R.id.chkOptionNote)

    }
}
