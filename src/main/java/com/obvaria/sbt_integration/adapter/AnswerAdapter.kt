package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView

/**
 * Rows of the options of a choice question. The row shows a radio button when the list is in
 * single choice mode and a check box in multiple choice mode; the ListView keeps the checked state.
 */
class AnswerAdapter(
    context: Context,
    private val answers: List<String>
) : ArrayAdapter<String>(context, 0, answers) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val multiple = (parent as? ListView)?.choiceMode == ListView.CHOICE_MODE_MULTIPLE
        val layout = if (multiple) android.R.layout.simple_list_item_multiple_choice
        else android.R.layout.simple_list_item_single_choice

        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        (view as CheckedTextView).text = answers[position]
        return view
    }
}
