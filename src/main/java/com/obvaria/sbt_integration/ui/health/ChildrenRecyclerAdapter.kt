/*
 * Binds each row of the children list from activity.childHealth by position, putting the name and
 * each non-empty surname on separate lines. The row at activity.childSelected gets the MULTIPLY
 * tint mode. Each row's click goes to a SelectChildClickListener, which moves the selection and
 * re-binds the rows.
 */
package com.obvaria.sbt_integration.ui.health

import android.graphics.PorterDuff

import es.renvaria.recycleradapter.RecyclerAdapter

internal class ChildrenRecyclerAdapter(val activity: HealthActivity, items: Collection<*>, res: Int, holder: Class<HealthActivity.ViewHolderImpl>) : RecyclerAdapter<HealthActivity.ViewHolderImpl>( items, res, holder) {
    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblTitle.text = activity.childHealth[position].name

        // A surname is appended only when non-empty, so Ana with surname1 Ruiz and an empty
        // surname2 shows two lines.
        if(activity.childHealth[position].surname1.isNotEmpty()) viewHolder.lblTitle.text = viewHolder.lblTitle.text.toString()+"\n"+activity.childHealth[position].surname1
        if(activity.childHealth[position].surname2.isNotEmpty()) viewHolder.lblTitle.text = viewHolder.lblTitle.text.toString()+"\n"+activity.childHealth[position].surname2


        // Both branches set a mode because a recycled view keeps the previous row's tint mode.
        if(position ==  activity.childSelected){
            viewHolder.view.background.setTintMode(PorterDuff.Mode.MULTIPLY)
        }else{
            viewHolder.view.background.setTintMode(PorterDuff.Mode.SRC_OVER)
        }
        //Set OnClickListeners
        viewHolder.view.setOnClickListener(SelectChildClickListener(this,position))
    }

}
