/*
 * Loads pages of posts from the repository as list items, keeps the theme choice in shared
 * preferences, reads favorite post ids from them, and tracks whether the in-app upgrade was
 * bought. Post pages and the featured block are kept in memory for the ViewModel's life, so repeat
 * requests skip the repository. initBilling must run before startPurchase, since it fetches both
 * existing purchases and the upgrade's details. handleException turns failures into one-shot
 * messages on message.
 */
package com.alvara.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.alvara.data.PostRepo
import com.alvara.model.Post
import com.alvara.util.ErrorHandler
import com.alvara.util.PostCategory
import com.alvara.util.isNetworkRelated
import com.alvara.util.SingleLiveEvent

import eu.davidea.flexibleadapter.items.IFlexible

import java.util.Objects
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(private val repo: PostRepo, private val prefs: SharedPreferences, context: Context) : ViewModel() {
    val message = SingleLiveEvent<String>()
    private val isPremiumUserMutable = MutableLiveData<Boolean>()
    val isPremiumUser: LiveData<Boolean> = isPremiumUserMutable
    internal val sku = "app_upgrade"
    /**
     * Keyed by Objects.hash of the request arguments, e.g. page 2 alone gives 31 + 2 = 33 and page
     * 1 with category 5 gives 31 * 32 + 5 = 997.
     */
    private val cache = mutableMapOf<Int, List<IFlexible<*>>>()
    private var featured: FeaturedPostsItem? = null
    internal var skuDetails: SkuDetails? = null
    internal val client = BillingClient.newBuilder(context).setListener(this::onPurchasesLoaded).build()

    /**
     * Reads true when the preference was never written.
     */
    var darkTheme: Boolean
        set(value) {
            prefs.edit {
                putBoolean("dark_theme", value)
            }
        }
        get() = prefs.getBoolean("dark_theme", true)

    fun startPurchase(activity: Activity) {
        // Stays a no-op until the sku details query has stored a result.
        skuDetails?.let {
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build())
        }
    }

    fun initBilling() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    with(client.queryPurchases(BillingClient.SkuType.INAPP)) {
                        onPurchasesLoaded(this.responseCode, purchasesList)
                    }
                }
                // Runs whatever the setup response code was.
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setSkusList(listOf(sku))
                    .setType(BillingClient.SkuType.INAPP)
                    .build()) { code, details ->
                    if (code == BillingClient.BillingResponse.OK) {
                        // Stays null when the query returns no entry or more than one, which keeps
                        // startPurchase inert.
                        skuDetails = details.singleOrNull()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {

            }

        })
    }

    /**
     * Also the client's purchase listener, so both the initial query and completed purchase flows
     * end here.
     */
    private fun onPurchasesLoaded(code: Int, purchases: List<Purchase>?) {
        // True only for an OK code and a purchase of the upgrade sku; a null list counts as not
        // premium.
        isPremiumUserMutable.value = code == BillingClient.BillingResponse.OK &&
                purchases?.any { it.sku == sku } ?: false
    }

    suspend fun loadNew(page: Int): List<IFlexible<*>> = withContext(Dispatchers.IO) {
        val key = Objects.hash(page)
        // A cached page is returned as is, so later repository changes for that page are not seen.
        cache[key]?.let {
            return@withContext it
        }
        val posts = repo.loadPosts(page)
        return@withContext posts.map { PostItem(it) }.apply {
            cache[key] = this
        }
    }

    suspend fun loadCategory(page: Int, category: Int): List<IFlexible<*>> =
        withContext(Dispatchers.IO) {
            val key = Objects.hash(page, category)
            cache[key]?.let {
                return@withContext it
            }
            val posts = repo.loadPostsForCategory(page, category)
            return@withContext posts.map { PostItem(it) }.apply {
                cache[key] = this
            }
        }

    suspend fun loadFeatured(): FeaturedPostsItem = withContext(Dispatchers.IO) {
        // Built once from the first page of the Snapchat category with 8 posts, then reused.
        if (featured != null) {
            return@withContext featured!!
        }
        val posts = repo.loadPostsForCategory(1, PostCategory.Snapchat.id, 8)
        return@withContext FeaturedPostsItem(posts.map { SmallPostItem(it) }).apply {
            featured = this
        }
    }

    suspend fun loadFavorites(page: Int): List<PostItem> = withContext(Dispatchers.IO) {
        // A missing or empty id set gives an empty list without calling the repository.
        val ids = prefs.getStringSet("favorite_posts", null)?.toList() ?: return@withContext emptyList<PostItem>()
        if (ids.isEmpty()) {
                return@withContext emptyList<PostItem>()
        }
        val posts = repo.loadPostsByIds(page, ids)
        return@withContext posts.map { PostItem(it) }
    }

    suspend fun loadRandomPost() = withContext(Dispatchers.IO) { repo.loadRandomPost() }

    override fun onCleared() {
        super.onCleared()
        // Releases the billing connection opened by initBilling when the ViewModel is destroyed.
        client.endConnection()
    }

    fun handleException(e: Throwable) {
        when {
            // Cancelled coroutines end silently, so leaving a screen shows no error.
            e is CancellationException -> return
            e.isNetworkRelated() -> message.postValue("Couldn't connect to server. Check your internet connection.")
            else -> {
                message.postValue("Something went wrong")
                // Only errors that are neither cancellation nor network related reach the error
                // handler.
                ErrorHandler.handle(e)
            }
        }
    }
}
