/*
 * Reaches the launcher activity the way a device would, through the package manager's launch
 * intent, so the activity class comes from the manifest and not from this code. The server and the
 * waiting come from AppTest and idleUntil, as in the other tests.
 */
package com.alvara

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvara.ui.FeaturedPostsItem
import com.alvara.ui.PostAdapter
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: the host launches the manifest's launcher activity (MainApplication
 * first) against the blog server stand-in, waits for the first page, prints what the screen shows
 * and saves it as target/screen.png. The README's start command runs it; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // visible() attaches the window so its views get real sizes, which the drawing below
        // needs.
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.a_main_recycler)
        idleUntil {
            val adapter = recycler.adapter as PostAdapter
            // More than one child means post rows have been laid out below the featured row, not
            // just the row itself.
            adapter.mainItemCount > 0 && adapter.getItem(0) is FeaturedPostsItem && recycler.childCount > 1
        }
        println("== ${activity.title}")
        for (index in 0 until recycler.childCount) {
            println(texts(recycler.getChildAt(index)).joinToString(" | "))
        }
        val screen = activity.window.decorView
        // Sized to the decor view, so the bitmap covers the whole window including the toolbar;
        // the NATIVE graphics mode makes drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/screen.png")
    }

    /**
     * Depth-first, so texts come out in view order; empty texts are dropped, and views that are
     * neither text nor groups add nothing.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
