/*
 * Runs the splash screen under Robolectric with no ad loaded. It checks that MainActivity starts
 * only after roughly two seconds of main-looper time, and that it opens with auto detection off.
 */
package com.telnovia.starmakdown

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainAfterTwoSecondsWhenNoAdIsLoaded() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(1900)
        assertNull(shadowOf(splash).nextStartedActivity)
        // Together with the 1900 ms before, this totals 2100 ms, which places the splash delay
        // inside a 200 ms window.
        idleFor(200)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Auto Detection: OFF", main.findViewById<TextView>(R.id.autoFetchTV).text.toString())
    }
}
