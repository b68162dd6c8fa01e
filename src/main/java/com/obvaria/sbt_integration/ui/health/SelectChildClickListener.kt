/*
 * Makes its row's position the selected child, re-binds every row so the highlight moves, then
 * draws that child's data.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

internal class SelectChildClickListener(private val adapter: ChildrenRecyclerAdapter, private val position: Int) :View.OnClickListener {
    override fun onClick(view: View) {
        adapter.activity.childSelected = position
        adapter.notifyDataSetChanged()
        adapter.activity.drawData(adapter.activity.childHealth[position],true)
    }

}
