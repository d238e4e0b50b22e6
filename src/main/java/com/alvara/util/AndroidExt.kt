/*
 * Converts between units with the system display density. With a density of 2, 8.px is 16f and
 * 8.dp is 4f.
 */
package com.alvara.util

import android.content.res.Resources

val Int.px: Float get() = this * Resources.getSystem().displayMetrics.density

val Int.dp: Float get() = this / Resources.getSystem().displayMetrics.density
