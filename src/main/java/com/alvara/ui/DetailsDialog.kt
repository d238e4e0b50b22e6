/*
 * Shows one post's details in a full-screen dialog, taking either a ready Post or a Deferred that
 * is awaited on the main thread. onCreate inflates the layout, wires dismissal and picks a source,
 * then bindTo(post) fills the text, favorite toggle, share, link and social buttons, and the
 * image. All coroutines launched here share one parent Job that the dismiss listener cancels. Any
 * uncaught failure goes to ErrorHandler and closes the dialog. Favorites are stored in default
 * shared preferences, so the toggle state outlives the dialog.
 */
package com.alvara.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.material.button.MaterialButton
import com.alvara.R
import com.alvara.model.Post
import com.alvara.ui.glide.GlideApp
import com.alvara.util.ErrorHandler
import com.alvara.util.categoryMap

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.threeten.bp.format.DateTimeFormatter

/**
 * One of data or dataDeferred must be given, or onCreate throws. When both are set, data is used
 * and the deferred is never awaited.
 */
class DetailsDialog(
    private val activity: Activity,
    val data: Post? = null,
    val dataDeferred: Deferred<Post?>? = null
) : Dialog(activity), CoroutineScope {

    /**
     * Parent of every coroutine started by launch here. Cancelling it on dismiss stops a pending
     * await from binding views of a closed dialog.
     */
    private val parentJob = Job()
    /**
     * Catches uncaught exceptions from launched coroutines, such as a failing await, reports them
     * and dismisses the dialog, which in turn cancels parentJob.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            ErrorHandler.handle(exception)
            dismiss()
        }
    }
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * The Main dispatcher makes bindTo(post) run on the UI thread once the await resumes.
     */
    override val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Main + exceptionHandler

    // Favorite post ids are persisted as a string set
    private var favorites: Set<Int>
        get() = prefs.getStringSet("favorite_posts", null)?.map { it.toInt() }?.toSet() ?: setOf()
        set(value) = prefs.edit { putStringSet("favorite_posts", value.map { it.toString() }.toSet()) }

    private fun Post.getFavorite() = favorites.contains(id)

    /**
     * Reads the stored set, adds or removes id, and writes the whole set back. Adding an id
     * already present or removing an absent one stores the same set.
     */
    private fun Post.setFavorite(value: Boolean) {
        favorites = if (value) favorites + id else favorites - id
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.d_details)

        // Full-size, transparent window so the inflated layout, not the default dialog frame,
        // fills the screen.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
        }

        findViewById<FrameLayout>(R.id.d_details_background).setOnClickListener {
            dismiss()
        }

        setOnDismissListener {
            parentJob.cancel()
        }

        when {
            data != null -> bindTo(data)
            dataDeferred != null -> bindTo(dataDeferred)
            else -> throw IllegalArgumentException("Post for details dialog not specified")
        }
    }

    private fun bindTo(deferred: Deferred<Post?>) = launch {
        val post = deferred.await()
        if(post != null) {
            bindTo(post)
        } else {
            // A null result leaves nothing to show, so the dialog closes instead of keeping the
            // spinner.
            dismiss()
        }
    }

    private fun bindTo(post: Post) {
        findViewById<ProgressBar>(R.id.d_details_progress).visibility = View.GONE

        findViewById<TextView>(R.id.d_details_title).text = post.title

        findViewById<TextView>(R.id.d_details_author).text = post.author

        findViewById<TextView>(R.id.d_details_description).text = SpannedString(SpannableStringBuilder().apply {
            append("Posted on ")
            // start records where each bold run begins. After "Posted on " it is 10, so only the
            // formatted date is bold. A null datetime appends nothing and the span is empty.
            var start = length
            append(post.datetime?.format(DateTimeFormatter.ofPattern("EEEE, LLLL d uuuu, HH:mm:ss")).orEmpty())
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            append(" by ")
            start = length
            append(post.addedBy.orEmpty())
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            append('\n')
            append("Categories: ")
            start = length
            // Unmapped ids become empty titles joined by the default ", " separator. For example,
            // ids 1 and 9 where only 1 maps to "News" give "News, ".
            append(post.categoryIds.joinToString { categoryMap[it]?.title ?: "" })
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        })

        // Re-reads preferences on each call, so after a click the activated state shows the newly
        // stored value.
        fun bindFavorite() {
            findViewById<ImageView>(R.id.d_details_fav).apply {
                isActivated = post.getFavorite()
            }

            findViewById<ImageView>(R.id.d_details_fav).setOnClickListener {
                post.setFavorite(!post.getFavorite())
                bindFavorite()
            }
        }
        bindFavorite()

        findViewById<ImageView>(R.id.d_details_share).setOnClickListener {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // A null url leaves the text ending right after the newline.
                putExtra(Intent.EXTRA_TEXT, "Check out ${post.title} by ${post.author} on GemLens:\n" + (post.url ?: ""))
            }.also {
                ContextCompat.startActivity(context, Intent.createChooser(it, "Share via"), null)
            }
        }

        findViewById<ImageView>(R.id.d_details_flag).setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, post.url?.let { Uri.parse(it) }))
        }

        mapOf(
            R.id.d_details_add_snap to post.snapchatUrl,
            R.id.d_details_add_fb to post.facebookUrl,
            R.id.d_details_add_insta to post.instagramUrl
        ).forEach { (id, url) ->
            findViewById<MaterialButton>(id).apply {
                // Each social button is shown only when its URL is non-blank. A null or blank URL
                // hides it.
                visibility = if(url.isNullOrBlank()) View.GONE else View.VISIBLE
                setOnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, url?.let(Uri::parse)))
                }
            }
        }

        // Glide loads imageUrl asynchronously into the header image, tied to the activity's
        // lifecycle.
        GlideApp.with(activity).load(post.imageUrl).into(findViewById<ImageView>(R.id.d_details_image))
    }
}
