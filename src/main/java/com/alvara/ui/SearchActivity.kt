/*
 * Shows posts matching the "query" string from the launch intent in a two-column grid that loads
 * further pages as the user scrolls. onCreate applies the theme, sends view-model messages to a
 * snackbar and starts the search. performSearch builds the grid and adapter in a main-thread
 * coroutine, showing a spinner until setup ends. Each later page is fetched by the endless-scroll
 * listener in its own child of parentJob. Uncaught coroutine errors go to the view model's
 * handleException, and onDestroy cancels parentJob.
 */
package com.alvara.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.alvara.R
import com.alvara.util.observe

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import org.koin.androidx.viewmodel.ext.android.viewModel

class SearchActivity : AppCompatActivity(), CoroutineScope {
    private val vm by viewModel(SearchViewModel::class)

    /**
     * A fresh context is built on each access from parentJob, the main dispatcher and a handler
     * that forwards uncaught exceptions to the view model.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main + CoroutineExceptionHandler { _, exception ->
            vm.handleException(exception)
        }

    private lateinit var adapter: PostAdapter
    /**
     * Parent of every coroutine launched here; once cancelled in onDestroy, new launches in this
     * scope start already cancelled.
     */
    var parentJob: Job = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView so the inflated views pick up the chosen theme.
        setTheme(if (vm.darkTheme) R.style.DarkTheme else R.style.LightTheme)
        setContentView(R.layout.a_search)
        setSupportActionBar(findViewById(R.id.a_search_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        observe(vm.message, this) {
            Snackbar.make(findViewById(R.id.a_search_coordinator), it, Snackbar.LENGTH_LONG).show()
        }
        // Without a "query" extra the title is left as is and no search or adapter setup happens.
        val query = intent.getStringExtra("query")
        if (query != null) {
            title = "Search results for \"$query\""
            performSearch(query)
        }
    }

    private fun performSearch(query: String) {
        // Cancelling earlier children stops a previous search's pending page loads from completing
        // into the new adapter.
        parentJob.cancelChildren()
        launch {
            findViewById<RecyclerView>(R.id.a_search_recycler).visibility = View.GONE
            findViewById<ProgressBar>(R.id.a_search_progressbar).visibility = View.VISIBLE
            try {
                val manager = GridLayoutManager(this@SearchActivity, 2)
                // Featured, progress and message items span the full width
                manager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                    // Full-width rows take both of the 2 columns; posts take 1, so two posts sit
                    // side by side per row.
                    override fun getSpanSize(position: Int): Int {
                        return when (adapter.getItem(position)) {
                            is FeaturedPostsItem,
                            is ProgressItem,
                            is MessageItem -> 2
                            else -> 1
                        }
                    }

                }
                val endlessScrollListener = object : FlexibleAdapter.EndlessScrollListener {
                    // The message is added only when no posts were loaded at all; if some exist,
                    // the list simply ends.
                    override fun noMoreLoad(newItemsSize: Int) {
                        if (adapter.mainItemCount == 0)
                            adapter.addScrollableFooter(MessageItem("No search results for \"$query\""))
                    }

                    override fun onLoadMore(lastPosition: Int, currentPage: Int) {
                        // The launch is scoped to parentJob, so cancelChildren in a new search or
                        // onDestroy cancels this page load too.
                        launch(parentJob) {
                            // Requests the page after currentPage; for example, currentPage 0
                            // loads page 1. A failed page completes with no items, so the
                            // progress footer goes.
                            adapter.onLoadMoreComplete(try {
                                vm.loadPostsForQuery(query, currentPage + 1)
                            } catch (exception: Exception) {
                                // A cancellation is rethrown rather than reported, so a cancelled
                                // load neither shows an error nor completes the adapter.
                                if (exception is CancellationException) throw exception
                                vm.handleException(exception)
                                null
                            })
                        }
                    }
                }
                // Assigned before the grid is attached, so spanSizeLookup and the listener, which
                // read adapter when called, always find it set.
                adapter = PostAdapter().apply {
                    setEndlessScrollListener(endlessScrollListener, ProgressItem())
                    onPostClicked = {
                        DetailsDialog(this@SearchActivity, it).show()
                    }
                }

                findViewById<RecyclerView>(R.id.a_search_recycler).layoutManager = manager
                findViewById<RecyclerView>(R.id.a_search_recycler).adapter = adapter
            } catch (exception: Throwable) {
                vm.handleException(exception)
            } finally {
                findViewById<RecyclerView>(R.id.a_search_recycler).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.a_search_progressbar).visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every pending search and page load started by this activity.
        parentJob.cancel()
    }
}
