/*
 * Binds NoteModel items to rows that show a title, a "with" line and a short date, and reports row
 * taps through an optional ClickListener. The "with" line shows the teacher, or the class name
 * when the logged-in user's permission equals the teacher type. Each row's listener is attached
 * once when its view holder is created.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import java.text.SimpleDateFormat

class NotesAdapter(private val notes: List<NoteModel>) : RecyclerView.Adapter<NotesAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        val viewHolder = ViewHolder(v)
        // adapterPosition is read when the tap happens, not when the holder is built, so a tap
        // reports the row's current index and item.
        v.setOnClickListener { clickListener?.onNoteClick(v,viewHolder.adapterPosition, notes[viewHolder.adapterPosition]) }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblNoteTittle.text = notes[position].title
        // The R.string.with pattern is filled with one argument. If the layout has no teacher
        // label, the safe call skips this line.
        holder.lblNoteTeacher?.text =
            String.format(holder.lblNoteDate.context.getString(R.string.with), notes[position].teacher)
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            holder.lblNoteTeacher?.text =
                String.format(holder.lblNoteDate.context.getString(R.string.with), notes[position].className)
        }
        // Stored dates must use the yyyy-MM-dd HH:mm:ss layout, and any other non-empty layout
        // makes parse throw. They are shown as day and short month, so day 05 of March shows as
        // "05 Mar" in an English locale.
        val dateFormat = SimpleDateFormat("dd MMM")
        val dateFormatCompare = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // An empty date clears the recycled view's previous text.
        if (notes[position].date != "") {
            holder.lblNoteDate.text =
                dateFormat.format(dateFormatCompare.parse(notes[position].date))
        } else {
            holder.lblNoteDate.text = ""
        }
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var lblNoteTittle: TextView
        var lblNoteDate: TextView
        /**
         * It is nullable because findViewById returns null when the inflated layout lacks this id.
         */
        var lblNoteTeacher: TextView? = null

        init {
            lblNoteTittle = itemView.findViewById(R.id.lblNoteTittle)
            lblNoteDate = itemView.findViewById(R.id.lblNoteDate)
            lblNoteTeacher = itemView.findViewById(R.id.lblNoteTeacher)
        }
    }

    interface ClickListener {
        fun onNoteClick(v: View, position: Int,notes: NoteModel)
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }
}
