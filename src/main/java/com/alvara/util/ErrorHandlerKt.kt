package com.alvara.util

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Only DNS failures and timeouts count. Other IOExceptions are treated as unexpected.
 */
fun Throwable.isNetworkRelated() = this is UnknownHostException || this is SocketTimeoutException
