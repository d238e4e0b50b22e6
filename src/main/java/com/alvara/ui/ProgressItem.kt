/*
 * A data-free list row that stands for "more results loading", passed to the search screen's
 * endless-scroll setup as its loading footer. The view holder finds the progress bar once, and
 * binding does nothing because the row has no data.
 */
package com.alvara.ui

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.alvara.R

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class ProgressItem : AbstractFlexibleItem<ProgressItem.ViewHolder>() {
    class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter) {
        val progress: ProgressBar = itemView.findViewById(R.id.i_progress_bar)
    }

    override fun getLayoutRes(): Int {
        return R.layout.i_progress
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
    }

    /**
     * Equality depends only on the type, so any two ProgressItem instances count as the same item.
     */
    override fun equals(other: Any?): Boolean {
        return other is ProgressItem
    }

    /**
     * Keyed on the class so it agrees with equals: every instance has the same hash.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
