/*
 * Reports unexpected errors to Sentry and prints their stack trace. Cancellations, unknown hosts
 * and socket timeouts are skipped.
 */
package com.alvara.util

import io.sentry.Sentry
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

object ErrorHandler {
    fun handle(e: Throwable) {
        if (e is CancellationException || e.isNetworkRelated()) return
        e.printStackTrace()
        Sentry.capture(e)
    }
}

/**
 * Only these two exception types count as network-related; other I/O errors do not.
 */
fun Throwable.isNetworkRelated() = this is UnknownHostException || this is SocketTimeoutException
