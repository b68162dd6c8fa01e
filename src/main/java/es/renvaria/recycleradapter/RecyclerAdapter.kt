/*
 * Base adapter that inflates one layout for every row and builds holders of a given class by
 * reflection, leaving binding to subclasses. The item count comes from the held collection, which
 * setData swaps out before a full refresh.
 */
package es.renvaria.recycleradapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerAdapter<VH : RecyclerView.ViewHolder>(private var mData: Collection<*>, private val layoutId: Int, private val viewHolderClass: Class<out RecyclerView.ViewHolder>) : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
        // The holder is built reflectively through its first constructor, taking the inflated view
        return viewHolderClass.constructors[0].newInstance(v) as VH
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Stores the given collection reference, and notifyDataSetChanged makes every visible row
     * rebind.
     */
    fun setData(data: Collection<*>) {
        this.mData = data
        notifyDataSetChanged()
    }
}
