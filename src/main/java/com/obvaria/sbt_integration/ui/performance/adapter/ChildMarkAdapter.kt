/*
 * Builds a marking list: each row shows a student's name and a Spinner of mark options, and the
 * chosen option is written into that row's model through its mark field. The created flag picks
 * the data source: childMarks when true and students when false. All spinners share the marks
 * list, which holds a "..." placeholder followed by allMarks and is filled when row 0 is first
 * bound. Each bind sets the listener, then the adapter, then preselects the stored mark, so any
 * selection callback that follows lands in the listener for this row's item.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark

class ChildMarkAdapter(private val childMarks: List<ChildMark>,private val students: List<AchievementChild>, val allMarks: List<String>, val created: Boolean, val context: Context) : RecyclerView.Adapter<ChildMarkAdapter.ViewHolder>() {

    /**
     * One list instance is handed to every row's ArrayAdapter, so all spinners show the same
     * options in the same order.
     */
    val marks = ArrayList<String>()

    // Inflate the view based on the viewtype provided.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_student_exam, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count comes from the same list that onBindViewHolder reads under this flag.
        if (created)
            return childMarks.size
        else
            return students.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Fill the shared mark options only once, even when the first row is bound again
        if (position==0 && marks.isEmpty()) {
            marks.add("...")
            marks.addAll(allMarks)
        }
        if (created) {
            holder.lblName.text = childMarks[position].name + " " + childMarks[position].surname1

            // item_student_bus serves both the closed spinner and its dropdown rows, with each
            // option's text placed in lblTextSpinner.
            val dataAdapter = ArrayAdapter(context, R.layout.item_student_bus, R.id.lblTextSpinner, marks)
            dataAdapter.setDropDownViewResource(R.layout.item_student_bus)

            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // position is the bind position captured by this listener; a later bind of the
                    // holder installs a new listener for its new row.
                    val child = childMarks.get(position)
                    val mark = marks.get(pos)
                    child.mark = mark
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            holder.spnMarks.setAdapter(dataAdapter)

            // Keeps the last index whose option equals the stored mark; with no match r stays 0,
            // the "..." placeholder. With marks ["...", "A", "B"] and a stored mark of "B", r
            // becomes 2.
            var r = 0
            for ((i, c) in marks.withIndex()) {
                if (c == childMarks.get(position).mark) {
                    r = i
                }
            }
            holder.spnMarks.setSelection(r)
        }
        else  {
            holder.lblName.text = students[position].name+" "+ students[position].surname1

            val dataAdapter = ArrayAdapter(
                context,
                R.layout.item_student_bus,
                R.id.lblTextSpinner,
                marks
            )
            dataAdapter.setDropDownViewResource(R.layout.item_student_bus)

            // On the first callback this writes "..." or the restored mark into the student's mark.
            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    val child = students.get(position)
                    val mark = marks.get(pos)
                    child.mark = mark
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            holder.spnMarks.setAdapter(dataAdapter)

            var r = 0
            for ((i, c) in marks.withIndex()) {
                if (c == students.get(position).mark) {
                    r = i
                }
            }
            holder.spnMarks.setSelection(r)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblTitle)
        var spnMarks: Spinner = itemView.findViewById(R.id.spnMarkChoose)
    }
}
