/*
 * Lists Subject entries in a RecyclerView using the item_schedule row: subject, a teacher name
 * built from the "with" format, the hour and a coloured attendance status. ViewHolder finds the
 * labels once for each inflated row and records the status label's original colours.
 * onBindViewHolder fills every label and picks the status colour and string from the status value.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Subject

import java.util.Locale

class ScheduleAdapter(private val schedules: List<Subject>) :
    RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_schedule, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblScheduleName: TextView = itemView.findViewById(R.id.lblScheduleName)
        var lblScheduleClass: TextView = itemView.findViewById(R.id.lblScheduleClassroom)
        var lblScheduleHour: TextView = itemView.findViewById(R.id.lblScheduleHour)
        var lblScheduleType: TextView = itemView.findViewById(R.id.lblScheduleType)
        /**
         * This is captured when the holder is built, before onBindViewHolder ever calls
         * setTextColor. A reused holder can therefore still restore the layout's own colours.
         */
        val defaultTypeColors = lblScheduleType.textColors
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblScheduleName.text = schedules[position].subject
        // The with string is a format pattern filled only with the first name, and surname1 is
        // added after a space outside the format. A pattern such as "with %s" with "Ana" and
        // "Lopez" gives "with Ana Lopez".
        holder.lblScheduleClass.text = String.format(
            holder.lblScheduleClass.context.getString(R.string.with),
            schedules[position].name
        ) + " ${schedules[position].surname1}"
        // Keeps the first two colon-separated parts of time, so "09:30:00" becomes "09:30"; a time
        // with no colon throws on index 1.
        holder.lblScheduleHour.text =
            "${schedules[position].time.split(":")[0]}:${schedules[position].time.split(":")[1]}"

        // Each status string is lowercased in the default locale and then has its first letter
        // upper-cased, so "PRESENT" becomes "Present". A status outside these four values leaves
        // the label as it was last bound.
        if (schedules[position].status == "present") {
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.green))
            holder.lblScheduleType.text =
                holder.lblScheduleType.resources.getString(R.string.present)
                    .lowercase(Locale.getDefault())
                    .capitalize()
        } else if (schedules[position].status == "absent") {
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.Red))
            holder.lblScheduleType.text =
                holder.lblScheduleType.resources.getString(R.string.absent)
                    .lowercase(Locale.getDefault())
                    .capitalize()
        } else if (schedules[position].status == "late") {
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.orange))
            holder.lblScheduleType.text =
                holder.lblScheduleType.resources.getString(R.string.late)
                    .lowercase(Locale.getDefault()).capitalize()
        } else if (schedules[position].status == "other") {
            // "other" uses the label's colour as inflated from the layout.
            holder.lblScheduleType.setTextColor(holder.defaultTypeColors)
            holder.lblScheduleType.text =
                holder.lblScheduleType.resources.getString(R.string.other)
                    .lowercase(Locale.getDefault())
                    .capitalize()
        }
    }
}
