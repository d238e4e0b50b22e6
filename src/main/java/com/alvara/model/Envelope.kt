/*
 * Generic Moshi-mapped wrapper that pairs a typed body with headers carrying the X-WP-Total
 * element count.
 */
package com.alvara.model

import com.squareup.moshi.Json

data class Envelope<out T>(

        @Json(name = "headers")
        val headers: Headers,
        @Json(name = "body")
        val body: T
) {
    data class Headers(
            @Json(name = "X-WP-Total")
            val totalElements: Int
    )
}
