/*
 * Lets callers observe LiveData with a plain Kotlin lambda, which is wrapped in an Observer bound
 * to the owner's lifecycle.
 */
package com.alvara.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

@MainThread
fun <T> observe(data: LiveData<T>, owner: LifecycleOwner, func: (T) -> Unit) = data.observe(owner, Observer { func(it) })
