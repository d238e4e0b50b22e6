/*
 * Displays a single text message in a list row. The layout is chosen at construction, so one item
 * type can render with different layouts, such as the smaller one used at the end of the featured
 * row.
 */
package com.alvara.ui

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvara.R

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class MessageItem(val message: String, val layoutType : Int = R.layout.i_message) : AbstractFlexibleItem<MessageItem.ViewHolder>() {

    override fun getLayoutRes(): Int {
        return layoutType
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        holder.textView.text = message
    }

    /**
     * Only the text is compared, so two messages with equal text but different layouts count as
     * equal and share a hash code.
     */
    override fun equals(other: Any?): Boolean {
        return (other is MessageItem) && (other.message == message)
    }

    override fun hashCode(): Int {
        return message.hashCode()
    }

    class ViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) : FlexibleViewHolder(view, adapter) {
        val textView: TextView = view.findViewById(R.id.i_message_textview)
    }

}
