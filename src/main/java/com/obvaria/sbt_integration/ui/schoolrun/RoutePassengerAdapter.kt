package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import es.renvaria.recycleradapter.RecyclerAdapter
import java.util.Date

/**
 * The driver's passenger strip. A tap marks the passenger as picked up ("up") or, when already on
 * board, as dropped off ("down"), and queues the change; the poll runnable sends the queue.
 */
class RoutePassengerAdapter(
    private val context: RouteInProgressActivity,
    private val passengers: ArrayList<Passenger>,
    mLayoutId: Int,
    vhClass: Class<out RecyclerView.ViewHolder>
) : RecyclerAdapter<RouteInProgressActivity.ViewHolderImpl>(passengers, mLayoutId, vhClass) {

    override fun onBindViewHolder(holder: RouteInProgressActivity.ViewHolderImpl, position: Int) {
        val passenger = passengers[position]
        holder.lblName.text = passenger.name
        holder.imgSon.setImageDrawable(context.getDrawable(iconFor(passenger.status)))
        holder.view.setOnClickListener {
            passenger.status = if (passenger.status == "up") "down" else "up"
            passenger.created = Date()
            // One unsent entry per passenger, a copy taken at the tap: a later tap replaces it, and
            // leaves an entry already on its way to the server (and removed by its answer) alone.
            context.passengersToChange.removeAll { it.idPassenger == passenger.idPassenger && !it.isUploading }
            context.passengersToChange.add(passenger.copy(isUploading = false))
            if (!context.handlerIsRunning) {
                context.handlerIsRunning = true
                context.handler.post(context.runnable)
            }
            notifyItemChanged(position)
        }
    }

    private fun iconFor(status: String): Int = when (status) {
        "up" -> R.drawable.ic_srt_up
        "down" -> R.drawable.ic_srt_down
        else -> R.drawable.ic_child_green
    }
}
