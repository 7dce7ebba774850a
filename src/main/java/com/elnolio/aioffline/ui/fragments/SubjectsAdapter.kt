/*
 * Shows a fixed list of strings in a RecyclerView, one row each, reusing the view holder nested in
 * SubjectsFragment; the list is taken at construction, so showing new data means creating a new
 * adapter.
 */
package com.elnolio.aioffline.ui.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SubjectsAdapter(
        private val items: List<String>
    ) : RecyclerView.Adapter<SubjectsFragment.SubjectsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectsFragment.SubjectsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return SubjectsFragment.SubjectsViewHolder(view)
    }

    override fun onBindViewHolder(holder: SubjectsFragment.SubjectsViewHolder, position: Int) {
        // The cast holds because simple_list_item_1 inflates a bare TextView as the row's root.
        val textView = holder.itemView as TextView
        textView.text = items[position]
        holder.itemView.setOnClickListener {}
    }

    override fun getItemCount(): Int = items.size
}
