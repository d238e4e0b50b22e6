/*
 * Builds a compact list row for one post that shows its title and loads its image with Glide.
 * FlexibleAdapter calls getLayoutRes to inflate the row, createViewHolder to look up the title and
 * image views once, and then bindViewHolder each time the row is shown. Equality and hash code
 * come from the wrapped post, so the adapter treats two items holding equal posts as the same row.
 */
package com.alvara.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvara.R
import com.alvara.model.Post
import com.alvara.ui.glide.GlideApp
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class SmallPostItem(val post: Post) : AbstractFlexibleItem<SmallPostItem.ViewHolder>() {

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun getLayoutRes(): Int {
        return R.layout.i_post_small
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>?) {
        holder.title.text = post.title

        // Each bind creates a new spinning progress drawable, which stays visible until Glide
        // replaces it with the loaded image.
        val placeholder = CircularProgressDrawable(holder.itemView.context).apply {
            setStyle(CircularProgressDrawable.DEFAULT)
            start()
        }

        // Glide is tied to the row's context, and the image cross-fades in over the placeholder.
        GlideApp.with(holder.itemView.context)
            .load(post.imageUrl)
            .placeholder(placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.image)
    }

    /**
     * Compares the wrapped posts, not item identity, so that matching rows are recognised.
     */
    override fun equals(other: Any?): Boolean = other is SmallPostItem && other.post == post

    /**
     * Kept consistent with equals by hashing the same post.
     */
    override fun hashCode(): Int = post.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): FlexibleViewHolder(view, adapter) {
        val title: TextView = itemView.findViewById(R.id.i_post_small_title)
        val image: ImageView = itemView.findViewById(R.id.i_post_small_image)
    }
}
