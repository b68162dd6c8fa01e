/*
 * Shows an editable list of note option strings in a RecyclerView, with a remove button on each
 * row. The adapter edits the caller's ArrayList in place, so a removal shrinks that same list. It
 * then notifies the optional listener and redraws every row.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R

class AddOptionsNoteAdapter(private val optionNote: ArrayList<String>):
    RecyclerView.Adapter<AddOptionsNoteAdapter.ViewHolder>() {
    private var removeClickListener:RemoveOptionClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_add_note_option, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
       return optionNote.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblOptionNoteItem.text =  optionNote[position]
        // The position is captured at bind time. notifyDataSetChanged then rebinds every row, so
        // each button gets its new index. For example, removing index 0 of three items moves the
        // other two to indexes 0 and 1.
        holder.btnRemoveOptionNoteItem.setOnClickListener {
            optionNote.removeAt(position)
            removeClickListener?.onRemoveClickListener()
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var lblOptionNoteItem: TextView = itemView.findViewById(R.id.lblOptionNoteItem)
        var btnRemoveOptionNoteItem: ImageView = itemView.findViewById(R.id.btnRemoveOptionNoteItem)

    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setRemoveOptionClickListenerClickListener(clickListener: RemoveOptionClickListener){
        removeClickListener = clickListener
    }
    interface RemoveOptionClickListener{
        fun onRemoveClickListener()
    }

}
