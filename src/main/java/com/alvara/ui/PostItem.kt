/*
 * Binds one post into a card with its title, its author name, a favorite toggle, and an image
 * loaded through Glide with a spinning placeholder. The author name becomes a tappable link when
 * an author URL exists. Favorite state is not kept in the item. It is read and written as a string
 * set of post ids in the default shared preferences, so every item and every bind sees the same
 * stored set. An item must be bound before favorite is used, because binding supplies the context
 * the preferences need.
 */
package com.alvara.ui

import android.content.Context
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.edit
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

class PostItem(val post: Post) : AbstractFlexibleItem<PostItem.ViewHolder>() {

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: List<Any?>?
    ) {

        // This must run before bindFavoriteButton below, which reads favorite and so needs context
        // for the lazy prefs.
        context = holder.itemView.context

        holder.title.text = post.title

        holder.author.text = post.authorUrl?.let { url ->
            holder.author.movementMethod = LinkMovementMethod.getInstance()
            val ssb = SpannableStringBuilder()

            // Arguments are evaluated left to right: start is read as 0 before the append and end
            // after it, so the link covers the whole author name.
            ssb.setSpan(
                URLSpan(url),
                ssb.length,
                ssb.apply { append(post.author) }.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            SpannedString(ssb)
        } ?: post.author

        // Each tap flips the stored flag and then rebinds, so isActivated follows the newly stored
        // value.
        fun bindFavoriteButton() {
            holder.favoriteButton.isActivated = favorite
            holder.favoriteButton.setOnClickListener {
                favorite = !favorite
                bindFavoriteButton()
            }
        }

        bindFavoriteButton()

        val circularProgressDrawable = CircularProgressDrawable(holder.itemView.context).apply {
            setStyle(CircularProgressDrawable.DEFAULT)
            start()
        }

        GlideApp.with(holder.itemView.context)
            .load(post.imageUrl)
            .placeholder(circularProgressDrawable)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.image)

    }

    override fun equals(other: Any?): Boolean {
        return (other is PostItem) && (other.post == post)
    }

    override fun hashCode(): Int {
        return post.hashCode()
    }

    lateinit var context: Context

    /**
     * Created on first access, using whatever context was set at that time.
     */
    private val prefs by lazy {  PreferenceManager.getDefaultSharedPreferences(context) }
    // Favorite post ids, stored as strings in the default shared preferences
    private var favorites : Set<Int>
        set(value) {
            prefs.edit {
                this.putStringSet("favorite_posts", value.map { it.toString() }.toSet())
            }
        }
        get() {
            // A missing key reads as an empty set, and entries are parsed back with toInt, so a
            // non-numeric stored string throws.
            val set = prefs.getStringSet("favorite_posts", null) ?: emptySet<String>()
            return set.map { it.toInt() }.toSet()
        }

    /**
     * Example: with stored {"3"} and post.id 7, favorite is false. Setting it true writes {"3",
     * "7"}, and setting it false leaves {"3"}.
     */
    var favorite: Boolean
        get() = favorites.contains(post.id)
        set(value) { favorites = if (value) favorites + post.id else favorites - post.id }

    override fun getLayoutRes(): Int {
        return R.layout.i_post
    }

    class ViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) :
        FlexibleViewHolder(view, adapter) {
        val title: TextView = itemView.findViewById(R.id.i_post_title)
        val author: TextView = itemView.findViewById(R.id.i_post_author)
        val image: ImageView = itemView.findViewById(R.id.i_post_image)

        val favoriteButton: ImageView = itemView.findViewById(R.id.i_post_favorite)

        val card: CardView = itemView.findViewById(R.id.i_post_card)
    }

}
