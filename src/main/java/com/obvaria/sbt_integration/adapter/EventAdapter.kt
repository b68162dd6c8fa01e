/*
 * Binds a list of EventModel items to RecyclerView rows showing title, subtitle, a date or date
 * range, and hour. A tap on a row passes the view, its adapter position and its item to an
 * optional ClickListener. swapData replaces the whole list and redraws every row.
 */
package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel

import java.util.ArrayList

class EventAdapter(
        var arrayList: ArrayList<EventModel>,
        val context: Context
) : RecyclerView.Adapter<EventAdapter.ElementHolder>() {

    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.event_list_row, parent, false)
        val viewHolder = ElementHolder(v)

        // The listener and the position are both read when the tap happens, not when the holder is
        // created. A listener set after rows are bound therefore still receives taps.
        v.setOnClickListener {   if (clickListener != null) clickListener!!.onEventClick(v, viewHolder.adapterPosition, arrayList[viewHolder.adapterPosition])    }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return this.arrayList.size
    }

    override fun onBindViewHolder(holder: ElementHolder, position: Int) {
        holder.title.text = this.arrayList[position].title
        holder.location.text = this.arrayList[position].subtitle
        // This is a plain string comparison. A start "A" with end "A" shows just "A", while a
        // start "A" with end "B" shows "A - B".
        if (this.arrayList[position].dateStart == this.arrayList[position].dateEnd){
            holder.date.text = this.arrayList[position].dateStart
        }
        else {
            holder.date.text = this.arrayList[position].dateStart + " - " + arrayList[position].dateEnd
        }
        holder.hour.text = this.arrayList[position].hour
    }

    //Update data in adapter (List)
    fun swapData(arrayList: ArrayList<EventModel>) {
        // The adapter keeps the given list reference. notifyDataSetChanged rebinds all rows rather
        // than animating single changes.
        this.arrayList = arrayList
        notifyDataSetChanged()
    }

    class ElementHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.row_title)
        val location: TextView = itemView.findViewById(R.id.row_location)
        val date: TextView = itemView.findViewById(R.id.row_date)
        val hour: TextView = itemView.findViewById(R.id.row_hour)

    }

    interface ClickListener {
        fun onEventClick(v: View, position: Int, event:EventModel)
    }
}
