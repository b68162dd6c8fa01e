package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.sbt.model.Booking

/**
 * One row per Notification; colour and icon come from module, then booking or payment state, in
 * that order.
 */
class NotificationsAdapter(
        private val itemsList: List<Notification>,
        private val context: Context
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null
    private var notifClickListener: NotifClickListener? = null

    val PREFS_FILENAME = "SHARED_PREFERENCES"
    var prefs: SharedPreferences? = null

    /**
     * lblTitle and lblDate are resolved from a different R package than the other views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle = itemView.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)
        val clModule = itemView.findViewById<ConstraintLayout>(R.id.viewNotify)
        val imgIcon = itemView.findViewById<ImageView>(R.id.imgNotify)
        val rlIcon = itemView.findViewById<RelativeLayout>(R.id.rlIcon)
        val lblSubtitle = itemView.findViewById<TextView>(R.id.lblSubTitle)
        val lblDate = itemView.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
        // prefs is assigned here because onBindViewHolder needs it; binding before any holder has
        // been created would throw on prefs!!.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * Only one ClickListener is kept; a second call replaces the first.
     */
    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    fun setNotifClickListener(notifClickListener: NotifClickListener) {
        this.notifClickListener = notifClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.lblTitle.text = itemsList[position].title
        holder.lblSubtitle.text = itemsList[position].text
        holder.lblDate.text = itemsList[position].created

        // recycled holders may still have the icon hidden from an earlier item
        holder.rlIcon.visibility = View.VISIBLE

        // Unknown or null module values fall to the grey branch, which also hides the icon.
        when(itemsList[position].module){
            "SchoolNewsTracker" -> {

                // The cast assumes the layout background is a GradientDrawable; any other
                // background type throws ClassCastException here.
                val drawable = holder.clModule.background as GradientDrawable
                // Every later setColor on this holder writes to the same mutated instance, so the
                // last colour set wins.
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.news))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.news))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.news_icon))

            }
            "SchoolNotesTracker" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.notes))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.notes))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))

            }
            "SchoolAttendanceTracker" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.attendance))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.attendance))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.attendance_icon))

            }
            "SchoolPerformanceTracker" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.perf))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.perf))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))

            }
            "SchoolRunTracker" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.greenRun))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.greenRun))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))

            }
            "SchoolBusTracker" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.Bluelight))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.Bluelight))

                // The contrast colour is applied after Bluelight and replaces it, so the
                // preference only changes bus rows; it is read at bind time, so a change shows
                // after the row is rebound.
                if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
                    drawable.setColor(context.resources.getColor(R.color.sbtContrast))
                    draw.setColor(context.resources.getColor(R.color.sbtContrast))
                }

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))

            }
            "FeedbackChannel" -> {

                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.feedback))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.feedback))

                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.notes_icon))

            }
            else -> {
                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(context.resources.getColor(R.color.greyNotif))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(context.resources.getColor(R.color.greyNotif))

                // The image is left as it was, since it is hidden anyway; it is replaced when a
                // known module binds.
                holder.rlIcon.visibility = View.GONE
            }
        }

        // Booking and payment colours are applied after the module colour, so they override it; a
        // row with a booking or payment always ends up green or red whatever its module.
        if(itemsList[position].booking!=null) {

            // The listener is reassigned on every bind because holders are recycled; a holder that
            // last showed a plain notification must stop calling onNotificationClick.
            holder.clModule.setOnClickListener(View.OnClickListener {

                // The position captured here is the one at bind time; if the list changes without
                // a rebind, the callback receives stale indices.
                if (clickListener != null) clickListener!!.onBookingClick(
                        holder.clModule, position, itemsList[position].booking, itemsList[position].payment)

            })

            // Only active == 1 counts as active; any other value, including null when booking is
            // set but active is absent, shows the red colour.
            if( itemsList[position].booking?.active==1){
                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(Color.parseColor("#54E06B"))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(Color.parseColor("#54E06B"))

            }else{
                val drawable = holder.clModule.background as GradientDrawable
                drawable.mutate() // only change this instance, not all instances of this drawable
                drawable.setColor(Color.parseColor("#DA5A51"))

                val draw = holder.rlIcon.background as GradientDrawable
                draw.mutate() // only change this instance, not all instances of this drawable
                draw.setColor(Color.parseColor("#DA5A51"))
            }

        }else if(itemsList[position].payment!=null){
            // Payment rows reuse onBookingClick with a null booking, so the ClickListener must
            // accept booking == null when payment is set.
            holder.clModule.setOnClickListener(View.OnClickListener {

                if (clickListener != null) clickListener!!.onBookingClick(
                        holder.clModule, position, itemsList[position].booking, itemsList[position].payment)

            })

            val drawable = holder.clModule.background as GradientDrawable
            drawable.mutate() // only change this instance, not all instances of this drawable
            drawable.setColor(Color.parseColor("#54E06B"))

            val draw = holder.rlIcon.background as GradientDrawable
            draw.mutate() // only change this instance, not all instances of this drawable
            draw.setColor(Color.parseColor("#54E06B"))
        }else{
            // A row with neither booking nor payment goes to notifClickListener; if none has been
            // set, the tap does nothing.
            holder.clModule.setOnClickListener(View.OnClickListener {

                if (notifClickListener != null) notifClickListener!!.onNotificationClick(
                        itemsList[position])

            })
        }
    }


    /**
     * Called for booking and payment rows; at least one of booking and payment is non-null when
     * this fires.
     */
    interface ClickListener {
        fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?)
    }

    interface NotifClickListener {
        fun onNotificationClick(notification: Notification)
    }
}
