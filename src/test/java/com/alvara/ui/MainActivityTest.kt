/*
 * Drives MainActivity through Robolectric against the local blog server, covering paging, the
 * featured row, the drawer, the details dialog, favorites, the random post, the theme switch, the
 * upgrade item and an unreachable server. The private getters are read anew on every use, so they
 * follow the new adapter made by each destination switch and the new activity built by recreate.
 * Every step that waits for the network goes through idleUntil, and the asserted ids come from the
 * server's fixed data.
 */
package com.alvara.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alvara.AppTest
import com.alvara.R
import com.alvara.idleUntil
import com.alvara.snackbar
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val recycler get() = activity.findViewById<RecyclerView>(R.id.a_main_recycler)
    private val adapter get() = recycler.adapter as PostAdapter
    /**
     * Keeps only PostItems, so the featured row and the progress item are left out.
     */
    private val posts get() = adapter.currentItems.filterIsInstance<PostItem>().map { it.post }
    /**
     * The latest dialog shown, which after a click is the one that click opened.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as DetailsDialog

    /** Starts the main screen and waits for the featured row and the first page. */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        idleUntil { adapter.getItem(0) is FeaturedPostsItem && posts.isNotEmpty() }
    }

    private fun show(destination: Int, title: String) {
        // The id is the index into MainActivity's destination list, so 1 is Favorites and higher
        // ids are categories.
        activity.findViewById<NavigationView>(R.id.a_main_navigation).menu.performIdentifierAction(destination, 0)
        idleUntil { activity.title == title && posts.isNotEmpty() }
    }

    /**
     * Fails with a null error if the row has not been laid out yet.
     */
    private fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!

    @Test
    fun newestPostsUnderTheFeaturedRowPagedAsTheListScrolls() {
        launch()
        assertEquals("Newest posts", activity.title)
        val featured = (adapter.getItem(0) as FeaturedPostsItem).items.map { it.post }
        assertEquals(listOf(128, 125, 122, 120, 118, 116, 113, 111), featured.map { it.id })
        // The first page holds twenty posts, 129 down to 110.
        assertEquals((129 downTo 110).toList(), posts.map { it.id })
        // Reaching the last item triggers the endless-scroll load of page 2, which adds 109 down
        // to 100.
        recycler.scrollToPosition(adapter.itemCount - 1)
        idleUntil { posts.size == 30 }
        assertEquals((129 downTo 100).toList(), posts.map { it.id })
    }

    @Test
    fun featuredRowAndDrawerLeadToPostsAndCategories() {
        launch()
        // Row 0 is the featured header, and its ViewHolder holds a nested list of featured posts.
        val row = (row(0) as FeaturedPostsItem.ViewHolder).recycler
        row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { dialog.findViewById<TextView>(R.id.d_details_title).text == "Party Horn" }
        dialog.dismiss()
        // Position 8 comes after the eight featured posts; clicking it switches the screen to the
        // Featured category instead of opening a dialog.
        row.scrollToPosition(8)
        idleUntil { row.findViewHolderForAdapterPosition(8) != null }
        row.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        idleUntil { activity.title == "Featured" && posts.isNotEmpty() }
        assertEquals(listOf(129, 124, 120, 115, 111, 105, 100), posts.map { it.id })
        show(5, "Instagram")
        assertEquals(listOf(127, 124, 121, 117, 112, 108, 105, 103), posts.map { it.id })
    }

    @Test
    fun detailsDialogShowsThePostAndItsActions() {
        launch()
        // Row 2 is posts[1] because row 0 is the featured header.
        row(2).itemView.performClick()
        val post = posts[1]
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("Party Horn", text(R.id.d_details_title))
        assertEquals("creator1", text(R.id.d_details_author))
        // The hour is left open because it depends on the machine's time zone.
        assertTrue(text(R.id.d_details_description), text(R.id.d_details_description).matches(
            Regex("Posted on Thursday, January 29 2026, \\d\\d:28:00 by Tom Frame\nCategories: Snapchat, Funny")))
        // The buttons for these two links are hidden for this post.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.d_details_add_snap).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.d_details_add_fb).visibility)

        dialog.findViewById<View>(R.id.d_details_add_insta).performClick()
        // Each click starts an activity, and nextStartedActivity takes it off the queue, so every
        // assertion sees the one just started.
        assertEquals("https://instagram.example/ar/128", shadowOf(activity).nextStartedActivity.dataString)
        dialog.findViewById<View>(R.id.d_details_flag).performClick()
        assertEquals(post.url, shadowOf(activity).nextStartedActivity.dataString)
        dialog.findViewById<View>(R.id.d_details_share).performClick()
        // Share goes through a chooser that wraps the text intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Check out Party Horn by creator1 on GemLens:\n${post.url}",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        dialog.findViewById<View>(R.id.d_details_background).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun favoritesFromTheListAndTheDialogShowOnTheFavoritesScreen() {
        launch()
        (row(1) as PostItem.ViewHolder).favoriteButton.performClick()
        assertTrue((row(1) as PostItem.ViewHolder).favoriteButton.isActivated)
        // Row 1 made post 129 a favorite; row 2 opens post 128, whose dialog button adds it too.
        row(2).itemView.performClick()
        dialog.findViewById<ImageView>(R.id.d_details_fav).performClick()
        assertTrue(dialog.findViewById<ImageView>(R.id.d_details_fav).isActivated)
        dialog.dismiss()

        show(1, "Favorites")
        // Both favorites show, newest first, and this screen has no featured row, so row 0 is post
        // 129.
        assertEquals(listOf(129, 128), posts.map { it.id })
        (row(0) as PostItem.ViewHolder).favoriteButton.performClick()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Removing 129 leaves only 128, stored as a set of id strings under favorite_posts.
        assertEquals(setOf("128"), prefs.getStringSet("favorite_posts", null))
    }

    @Test
    fun randomPostOpensInTheDetailsDialog() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.menu_random)
        idleUntil { dialog.findViewById<TextView>(R.id.d_details_title).text.isNotEmpty() }
        assertTrue(dialog.isShowing)
        // The progress view hides once the random post has loaded into the dialog.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.d_details_progress).visibility)
    }

    @Test
    fun darkThemeSwitchHoldsAfterRestart() {
        fun isLight(activity: Activity) = TypedValue().also {
            activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, it, true)
        }.data != 0
        launch()
        // The app starts dark; after the switch and recreate it is light, and a new SearchActivity
        // is light too, so the choice outlives the activity.
        assertFalse(isLight(activity))
        shadowOf(activity).clickMenuItem(R.id.menu_dark_theme)
        controller.recreate()
        assertTrue(isLight(activity))
        assertTrue(isLight(Robolectric.buildActivity(SearchActivity::class.java).setup().get()))
    }

    @Test
    fun upgradeIsOfferedWhileTheUserIsUnpaid() {
        launch()
        val vm = ViewModelProvider(activity, ViewModelProvider.NewInstanceFactory()).get(MainViewModel::class.java)
        // Twice, so that a cancelled purchase is shown to leave the user unpaid and the upgrade
        // item offered again.
        repeat(2) {
            assertEquals(false, vm.isPremiumUser.value)
            assertTrue(activity.findViewById<Toolbar>(R.id.a_main_toolbar).menu.findItem(R.id.menu_upgrade).isVisible)
            shadowOf(activity).clickMenuItem(R.id.menu_upgrade)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun unreachableServerSaysSo() {
        // The default address, blog.example, can't be reached from here.
        System.clearProperty("alvara.baseUrl")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        idleUntil { snackbar(activity) != null }
        // MainViewModel's text for a lost connection; the search screen has its shorter one.
        assertEquals("Couldn't connect to server. Check your internet connection.", snackbar(activity))
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("query", "a")).setup().visible().get()
        idleUntil { snackbar(search) != null }
        assertEquals("Couldn't connect to server", snackbar(search))
        // Offline failures show a message but send no report.
        assertTrue(reported.isEmpty())
    }
}
