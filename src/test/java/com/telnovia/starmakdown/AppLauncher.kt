/*
 * Stands in for opening the app. It resolves the launch intent from the manifest and builds that
 * activity. It then advances the main looper by 2.1 seconds of virtual time and follows one
 * activity start, if any. Next it prints the texts of visible views. Last, it renders the decor
 * view into a PNG at the screen size set by the qualifiers.
 */
package com.telnovia.starmakdown

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -q test -Dtest=AppLauncher`): starts the manifest's launcher activity as
 * a phone does, waits past the splash, prints the screen that shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var activity: Activity = start(launch)
        // Advancing the clock runs posted work with delays up to 2.1 seconds, so a start that the
        // first screen scheduled has been recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val next = shadowOf(activity).nextStartedActivity
        // Only one hop is followed; a null means the first activity is still the one on screen.
        if (next != null) activity = start(next)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("Showing: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        // The decor view has a size only because setup ran layout; createBitmap throws on a zero
        // width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/launcher.png")
        // The result of mkdirs is ignored because the folder may already exist from an earlier
        // run.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.path}")
    }

    private fun start(intent: Intent): Activity {
        // The intent must name an explicit component; asSubclass throws ClassCastException if that
        // class is not an Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun printTexts(view: View) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
