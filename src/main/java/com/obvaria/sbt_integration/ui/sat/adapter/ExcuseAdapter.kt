/*
 * Lists Excuse entries in a RecyclerView using the item_schedule_to_excuse row, showing subject,
 * name, date and a status label. ViewHolder looks up the four labels once for each inflated row.
 * onBindViewHolder overwrites them for each position and styles the status label from the excuse
 * type.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Excuse

class ExcuseAdapter(private val excuses: List<Excuse>) :
    RecyclerView.Adapter<ExcuseAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_schedule_to_excuse, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblScheduleExcuseName)
        var lblTeacher: TextView = itemView.findViewById(R.id.lblScheduleExcuseTeacher)
        var lblDate: TextView = itemView.findViewById(R.id.lblScheduleExcuseDate)
        var lblStatus: TextView = itemView.findViewById(R.id.lblScheduleExcuseDetail)
    }

    override fun getItemCount(): Int {
        return excuses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = excuses[position].subject
        // The excuse's name field fills the teacher label.
        holder.lblTeacher.text = excuses[position].name
        holder.lblDate.text = excuses[position].date
        // Only the exact strings "accepted", "rejected" and "sent" change the status label. Any
        // other type leaves its visibility, colour and text as the previous binding of this reused
        // row set them.
        if (excuses[position].type == "accepted") {
            holder.lblStatus.visibility = View.VISIBLE
            holder.lblStatus.setTextColor(holder.lblStatus.resources.getColor(R.color.green))
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.accepted)
        } else if (excuses[position].type == "rejected") {
            holder.lblStatus.visibility = View.VISIBLE
            holder.lblStatus.setTextColor(holder.lblStatus.resources.getColor(R.color.Red))
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.rejected)
        } else if (excuses[position].type == "sent") {
            // Views are reused, so accepted and rejected set the label visible again after a
            // "sent" row hid it.
            holder.lblStatus.visibility = View.GONE
            // The sent text is written even though the label is hidden, so its text still matches
            // the sent type.
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.sent)
        }
    }
}
