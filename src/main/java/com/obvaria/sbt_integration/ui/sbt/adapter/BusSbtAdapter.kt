/*
 * Shows a list of buses in a RecyclerView, each row built from the child-card layout and labelled
 * with the bus name and its route name. One click handler per created row reads the row's position
 * at click time and passes the view, position and Bus to the listener last given to
 * setClickListener. Rows 0 to 4 show the card colour drawable at their own index, and later rows
 * show a random one of those five.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID

import java.util.Random

class BusSbtAdapter(private val buses: List<Bus>, val context:Context) : RecyclerView.Adapter<BusSbtAdapter.ViewHolder>() {

    /**
     * Null until setClickListener is called; while it is null, row clicks do nothing.
     */
    private var clickListener: BusSbtAdapter.ClickListener?=null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_sbt, parent, false)


        // Return a new holder instance
        val viewHolder = ViewHolder(v)


        v.setOnClickListener(object:View.OnClickListener
        {
            override fun onClick(view:View?) {
                // adapterPosition is read when the click happens, not when the holder is created,
                // so a recycled row reports the bus it shows now.
                clickListener?.onBusClick(v,viewHolder.adapterPosition,buses[viewHolder.adapterPosition])
            }
        }
        )
        return viewHolder
    }


    override fun getItemCount(): Int {
        return buses.size
    }

    fun setClickListener(clickListener: BusSbtAdapter.ClickListener) {
        this.clickListener = clickListener
    }


    interface ClickListener {
        fun onBusClick(v:View, position: Int, bus:Bus)
    }

    /**
     * Returns a uniform integer from start to endInclusive inclusive; for 0..4 this is nextInt(5)
     * + 0, giving 0 to 4.
     */
    fun ClosedRange<Int>.random() = (Random().nextInt((endInclusive + 1) - start) + start)



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text =  buses[position].name + " - " + buses[position].route.name
        if (position > 4){
            // The index is drawn again on every bind, so a row past index 4 can show a different
            // colour each time it is rebound.
            holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[ (0..4).random()]))
        } else {
            holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
        }
    }


    // Provide a direct reference to each of the views with data items
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSbt)

        var imgSon:ImageView = itemView.findViewById(R.id.imgSon)
    }


}
