/*
 * Binds each entry of the activity's allHistory list to a chat row, picking one of seven
 * containers in the shared view holder from the entry's type and sender. Type 1 fills the text
 * bubbles, type 2 the document rows, type 3 the image rows, and types 4 and 5 the event row. An
 * empty from marks the user's own entry, and any other value marks another person's. Each branch
 * hides the other six containers and shows one, because RecyclerView reuses holders that still
 * carry the visibility set for an earlier row. Timestamps are parsed with the activity's formatBD
 * and shown through formatPrettyMinutes.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import es.renvaria.recycleradapter.RecyclerAdapter

class ConfigListAdapter(val activity: ChatSchoolRunActivity, items: Collection<*>, layoutId: Int, viewHolderClass: Class<out RecyclerView.ViewHolder>) : RecyclerAdapter<ChatSchoolRunActivity.ViewHolderImpl>(items, layoutId, viewHolderClass) {
    /**
     * Keeps the position the row was bound with, so a click refers to that entry of allHistory.
     */
    private inner class ItemClickListener(private val index: Int) : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }
    private inner class OtherTextClickListener(private val index: Int) : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }
    /**
     * Indexes activity.allHistory by adapter position, so allHistory must list entries in the same
     * order as the adapter's items and be at least as long, or the lookup throws
     * IndexOutOfBoundsException.
     */
    override fun onBindViewHolder(holder: ChatSchoolRunActivity.ViewHolderImpl, position: Int) {
        if (activity.allHistory[position].type == 1) {
            // Resources.getSystem() gives the display metrics of the whole screen, not of this
            // activity's window.
            val wm = Resources.getSystem()
            val width  = wm.displayMetrics.widthPixels
            // Text bubbles take at most 80% of the screen width
            if (activity.allHistory[position].from == "" && activity.allHistory[position].idFile == -1) {
                holder!!.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.VISIBLE
                // With a 1080 px wide screen the container is capped at 1080 - 216 = 864 px and
                // the label at 824 px, so the label is always 40 px narrower than its container.
                holder.clMyText.maxWidth = (width.toDouble() - width.toDouble()*0.2).toInt()
                holder.lblMyText.maxWidth = (width.toDouble() - width.toDouble()*0.2).toInt() - 40
                holder.lblMyText.text = activity.allHistory[position].text
                // created must be non-null or !! throws, and it must match formatBD or parse
                // throws ParseException, which stops the bind for this row.
                holder.lblMyCreated.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
            } else if (activity.allHistory[position].from != "" && activity.allHistory[position].idFile == -1) {
                holder!!.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherText.visibility = View.VISIBLE
                holder.clOtherText.maxWidth = (width.toDouble() - width.toDouble()*0.2).toInt()
                holder.lblOtherText.maxWidth = (width.toDouble() - width.toDouble()*0.2).toInt() - 40
                holder.lblOtherText.text = activity.allHistory[position].text
                holder.lblOtherCreated.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
                // The sender's name and the bubble click listener are set only when the room's
                // isGroup equals 1.
                if (activity.room.isGroup == 1) {
                    holder.lblNamePersonText.text = activity.allHistory[position].from
                    holder.clOtherText.setOnClickListener(OtherTextClickListener(position))
                } else {
                    holder.lblNamePersonText.visibility = View.GONE
                }
            }
        } else if (activity.allHistory[position].type == 2) {
            // Document rows are chosen only by sender; idFile is not checked, and the file name
            // comes from nameFile.
            if (activity.allHistory[position].from == "") {
                holder!!.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clMyDocument.visibility = View.VISIBLE
                holder.lblMyDocument.text = activity.allHistory[position].nameFile
                holder.lblMyCreatedDocument.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
            } else {
                holder!!.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherDocument.visibility = View.VISIBLE
                if (activity.room.isGroup == 1) {
                    holder.lblNamePersonDocument.text = activity.allHistory[position].from
                } else {
                    holder.lblNamePersonDocument.visibility = View.GONE
                }
                holder.lblOtherDocument.text = activity.allHistory[position].nameFile
                holder.lblOtherCreatedDocument.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
            }
        } else if (activity.allHistory[position].type == 3) {
            if (activity.allHistory[position].from == "") {
                holder!!.clEvents.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyImage.visibility = View.VISIBLE
                // For images the entry's text field is the source that Glide loads, and
                // Glide.with(activity) ties the request to the activity's lifecycle.
                Glide.with(activity).load(activity.allHistory[position].text).into(holder.imgMyImage)
                holder.lblMyCreatedImage.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
            } else {
                holder!!.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherImage.visibility = View.VISIBLE
                if (activity.room.isGroup == 1) {
                    holder.lblNamePersonImage.text = activity.allHistory[position].from
                } else {
                    holder.lblNamePersonImage.visibility = View.GONE
                }
                Glide.with(activity).load(activity.allHistory[position].text).into(holder.imgOtherImage)
                holder.lblOtherCreatedImage.text = activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory[position].created!!))
            }
        } else if (activity.allHistory[position].type == 4 || activity.allHistory[position].type == 5) {
            holder!!.clOtherImage.visibility = View.GONE
            holder.clMyDocument.visibility = View.GONE
            holder.clOtherDocument.visibility = View.GONE
            holder.clMyText.visibility = View.GONE
            holder.clOtherText.visibility = View.GONE
            holder.clMyImage.visibility = View.GONE
            holder.clEvents.visibility = View.VISIBLE
            holder.lblTextEvent.text = activity.allHistory[position].text
        }
        // This runs for every position, including unmatched types, and each bind replaces the root
        // view's click listener with a new one for this position.
        holder!!.view.setOnClickListener(ItemClickListener(position))
    }

}
