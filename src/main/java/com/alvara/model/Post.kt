/*
 * Builds a Post from a parsed JsonPost, keeping only the first embedded author name and the first
 * embedded media URL, and turning placeholder values into empty strings or nulls.
 */
package com.alvara.model

import org.threeten.bp.LocalDateTime

/**
 * Title and author are never null, with an empty string standing for a missing value, while every
 * link field may be null.
 */
data class Post(
    val id: Int,
    val url: String?,
    val datetime: LocalDateTime?,
    val addedBy: String?,
    val title: String,
    val categoryIds: List<Int>,
    val imageUrl: String?,
    val author: String,
    val authorUrl: String?,
    val snapchatUrl: String?,
    val instagramUrl: String?,
    val facebookUrl: String?
) {
    // The feed sends "0" for fields that are not set
    constructor(jsonPost: JsonPost) : this(
        jsonPost.id,
        jsonPost.url,
        // DateTimeAdapter has already shifted it to the device's zone.
        jsonPost.datetime,
        jsonPost.embedded?.authors?.firstOrNull()?.name,
        jsonPost.title?.rendered ?: "",
        jsonPost.categoryIds ?: emptyList(),
        jsonPost.embedded?.media?.firstOrNull()?.url,
        when (val author = jsonPost.author) {
            // Author is non-null, so both a missing value and the "0" placeholder become an empty
            // string.
            null -> ""
            "0" -> ""
            else -> author
        },
        when (val authorUrl = jsonPost.authorUrl) {
            "0" -> null
            "#" -> null
            else -> authorUrl
        },
        jsonPost.snapchatUrl.let { snapchatUrl ->
            if (snapchatUrl == "0") {
                // Only the exact string "0" maps to null; a null snapchatUrl also ends as null
                // through the else branch.
                null
            } else {
                snapchatUrl
            }
        },
        jsonPost.instagramUrl.let { instagramUrl ->
            if (instagramUrl == "0") {
                null
            } else {
                instagramUrl
            }
        },
        jsonPost.facebookUrl.let { facebookUrl ->
            if (facebookUrl == "0") {
                null
            } else {
                facebookUrl
            }
        }
    )
}
