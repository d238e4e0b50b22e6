/*
 * Exposes posts for a search query, a theme flag read from preferences, and one-shot user messages
 * for failures. Loading runs the repository call on the IO dispatcher; any failure is expected to
 * be passed to handleException.
 */
package com.alvara.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import com.alvara.data.PostRepo
import com.alvara.util.ErrorHandler
import com.alvara.util.SingleLiveEvent
import com.alvara.util.isNetworkRelated
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchViewModel(private val repo: PostRepo, private val prefs: SharedPreferences) : ViewModel() {
    val message: SingleLiveEvent<String> = SingleLiveEvent()

    /**
     * Falls back to true when the preference has never been written.
     */
    val darkTheme get() = prefs.getBoolean("dark_theme", true)

    suspend fun loadPostsForQuery(query: String, page: Int): List<PostItem> {
        return withContext(Dispatchers.IO) {
            // Wraps each repository result in a PostItem for the list.
            repo.loadPostsForQuery(page, query).map(::PostItem)
        }
    }

    fun handleException(e: Throwable) {
        // Cancellation is dropped silently, so a cancelled load shows no message.
        if (e !is CancellationException) {
            if (e.isNetworkRelated()) {
                // Network failures only show a message and are not reported to ErrorHandler.
                message.postValue("Couldn't connect to server")
            } else {
                message.postValue("Something went wrong")
                ErrorHandler.handle(e)
            }
        }
    }
}
