/*
 * Defines each post category as a singleton that carries a numeric id, a display title and an
 * optional drawable icon.
 */
package com.alvara.util

import androidx.annotation.DrawableRes
import com.alvara.R

/**
 * The icon defaults to null, so only Featured, Snapchat, Facebook and Instagram have one. Callers
 * must handle categories without an icon.
 */
sealed class PostCategory(val id: Int, val title: String, @DrawableRes val icon: Int? = null) {
    object Featured : PostCategory(566, "Featured", R.drawable.ic_featured)
    object Snapchat : PostCategory(552, "Snapchat", R.drawable.ic_snapchat)
    object Facebook : PostCategory(550, "Facebook", R.drawable.ic_facebook)
    object Instagram : PostCategory(551, "Instagram", R.drawable.ic_instagram)
    object _2D : PostCategory(27, "2D")
    object _3D : PostCategory(28, "3D")
    object FaceLenses : PostCategory(471, "Face lenses")
    object Creepy : PostCategory(29, "Creepy")
    object Entertainment : PostCategory(22, "Entertainment")
    object Funny : PostCategory(24, "Funny")
    object Games : PostCategory(29, "Games")
    object Memes : PostCategory(21, "Memes")
    object Overlay : PostCategory(31, "Overlay")
    object Sound : PostCategory(34, "Sound")
}
