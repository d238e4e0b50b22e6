/*
 * Shows a two-column grid of posts for one destination at a time and loads further pages as the
 * list scrolls. The destinations are the newest posts, the favorites or a category picked in the
 * navigation drawer. Each call to show builds a fresh PostAdapter whose endless-scroll callback
 * launches a coroutine in this activity's scope, asks load for the next page through the view
 * model and hands the result back to the adapter. Every coroutine is a child of parentJob:
 * switching destination cancels the children but keeps the job, and onDestroy cancels the job
 * itself. The view model's LiveData drives snackbars and the options menu, and its darkTheme flag
 * picks the theme applied when the activity is built.
 */
package com.alvara.ui

import android.app.SearchManager
import android.content.ComponentName
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.annotation.DrawableRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.alvara.R
import com.alvara.util.PostCategory
import com.alvara.util.categories
import com.alvara.util.observe

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity(), CoroutineScope {
    private val vm by viewModel(MainViewModel::class)

    /**
     * What the list shows: the newest posts, the favorites or one category.
     */
    sealed class Destination(val title: String, @DrawableRes val icon: Int? = null) {
        object New : Destination("Newest posts")
        object Favorites : Destination("Favorites")
        // Takes its title and icon from the category; New and Favorites pass no icon, so their
        // drawer items have none.
        data class Category(val category: PostCategory) : Destination(category.title, category.icon)
    }

    /**
     * As in SearchActivity, but one failed load must not stop the others, so the parent is a
     * supervisor.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main + CoroutineExceptionHandler { _, exception ->
            vm.handleException(exception)
        }

    /**
     * Replaced on every show; lambdas that read this field, such as the span lookup and
     * onLoadMore, get whichever adapter is current when they run.
     */
    private lateinit var adapter: PostAdapter
    /**
     * Never reassigned here; once onDestroy cancels it, any later launch in this scope is
     * cancelled before its body runs.
     */
    var parentJob = SupervisorJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because a theme only applies to views inflated after
        // it; that is why a theme switch needs recreate().
        setTheme(if (vm.darkTheme) R.style.DarkTheme else R.style.LightTheme)
        setContentView(R.layout.a_main)
        val toolbar = findViewById<Toolbar>(R.id.a_main_toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.a_main_drawer)
        ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_drawer, R.string.close_drawer).apply {
            drawer.addDrawerListener(this)
            syncState()
        }
        // The list index doubles as the menu item id and order below, so 0 is New, 1 is Favorites
        // and categories start at 2; the selection listener maps the id straight back into this
        // list.
        val destinations = listOf(Destination.New, Destination.Favorites) + categories.map { Destination.Category(it) }
        findViewById<NavigationView>(R.id.a_main_navigation).apply {
            destinations.forEachIndexed { index, destination ->
                menu.add(Menu.NONE, index, index, destination.title).apply {
                    destination.icon?.let { setIcon(it) }
                }
            }
            setNavigationItemSelectedListener {
                show(destinations[it.itemId])
                drawer.closeDrawers()
                true
            }
        }
        observe(vm.message, this) {
            Snackbar.make(findViewById(R.id.a_main_coordinator), it, Snackbar.LENGTH_LONG).show()
        }
        // Rebuilding the menu reruns onCreateOptionsMenu, which shows or hides the upgrade item
        // from the new value.
        observe(vm.isPremiumUser, this) { invalidateOptionsMenu() }
        vm.initBilling()
        // The screen opens on New, so the featured row also loads at start.
        show(Destination.New)
    }

    private fun show(destination: Destination) {
        title = destination.title
        // Stops page and header loads of the previous destination so their results never land in
        // the new adapter; unlike cancel, cancelChildren leaves parentJob able to start new
        // coroutines.
        parentJob.cancelChildren()
        val manager = GridLayoutManager(this, 2)
        // Posts take one column; the featured row, progress and messages span both.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Reads the adapter field only when layout asks, by which time it holds the adapter
            // assigned just below.
            override fun getSpanSize(position: Int) = if (adapter.getItem(position) is PostItem) 1 else 2
        }
        adapter = PostAdapter().apply {
            setEndlessScrollListener(object : FlexibleAdapter.EndlessScrollListener {
                override fun noMoreLoad(newItemsSize: Int) {}

                override fun onLoadMore(lastPosition: Int, currentPage: Int) {
                    launch {
                        // As in SearchActivity, a failed page completes with no items.
                        adapter.onLoadMoreComplete(try {
                            // Asks for the page after currentPage; load picks the view model call
                            // for the destination this adapter was built for.
                            load(destination, currentPage + 1)
                        } catch (exception: Exception) {
                            // Cancellation from a destination switch or onDestroy is rethrown, so
                            // it is not reported, and it does not complete loading on the adapter
                            // field, which may by then hold another destination's adapter.
                            if (exception is CancellationException) throw exception
                            vm.handleException(exception)
                            null
                        })
                    }
                }
            }, ProgressItem())
            onPostClicked = {
                DetailsDialog(this@MainActivity, it).show()
            }
            // Items such as the featured row can switch the screen to another destination through
            // this.
            onGoToDestination = ::show
        }
        if (destination == Destination.New) {
            // Only New gets the featured header; it loads beside the first page, so either may
            // arrive first.
            launch { adapter.addScrollableHeader(vm.loadFeatured()) }
        }
        findViewById<RecyclerView>(R.id.a_main_recycler).layoutManager = manager
        findViewById<RecyclerView>(R.id.a_main_recycler).adapter = adapter
    }

    /**
     * Used as an expression over the sealed Destination, so a new subclass must get a branch here
     * before the code compiles.
     */
    private suspend fun load(destination: Destination, page: Int) = when (destination) {
        Destination.New -> vm.loadNew(page)
        Destination.Favorites -> vm.loadFavorites(page)
        is Destination.Category -> vm.loadCategory(page, destination.category.id)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        (menu.findItem(R.id.menu_search).actionView as SearchView).setSearchableInfo(
            get<SearchManager>().getSearchableInfo(ComponentName(this, SearchActivity::class.java))
        )
        menu.findItem(R.id.menu_dark_theme).isChecked = vm.darkTheme
        // Visible while isPremiumUser is false or not yet known; only true hides it.
        menu.findItem(R.id.menu_upgrade).isVisible = vm.isPremiumUser.value != true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // async starts the load at once and the dialog receives the pending result, so the
            // dialog can open before the post arrives.
            R.id.menu_random -> DetailsDialog(this, dataDeferred = async { vm.loadRandomPost() }).show()
            R.id.menu_dark_theme -> {
                // Flipping the flag alone changes nothing on screen; recreate reruns onCreate,
                // whose setTheme reads it.
                vm.darkTheme = !vm.darkTheme
                recreate()
            }
            R.id.menu_upgrade -> vm.startPurchase(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running for this screen, including a random-post load a
        // dialog is waiting on.
        parentJob.cancel()
    }
}
