/*
 * Draws the ordered stops of a route as a vertical line of items, hiding the connector above the
 * first stop and the one below the last. A tick marks the stop matching child.idstopup when type
 * is "Inbound", or child.idstopdown when it is "Outbound". The stop text switches to the contrast
 * colour when the shared accessibility preference is on.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.Stop

class StopsAdapter(private val stops:List<Stop>, val child: ChildBus, val type:String, val context:Context): RecyclerView.Adapter<StopsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val lblStop = itemView.findViewById<TextView>(R.id.stopNameRouteItemTv)
        val viewUp = itemView.findViewById<View>(R.id.upLineRouteItemView)
        val viewDown = itemView.findViewById<View>(R.id.downLineRouteItemView)
        val imgStop = itemView.findViewById<ImageView>(R.id.stopSelectorOnRouteItemIv)
        /**
         * Captured from the inflated layout before any tick is set, so binding can restore the
         * original stop image on a recycled holder.
         */
        val defaultStopImage = imgStop.drawable
    }

    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_stop,parent,false)
        // Fetched here because RecyclerView creates a holder before it binds one, so prefs is
        // already set when onBindViewHolder reads it with !!.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return stops.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblStop.text = stops[position].name
        if (position == 0){
            holder.viewUp.visibility = View.GONE
        } else {
            holder.viewUp.visibility = View.VISIBLE
        }
        // With a single stop, position 0 is also the last, so both connector lines are hidden.
        if (stops.size-1 == position){
            holder.viewDown.visibility = View.GONE
        } else {
            holder.viewDown.visibility = View.VISIBLE
        }

        // The tick is set on the child's stop; other stops get the holder's original image back.
        if (type == "Inbound" && stops[position].idStop == child.idstopup){
            holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
        } else if (type == "Outbound" && stops[position].idStop == child.idstopdown){
            holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
        } else {
            // This branch is also taken for every row when type is neither "Inbound" nor
            // "Outbound".
            holder.imgStop.setImageDrawable(holder.defaultStopImage)
        }

        // The flag is read from the same preferences file on every bind, so a change shows up on
        // rows as they are rebound.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            holder.lblStop.setTextColor(context.getColor(R.color.sbtContrast))
        }

    }
}
