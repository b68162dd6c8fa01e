/*
 * Lists SubjectTeacher entries in a RecyclerView, reusing the item_schedule row to show subject,
 * class name and hour. ViewHolder caches three labels, and onBindViewHolder fills them for each
 * position.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher

class ScheduleTeacherAdapter(private val schedules: List<SubjectTeacher>) :
    RecyclerView.Adapter<ScheduleTeacherAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_schedule, parent, false)
        return ViewHolder(view)
    }

    /**
     * This adapter never looks up or binds lblScheduleType in the shared layout, so that label
     * keeps whatever the layout itself defines.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblScheduleName: TextView = itemView.findViewById(R.id.lblScheduleName)
        var lblScheduleClass: TextView = itemView.findViewById(R.id.lblScheduleClassroom)
        var lblScheduleHour: TextView = itemView.findViewById(R.id.lblScheduleHour)
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblScheduleName.text = schedules[position].subject
        // The class name is the only argument to the with format string, and no surname is added.
        holder.lblScheduleClass.text = String.format(
            holder.lblScheduleClass.context.getString(R.string.with),
            schedules[position].className
        )
        // Hour trimming works as in ScheduleAdapter: "14:05:00" yields "14:05", and time needs at
        // least one colon.
        holder.lblScheduleHour.text =
            "${schedules[position].time.split(":")[0]}:${schedules[position].time.split(":")[1]}"
    }
}
