package com.alvara.data

import com.alvara.api.GemlensApi
import com.alvara.model.Post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * A repository to load the lists of posts from the API.
 */
class PostRepo(val api: GemlensApi) {

    /**
     * Relies on the [GemlensApi] to load list of posts for a requested page.
     */
    suspend fun loadPosts(page: Int): List<Post> = withContext(Dispatchers.IO) {
        api.getPosts(page)
            .await()
            .body
            .map { Post(it) }
    }

    /**
     * Relies on the [GemlensApi] to load list of posts for a requested page
     * and category id.
     */
    suspend fun loadPostsForCategory(page: Int, category: Int, perPage: Int = 20): List<Post> = withContext(Dispatchers.IO) {
        api.getPostsForCategory(category, page, perPage)
            .await()
            .body
            .map { Post(it) }
    }

    /**
     * Relies on the [GemlensApi] to load list of posts for a requested page
     * and given post ids.
     */
    suspend fun loadPostsByIds(page: Int, ids: List<String>): List<Post> = withContext(Dispatchers.IO) {
        // Ids are sent as one comma-separated value such as "3,7,9", and only the requested page
        // of matches is returned.
        api.getPostsByIds(ids.joinToString(","), page)
            .await()
            .body
            .map { Post(it) }
    }

    /**
     * Relies on the [GemlensApi] to load list of posts for a requested page
     * and search query.
     */
    suspend fun loadPostsForQuery(page: Int, query: String): List<Post> = withContext(Dispatchers.IO) {
        api.getPostsForQuery(query, page)
            .await()
            .body
            .map { Post(it) }
    }

    /**
     * Relies on the [GemlensApi] to load a random post.
     */
    suspend fun loadRandomPost(): Post? = withContext(Dispatchers.IO) {
        // Only the total count header is needed, so one post without embedded data keeps this
        // request small.
        val totalPosts = api.getPosts(page = 1, perPage = 1, embed = 0)
            .await()
            .headers
            .totalElements
        // The upper bound is exclusive and must exceed 0: with 50 posts the offset is 0..49.
        // singleOrNull yields null unless exactly one post comes back.
        api.getPostForOffset(Random.nextInt(0, totalPosts))
            .await()
            .singleOrNull()
            ?.let { Post(it) }
    }
}
