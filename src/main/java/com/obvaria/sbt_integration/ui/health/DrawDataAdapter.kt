/*
 * Binds the health notes of one child, childHealthSelected, into rows by position, filling the
 * title, content and phone labels and tinting the severity area. Each row's click goes to a
 * NoteClickListener. That listener opens the edit dialog only when isParent is true.
 */
package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth

import es.renvaria.recycleradapter.RecyclerAdapter

internal class DrawDataAdapter(val activity: HealthActivity, val childHealthSelected : ChildHealth,val isParent : Boolean, items: Collection<*>, res: Int, holder: Class<HealthActivity.ViewHolderImplNotes>) : RecyclerAdapter<HealthActivity.ViewHolderImplNotes>( items, res, holder) {
    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImplNotes, position: Int) {
        viewHolder.lblTitle.text = childHealthSelected.healthNotes[position].title
        viewHolder.lblContent.text = childHealthSelected.healthNotes[position].content
        viewHolder.lblPhone.text = childHealthSelected.healthNotes[position].phone

        // Severity 1, 2 and 3 use the present, late and absent colors. Any other value sets no
        // tint here, so a recycled row keeps whatever tint it had before.
        when(childHealthSelected.healthNotes[position].idHealthNoteSeverity){

            1->viewHolder.clSeverity.background.setTint(activity.resources.getColor(R.color.present))
            2->viewHolder.clSeverity.background.setTint(activity.resources.getColor(R.color.late))
            3->viewHolder.clSeverity.background.setTint(activity.resources.getColor(R.color.absent))
        }

        //Set OnClickListeners
        viewHolder.lblPhone.setOnClickListener(PhoneClickListener)

        viewHolder.view.setOnClickListener(NoteClickListener(this,position))
    }

}
