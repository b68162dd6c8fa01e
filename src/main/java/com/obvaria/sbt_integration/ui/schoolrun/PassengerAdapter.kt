/*
 * Adapter that lists the activity's current passengers with a child icon. Tapping a row passes
 * that passenger to showDialogChild.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import es.renvaria.recycleradapter.RecyclerAdapter

class PassengerAdapter(private val activity: MainSchoolRunActivity, collection: Collection<*>, layout: Int, viewHolderClass: Class<out RecyclerView.ViewHolder>) :
    RecyclerAdapter<MainSchoolRunActivity.ViewHolderImpl>(collection, layout, viewHolderClass) {
    override fun onBindViewHolder(holder: MainSchoolRunActivity.ViewHolderImpl, position: Int) {
        // Throws if infoRun is null. position indexes infoRun.passengers rather than the
        // collection passed in.
        holder.lblName.text = activity.infoRun!!.passengers[position].name
        holder.imgSon.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_child_green))
        holder.view.setOnClickListener {
            // infoRun is read again at tap time, so the tap uses whatever list the activity holds
            // then.
            activity.showDialogChild(activity.infoRun!!.passengers[position])
        }
    }
}
