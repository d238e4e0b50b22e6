/*
 * Inflates a layout with this group's layout params without attaching the view, as adapters
 * require.
 */
package com.alvara.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(res: Int): View {
    return LayoutInflater.from(context).inflate(res, this, false)
}
