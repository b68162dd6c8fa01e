/*
 * A RecyclerView adapter that lists either exams or homework entries, chosen once by isExam at
 * construction. The same flag decides the row layout, which list getItemCount and onBindViewHolder
 * read, and which ClickListener callback a tap triggers. The other list is never read. A caller
 * registers a listener with setClickListener, and a row tap passes the row view, its position and
 * its item. Stored timestamps are turned into a short day-and-month label.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework

import java.text.SimpleDateFormat

class ExamHomeAdapter(private val exams: List<Exam>, val homeworks: List<Homework>, val isExam: Boolean, val context: Context) : RecyclerView.Adapter<ExamHomeAdapter.ViewHolder>() {

    interface ClickListener {
        fun OnExamClick(v: View, position: Int, exam: Exam)
        fun onHomeworkClick(v: View, position: Int, homework: Homework)
    }

    /**
     * Stays null until setClickListener is called, and taps are ignored until then. It is read at
     * tap time, so a listener set after rows exist still gets clicks.
     */
    private var clickListener: ClickListener? = null
    /**
     * Parses the stored created text; simpleNormal then renders it as day plus abbreviated month
     * in the default locale.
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

        // Each listener is attached once per holder and reads adapterPosition when tapped, so a
        // recycled row reports the item it currently shows.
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
            // If created does not match the simpleDB pattern at its start, parse throws
            // ParseException and binding fails.
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams[position].created))
            holder.lblMark.text = exams[position].mark
        } else {
            holder.lblTitle.text = homeworks[position].title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks[position].created))
            holder.lblMark.text = homeworks[position].mark
            // The sign icon shows only when sign is non-empty; GONE also gives up its layout
            // space.
            holder.imgSign.visibility = if (homeworks[position].sign != "") View.VISIBLE else View.GONE
        }
    }

    /**
     * Looks up each view once per inflated row. Every id is looked up whatever isExam is, so
     * item_exam and item_homework must both contain all five.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(R.id.lblTitle)
        val lblDate: TextView = itemView.findViewById(R.id.lblDate)
        val lblViewed: TextView = itemView.findViewById(R.id.lblViewed)
        val imgSign: ImageView = itemView.findViewById(R.id.imgSign)
        val lblMark: TextView = itemView.findViewById(R.id.lblMark)
    }
}
