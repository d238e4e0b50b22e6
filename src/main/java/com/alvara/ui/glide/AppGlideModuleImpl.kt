/*
 * Registers the app with Glide's annotation processor, which generates the GlideApp entry point.
 */
package com.alvara.ui.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class AppGlideModuleImpl : AppGlideModule()
