/*
 * Opens SearchActivity with a query in the "query" extra and checks the title, the matching posts,
 * the empty-result message and what a failed second page does. Each test waits with idleUntil
 * until the adapter holds the expected items.
 */
package com.alvara.ui

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.alvara.AppTest
import com.alvara.R
import com.alvara.idleUntil
import com.alvara.snackbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SearchActivityTest : AppTest() {

    private fun search(query: String): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("query", query)).setup().visible().get()

    @Test
    fun searchListsTheMatchingPosts() {
        val activity = search("ha")
        val adapter = activity.findViewById<RecyclerView>(R.id.a_search_recycler).adapter as PostAdapter
        idleUntil { adapter.mainItemCount > 0 }
        assertEquals("Search results for \"ha\"", activity.title)
        // Only these two posts match, in this order.
        assertEquals(listOf("Pirate Hat", "Neon Halo"), adapter.currentItems.map { (it as PostItem).post.title })
    }

    @Test
    fun searchWithoutResultsSaysSo() {
        val activity = search("nothing like this")
        val recycler = activity.findViewById<RecyclerView>(R.id.a_search_recycler)
        idleUntil { (recycler.adapter as PostAdapter).currentItems.any { it is MessageItem } }
        // The message is the only item, so no post rows or progress item remain.
        assertEquals("No search results for \"nothing like this\"",
            ((recycler.adapter as PostAdapter).currentItems.single() as MessageItem).message)
    }

    @Test
    fun aFailedPageEndsTheLoading() {
        // "o" matches exactly 20 posts, so WordPress answers page 2 with an error.
        val activity = search("o")
        val recycler = activity.findViewById<RecyclerView>(R.id.a_search_recycler)
        val adapter = recycler.adapter as PostAdapter
        idleUntil { adapter.mainItemCount == 20 }
        recycler.scrollToPosition(19)
        idleUntil { snackbar(activity) != null }
        // Twenty items and no progress item remain: the failed page ended the endless loading
        // instead of retrying.
        assertEquals(20, adapter.itemCount)
    }
}
