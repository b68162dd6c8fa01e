/*
 * A RecyclerView adapter for StudentExam or StudentHomework lists, with the list fixed by isExam
 * at construction. isExam also picks the layout and the ClickListener callback, just as in the
 * student-side adapter. Rows show only a title and a reformatted date. A caller registers a
 * listener with setClickListener, and taps are ignored until one is set.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework

import java.text.SimpleDateFormat

class ExamHomeTeacherAdapter(
    private val exams: List<StudentExam>,
    val homeworks: List<StudentHomework>,
    val isExam: Boolean,
    val context: Context
) : RecyclerView.Adapter<ExamHomeTeacherAdapter.ViewHolder>() {

    /**
     * The implementer gets the tapped row view, its adapter position and the item from the active
     * list.
     */
    interface ClickListener {
        fun OnExamClick(v: View, position: Int, exam: StudentExam)
        fun onHomeworkClick(v: View, position: Int, homework: StudentHomework)
    }

    private var clickListener: ClickListener? = null
    /**
     * Same conversion as for rows: parse the stored timestamp, then format it as day and short
     * month name.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val simpleNormal = SimpleDateFormat("dd MMM")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = if (isExam) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_homework, parent, false)
        }

        val viewHolder = ViewHolder(itemView)

        // Position is read from the holder at tap time rather than captured here, because holders
        // are reused for different positions.
        if (!isExam) {
            itemView.setOnClickListener {
                if (clickListener != null) clickListener!!.onHomeworkClick(
                    itemView,
                    viewHolder.adapterPosition,
                    homeworks[viewHolder.adapterPosition]
                )
            }
        } else {
            itemView.setOnClickListener {
                if (clickListener != null) clickListener!!.OnExamClick(
                    itemView,
                    viewHolder.adapterPosition,
                    exams[viewHolder.adapterPosition]
                )
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return if (isExam) exams.size else homeworks.size
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (isExam) {
            holder.lblTitle.text = exams[position].title
            // A created value that does not match the parse pattern makes parse throw
            // ParseException.
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams[position].created))
        } else {
            holder.lblTitle.text = homeworks[position].title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks[position].created))
        }
    }

    /**
     * Only the title and date views are looked up, so either layout needs just these two ids.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(R.id.lblTitle)
        val lblDate: TextView = itemView.findViewById(R.id.lblDate)

    }
}
