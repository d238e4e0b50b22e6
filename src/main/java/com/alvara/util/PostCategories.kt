/*
 * Lists the post categories in display order and indexes them by numeric id for lookup.
 */
package com.alvara.util

val categories = listOf(
    PostCategory.Featured, PostCategory.Snapchat, PostCategory.Facebook, PostCategory.Instagram,
    PostCategory._2D, PostCategory._3D, PostCategory.FaceLenses, PostCategory.Creepy,
    PostCategory.Entertainment, PostCategory.Funny, PostCategory.Games, PostCategory.Memes,
    PostCategory.Overlay, PostCategory.Sound
)

/**
 * Maps each category id to its category.
 */
val categoryMap = categories.associateBy(PostCategory::id)
