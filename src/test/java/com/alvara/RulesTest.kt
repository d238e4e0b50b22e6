/*
 * Checks app rules that need no scrolling screen: how a Post is built from WordPress JSON, how
 * both view models turn failures into messages and Sentry reports, which list items answer clicks
 * and how DetailsDialog copes with a sparse or pending post. Objects come from the Koin graph the
 * app started, so they are built as in the running app.
 */
package com.alvara

import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.alvara.model.JsonPost
import com.alvara.model.Post
import com.alvara.ui.DetailsDialog
import com.alvara.ui.MainViewModel
import com.alvara.ui.MessageItem
import com.alvara.ui.PostAdapter
import com.alvara.ui.PostItem
import com.alvara.ui.SearchActivity
import com.alvara.ui.SearchViewModel
import com.squareup.moshi.Moshi
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

class RulesTest : AppTest(), KoinComponent {
    private fun decode(json: String) = Post(get<Moshi>().adapter(JsonPost::class.java).fromJson(json)!!)

    @Test
    fun postFromJsonDropsPlaceholders() {
        val bare = decode("""{"id":1,"credits_to":"0","author_url":"#","snapcode_url":"0","instagram_url":"0","facebook_url":""}""")
        // Going by the expected Post, a credits_to of "0" becomes an empty string, an author_url
        // of "#" and the "0" links become null, and the empty facebook_url stays empty.
        assertEquals(Post(1, null, null, null, "", emptyList(), null, "", null, null, null, ""), bare)
        assertNull(decode("""{"id":2,"author_url":"0"}""").authorUrl)
        val full = decode("""{"id":3,"link":"l","title":{"rendered":"T"},"categories":[21],"credits_to":"C",
            "author_url":"a","snapcode_url":"s","instagram_url":"i","facebook_url":"f",
            "_embedded":{"author":[{"name":"N"}],"wp:featuredmedia":[{"source_url":"m"}]}}""")
        // The author's name and the featured image address are taken from the _embedded section.
        assertEquals(Post(3, "l", null, "N", "T", listOf(21), "m", "C", "a", "s", "i", "f"), full)
    }

    @Test
    fun postTimeIsTheDevicesWallTime() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // date_gmt is read as UTC and shown in the device zone: 10:00 GMT reads 11:00 in
            // Berlin, which is one hour ahead in winter.
            assertEquals(LocalDateTime.of(2026, 1, 2, 11, 0), decode("""{"id":1,"date_gmt":"2026-01-02T10:00:00"}""").datetime)
        } finally {
            // Restores the zone so later tests in the same JVM see the usual default.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun failuresAreShownAndOnlyUnexpectedOnesReported() {
        // Runs three cases against one view model: cancellation shows nothing, an unknown host
        // shows the offline text with no report, and any other exception shows a generic text and
        // sends exactly one report.
        fun check(message: LiveData<String>, handle: (Throwable) -> Unit, offline: String) {
            // Both calls share the list, so it is emptied first.
            reported.clear()
            handle(CancellationException())
            // Idling lets any update posted to the main thread land before message.value is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(message.value)
            handle(UnknownHostException())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(offline, message.value)
            assertEquals(0, reported.size)
            handle(IllegalStateException("broken"))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Something went wrong", message.value)
            assertEquals("broken", reported.single().message)
        }
        val main = get<MainViewModel>()
        check(main.message, main::handleException, "Couldn't connect to server. Check your internet connection.")
        val search = get<SearchViewModel>()
        check(search.message, search::handleException, "Couldn't connect to server")
    }

    @Test
    fun onlyPostsOpenFromTheList() {
        val post = decode("""{"id":1}""")
        val clicked = mutableListOf<Post>()
        val adapter = PostAdapter().apply {
            onPostClicked = { clicked += it }
            addItems(0, listOf(PostItem(post), MessageItem("No posts")))
        }
        // Position 0 holds the post and 1 the message; clicked ends up holding only the post, so
        // the message's click reaches no callback.
        assertFalse(adapter.mItemClickListener.onItemClick(null, 0))
        assertEquals(true, adapter.mItemClickListener.onItemClick(null, 1))
        assertEquals(listOf(post), clicked)
    }

    @Test
    fun detailsDialogShowsAPostWithoutAuthorOrDate() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val dialog = DetailsDialog(activity, decode("""{"id":1}""")).apply { show() }
        // With no author, date or categories, the description keeps its fixed words around empty
        // gaps instead of failing.
        assertEquals("Posted on  by \nCategories: ", dialog.findViewById<TextView>(R.id.d_details_description).text.toString())
    }

    @Test
    fun detailsDialogClosesWhenThePendingPostIsNone() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val pending = CompletableDeferred<Post?>()
        val dialog = DetailsDialog(activity, dataDeferred = pending).apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog stays open while the post is pending and closes once the result turns out to
        // be null.
        assertTrue(dialog.isShowing)
        pending.complete(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
