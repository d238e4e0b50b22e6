package com.alvara.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * This lets callers pass a lambda instead of an Observer. It must be called on the main thread.
 */
@MainThread
fun <T> LiveData<T>.observe(owner: LifecycleOwner, func: (T) -> Unit) = observe(owner, Observer { func(it) })
