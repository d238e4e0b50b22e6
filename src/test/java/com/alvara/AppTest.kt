/*
 * Gives each Robolectric test the app as it starts itself, pointed at a local blog server, and
 * collects what gets reported to Sentry. Subclasses inherit the hooks: before each test the base
 * address property is set and a Sentry callback is added, and after it Koin is stopped. BlogServer
 * starts the server process once per JVM, and idleUntil and snackbar let tests wait for and read
 * what the main thread shows.
 */
package com.alvara

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.sentry.Sentry
import io.sentry.event.Event
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as it joins itself (MainApplication, Koin) against the blog server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Events that ErrorHandler reported to Sentry during the test. */
    val reported = mutableListOf<Event>()

    @Before
    fun pointAtServer() {
        // Set before the test builds any activity, so the app picks up this base address; a test
        // may clear it to fall back to the default.
        System.setProperty("alvara.baseUrl", BlogServer.baseUrl)
        // The callback returns the result of add, which is true, so recording an event does not
        // stop it from being sent.
        Sentry.getStoredClient().addShouldSendEventCallback { reported.add(it) }
    }

    // Koin 2 refuses a second start in one JVM, and Robolectric makes a new MainApplication per test.
    @After
    fun stop() = stopKoin()
}

/**
 * The blog server stand-in (stubs/blog/server.py), started once on a free port of this machine.
 */
object BlogServer {
    val baseUrl: String by lazy {
        // The server's error output goes to the test output so that its failures show.
        val process = ProcessBuilder("python3", "stubs/blog/server.py").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server prints its first line, expected as "port " and a number; the
        // text after that prefix becomes the port.
        val port = process.inputStream.bufferedReader().readLine().removePrefix("port ")
        "http://127.0.0.1:$port/wp-json/wp/v2/"
    }
}

/**
 * Lets the main looper run, as a device would, until the condition holds.
 */
fun idleUntil(condition: () -> Boolean) {
    // Ten-second limit; once it passes, check throws IllegalStateException with "Timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        // The pause lets background threads, such as network loads, make progress between passes.
        Thread.sleep(10)
    }
}

/**
 * The text of the snackbar that the activity shows, or null while it shows none.
 */
fun snackbar(shown: Activity) = shown.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text
