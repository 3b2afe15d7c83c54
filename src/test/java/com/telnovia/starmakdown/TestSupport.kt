/*
 * Gives the Robolectric tests a loopback HTTP server, plus helpers that step the paused main
 * looper and read the snackbar on screen. Creating a LocalServer starts it and points AppConfig's
 * short-link, site, more-apps, other-apps and sheet URLs at it. Tests then add routes, drive the
 * looper with idleFor or idleUntil, and call stop at the end.
 */
package com.telnovia.starmakdown

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.telnovia.starmakdown.config.AppConfig
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A local HTTP server for pages, images, media and the sheet: path -> (status, body). */
class LocalServer {
    /**
     * Synchronized because the server's handler reads it on the server's own thread while the test
     * thread writes it.
     */
    val routes = Collections.synchronizedMap(HashMap<String, Pair<Int, ByteArray>>())
    val requested = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            // An unrouted path gets a 404 with the body "missing", and it is still recorded in
            // requested.
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to "missing".toByteArray())
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        AppConfig.accessor.shortLinkBase = "$base/s/"
        AppConfig.accessor.siteUrl = "$base/site/"
        AppConfig.accessor.moreAppsUrl = "$base/more"
        AppConfig.accessor.otherAppsUrl = "$base/other"
        AppConfig.accessor.sheetUrl = "$base/sheet"
        MainActivity.setSkipClipboard(false)
    }

    fun page(path: String, html: String) = route(path, 200, html.toByteArray())
    fun route(path: String, status: Int, body: ByteArray) { routes[path] = status to body }
    fun stop() = server.stop(0)
}

/** A real PNG for thumbnails and image posts: one of the app's own placeholders. */
val pngBytes: ByteArray get() = File("src/main/res/drawable-xhdpi/btn_play.png").readBytes()

/** Runs the paused main looper in small steps until the condition holds. */
fun idleUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Each round advances looper time by 10 ms and sleeps 5 ms of real time so background
        // threads can post their results; the timeout counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The text of the snackbar showing in the activity's window, or null. */
fun snackbarText(activity: Activity): String? {
    fun find(view: View): String? {
        if (view.id == android.support.design.R.id.snackbar_text) return (view as TextView).text.toString()
        // Children are searched from last to first, so the topmost snackbar text wins when several
        // exist.
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) find(view.getChildAt(i))?.let { return it }
        return null
    }
    return find(activity.window.decorView)
}
