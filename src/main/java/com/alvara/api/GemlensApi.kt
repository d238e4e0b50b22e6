/*
 * Declares Retrofit GET calls on the posts endpoint, each returning a Deferred that callers await.
 * The four list calls share the same defaults: 20 per page, ordered by date descending, with
 * _embed and _envelope set to 1. They return an Envelope around the posts. The offset call sends
 * no envelope flag and returns a bare list.
 */
package com.alvara.api

import com.alvara.model.Envelope
import com.alvara.model.JsonPost
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface GemlensApi {

    @GET("posts")
    fun getPosts(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("orderby") orderBy: String = "date",
        @Query("order") order: String = "desc",
        @Query("_embed") embed: Int = 1,
        @Query("_envelope") envelope: Int = 1
    ): Deferred<Envelope<List<JsonPost>>>

    @GET("posts")
    fun getPostsForCategory(
        @Query("categories") category: Int,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("orderby") orderBy: String = "date",
        @Query("order") order: String = "desc",
        @Query("_embed") embed: Int = 1,
        @Query("_envelope") envelope: Int = 1
    ): Deferred<Envelope<List<JsonPost>>>

    /**
     * ids is sent as a single include value, so several ids must be joined with commas first.
     */
    @GET("posts")
    fun getPostsByIds(
        @Query("include") ids: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("orderby") orderBy: String = "date",
        @Query("order") order: String = "desc",
        @Query("_embed") embed: Int = 1,
        @Query("_envelope") envelope: Int = 1
    ): Deferred<Envelope<List<JsonPost>>>

    @GET("posts")
    fun getPostsForQuery(
        @Query("search") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("orderby") orderBy: String = "date",
        @Query("order") order: String = "desc",
        @Query("_embed") embed: Int = 1,
        @Query("_envelope") envelope: Int = 1
    ): Deferred<Envelope<List<JsonPost>>>

    /**
     * With perPage 1, the offset selects a single post by its position in the results.
     */
    @GET("posts")
    fun getPostForOffset(
        @Query("offset") offset: Int,
        @Query("per_page") perPage: Int = 1,
        @Query("_embed") embed: Int = 1
    ): Deferred<List<JsonPost>>
}
