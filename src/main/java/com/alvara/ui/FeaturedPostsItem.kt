/*
 * Shows a list of small post items as one horizontally scrolling row inside the outer post list,
 * with a trailing "Browse all..." entry. Each bind builds a fresh nested adapter, and its clicks
 * are passed on to the callbacks of the outer PostAdapter. A post entry opens that post, and the
 * trailing entry navigates to the Featured category.
 */
package com.alvara.ui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvara.R
import com.alvara.util.PostCategory

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class FeaturedPostsItem(val items: List<SmallPostItem>) : AbstractFlexibleItem<FeaturedPostsItem.ViewHolder>() {

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // The trailing entry is added only to the nested list, so equality and hashing still
        // depend on items alone.
        val allItems = items + MessageItem("Browse all...", R.layout.i_message_small)
        val nestedAdapter = FlexibleAdapter<IFlexible<*>>(allItems).apply {
            // Both branches cast the outer adapter to PostAdapter, so a click throws
            // ClassCastException if this item is bound under any other adapter type.
            mItemClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
                val item = getItem(position)
                when (item) {
                    is SmallPostItem -> {
                        (adapter as PostAdapter).onPostClicked.invoke(item.post)
                    }
                    is MessageItem -> {
                        (adapter as PostAdapter).onGoToDestination.invoke(
                            MainActivity.Destination.Category(PostCategory.Featured)
                        )
                    }
                }
                true
            }
        }
        holder.recycler.run {
            // The layout manager and adapter are replaced on every bind, so a recycled holder
            // never keeps the previous row's entries.
            this.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = nestedAdapter
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.i_featured
    }

    override fun equals(other: Any?): Boolean {
        return (other is FeaturedPostsItem) && (other.items == items)
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    class ViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) : FlexibleViewHolder(view, adapter) {
        val recycler: RecyclerView = itemView.findViewById(R.id.i_featured_recycler)
    }

}
