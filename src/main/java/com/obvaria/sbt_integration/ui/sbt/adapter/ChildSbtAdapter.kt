/*
 * Lists children in a RecyclerView with their name and an icon chosen from their status string,
 * using the same row layout as the bus list. Clicks work the same way: one handler per created
 * holder reads the current adapter position and passes the view, position and ChildSbt to the
 * registered ClickListener. The icon depends on the status, on the build flag held in is_treviso,
 * and on the row position. Rows 0 to 4 take one of five colour drawables by index, and later rows
 * take one at random.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID

import java.util.Random

class ChildSbtAdapter(private val childs: List<ChildSbt>, val context:Context) : RecyclerView.Adapter<ChildSbtAdapter.ViewHolder>() {

    /**
     * Null until setClickListener runs; clicks before that do nothing.
     */
    private var clickListener: ChildSbtAdapter.ClickListener?=null

    /**
     * Read once from BuildConfig when the adapter is built. When it is true, "home" and "school"
     * rows show the white user icon instead of a coloured card.
     */
    private var is_treviso = BuildConfig.iconChild

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_child_sbt, parent, false)


        // Return a new holder instance
        val viewHolder = ViewHolder(v)


        v.setOnClickListener(object:View.OnClickListener
        {
            override fun onClick(view:View?) {
                clickListener?.onChildClick(v,viewHolder.adapterPosition,childs[viewHolder.adapterPosition])
            }
        }
        )
        return viewHolder
    }


    override fun getItemCount(): Int {
        return childs.size
    }

    fun setClickListener(clickListener: ChildSbtAdapter.ClickListener) {
        this.clickListener = clickListener
    }


    interface ClickListener {
        fun onChildClick(v:View, position: Int, child:ChildSbt)
    }

    /**
     * Returns an integer in start..endInclusive inclusive, for example 0 to 4 for (0..4).
     */
    fun ClosedRange<Int>.random() = (Random().nextInt((endInclusive + 1) - start) + start)


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text =  childs[position].name
        // Only the four listed status values set an image. Any other value leaves the holder's
        // current drawable in place, which after recycling is the image from an earlier row.
        when(childs[position].status){
            "home" -> {
                if (is_treviso) {
                    holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                }else{
                    if (position > 4){
                        // For index 5 or later this picks a random one of the first five home
                        // colours, drawn again on every bind.
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_HOME_RES_ID[ (0..4).random()]))
                    } else {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                    }
                }
            }
            "school" ->{
                if (is_treviso) {
                    holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                }else{
                    if (position > 4){
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[ (0..4).random()]))
                    } else {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                    }
                }
            }
            "in_transit" -> {
                // "in_transit" and "transit" both use the bus colours and ignore is_treviso.
                if (position > 4){
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[ (0..4).random()]))
                } else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
            "transit" -> {
                if (position > 4){
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[ (0..4).random()]))
                } else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
        }
    }


    // Provide a direct reference to each of the views with data items
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSbt)

        var imgSon:ImageView = itemView.findViewById(R.id.imgSon)
    }


}
