/*
 * Shows Module entries as coloured tiles with a name, an icon picked by the module's icon key, and
 * a background parsed from its colour string. Holder creation opens the "SHARED_PREFERENCES" file,
 * and binding reads a high-contrast flag from it. Tiles whose colour is "#FFFFFF" get a black
 * title and a visible right arrow. Taps forward the position and module to an optional
 * ClickListener.
 */
package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Module

class ModuleAdapter(
        private val itemsList: List<Module>,
        private val context: Context) : RecyclerView.Adapter<ModuleAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_module, parent, false)
        // Prefs is set on every holder creation. Binding relies on it through prefs!!, which holds
        // because RecyclerView always creates a holder before it binds one. Mode 0 is
        // MODE_PRIVATE.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, 0)
        val viewHolder = ViewHolder(v)
        v.setOnClickListener { if (clickListener != null) clickListener!!.onModuleClick(v, viewHolder.adapterPosition, itemsList[viewHolder.adapterPosition]) }

        return viewHolder

    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.lblTitle.text = itemsList[position].name
        // Visibility is reset on every bind because recycled holders keep the state left by the
        // previous row.
        holder.imgIcon.visibility = View.VISIBLE

        when(itemsList[position].icon){
            "sbt"->holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.logo_sbt))
            "sta"->{
                holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.logo_other_modules))
                holder.imgIcon.setPadding(2, 2, 2, 2)
            }
            "logoCompany" -> holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.elitech_lab_logo))
        }

        // When idSchool is 11, the icon is hidden on every row, overriding the reset above.
        if (BuildConfig.idSchool != null && BuildConfig.idSchool == 11)
            holder.imgIcon.visibility = View.GONE

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as an
        // empty string or one without a leading '#'. Accepted forms include "#RRGGBB" and
        // "#AARRGGBB".
        holder.clModule.setBackgroundColor(Color.parseColor(itemsList[position].color))
        // The contrast colour replaces the module colour only on "sbt" tiles and only when the
        // preference is true. A missing preference counts as false.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false) && itemsList[position].icon == "sbt"){
            holder.clModule.setBackgroundColor(context.getColor(R.color.sbtContrast))
        }

        // This is an exact string match. "#FFFFFF" takes the white-tile branch, but "#ffffff"
        // takes the else branch even though it parses to the same colour.
        if(itemsList[position].color == "#FFFFFF") {
            holder.lblTitle.setTextColor(context.resources.getColor(R.color.black))
            holder.imgRight.visibility = View.VISIBLE
        } else {
            // Other colours restore the values captured when the holder was built. This undoes the
            // black title and arrow a recycled holder may carry from a white tile.
            holder.lblTitle.setTextColor(holder.defaultTitleColors)
            holder.imgRight.visibility = holder.defaultRightVisibility
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)
        val clModule: ConstraintLayout = itemView.findViewById(R.id.clModule)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
        val imgRight: ImageView = itemView.findViewById(R.id.imgRight)
        /**
         * These are captured once, right after inflation and before any bind, so they hold the
         * layout's own defaults.
         */
        val defaultTitleColors = lblTitle.textColors
        val defaultRightVisibility = imgRight.visibility

    }

    interface ClickListener {
        fun onModuleClick(v: View, position: Int, module: Module)
    }
}
