/*
 * Appends text through a builder lambda and makes everything it added a clickable link to the
 * given URL.
 */
package com.alvara.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan

fun SpannableStringBuilder.url(url: String, builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    val span = URLSpan(url)
    val startPosition = length
    builderAction()
    // The span runs from the length before the lambda to the length after it. With a length of 5
    // and "abc" appended, the span covers 5 to 8.
    this.setSpan(span, startPosition, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
