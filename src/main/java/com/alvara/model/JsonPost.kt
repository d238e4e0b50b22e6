/*
 * Moshi-mapped shape of one post record decoded from JSON, with nested types mirroring the nested
 * JSON objects. Every field except id is nullable, so consumers must handle missing values.
 */
package com.alvara.model

import com.squareup.moshi.Json
import org.threeten.bp.LocalDateTime

/**
 * Decoding date_gmt into LocalDateTime depends on a registered custom adapter, because Moshi has
 * no built-in one for this type.
 */
data class JsonPost(
        @Json(name = "id")
        val id: Int,
        @Json(name = "link")
        val url: String?,
        @Json(name = "date_gmt")
        val datetime: LocalDateTime?,
        @Json(name = "title")
        val title: Title?,
        @Json(name = "categories")
        val categoryIds: List<Int>?,
        @Json(name = "credits_to")
        val author: String?,
        @Json(name = "author_url")
        val authorUrl: String?,
        @Json(name = "snapcode_url")
        val snapchatUrl: String?,
        @Json(name = "instagram_url")
        val instagramUrl: String?,
        @Json(name = "facebook_url")
        val facebookUrl: String?,
        @Json(name = "_embedded")
        val embedded: Embedded?
) {

    /**
     * The title arrives as an object holding its rendered form, not as a plain string.
     */
    data class Title(
            @Json(name = "rendered")
            val rendered: String?
    )

    /**
     * Both entries under _embedded are arrays, so a single media URL or author name means choosing
     * a list element.
     */
    data class Embedded(
            @Json(name = "wp:featuredmedia")
            val media: List<Media>?,
            @Json(name = "author")
            val authors: List<Author>?
    ) {
        data class Media(
                @Json(name = "source_url")
                val url: String?
        )

        data class Author(
                @Json(name = "name")
                val name: String?
        )
    }
}
