/*
 * Robolectric tests of the main screen's navigation drawer, options menu and back-press exit
 * dialog. Each test gets a fresh MainActivity and its own local server. pick opens the drawer,
 * fires one menu item, checks that the drawer closes and returns the started intent. The exit
 * tests serve a two-row sheet and check that the dialog grid fills from it and caches it under
 * AppLOGO. They then make the sheet fail and check that the cached rows still show.
 */
package com.telnovia.starmakdown

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.telnovia.starmakdown.config.ObjectCache
import com.telnovia.starmakdown.model.MoreAppItem
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerMenuAndExitTest {
    /**
     * Created per test and stopped in tearDown, so routes set in one test never carry into
     * another.
     */
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /**
     * The web store page for this package; it is expected in the share text and as the rate-us
     * fallback.
     */
    private val store get() = "https://play.google.com/store/apps/details?id=${app.packageName}"
    /**
     * Two rows, each a name, an icon path and a link; later the test checks the names and that row
     * 1 opens the lyrics link.
     */
    private val sheet = """{"values": [["Tuner", "ICON/t.png", "https://apps.example/tuner"],
        ["Lyrics", "ICON/l.png", "https://apps.example/lyrics"]]}"""

    @Before
    fun setUp() {
        server = LocalServer()
        // setup drives the activity to resumed, so the drawer and menu exist before any test
        // touches them.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun drawer() = main.findViewById<DrawerLayout>(R.id.drawer_layout)

    /** Robolectric draws no frames: step the drawer's slide as frames would, then tell if it is closed. */
    private fun drawerClosed(): Boolean {
        // 40 steps of 16 ms give 640 ms of virtual time for the drawer to settle; each
        // computeScroll moves the slide one step.
        repeat(40) { idleFor(16); drawer().computeScroll() }
        return !drawer().isDrawerOpen(GravityCompat.START)
    }

    private fun pick(id: Int): Intent {
        // Passing false opens the drawer at once without animation, so the item is fired from a
        // fully open drawer.
        drawer().openDrawer(GravityCompat.START, false)
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        assertTrue(drawerClosed())
        // null if the item started no activity.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Adds a fake activity that accepts VIEW intents for the scheme, so intent resolution finds a
     * handler for it.
     */
    private fun handles(scheme: String, name: String) {
        val component = ComponentName("com.example.$name", "$name.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun drawerItemsOpenTheirScreensAndPages() {
        // Writes one file into the folder GalleryActivity lists, so the gallery has exactly one
        // row.
        val folder = File(Environment.getExternalStorageDirectory(), app.getString(R.string.folderName))
        folder.mkdirs()
        File(folder, "1000.mp4").writeText("v")
        val gallery = pick(R.id.nav_myGallery)
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        val galleryScreen = Robolectric.buildActivity(GalleryActivity::class.java, gallery).setup().get()
        val list = galleryScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals("1000.mp4", list.adapter.getItem(0))
        // Tapping row 0 must start the player with the file's full path under "uri".
        list.performItemClick(null, 0, 0)
        assertEquals("${folder.path}/1000.mp4", shadowOf(galleryScreen).nextStartedActivity.getStringExtra("uri"))

        // Activity checks are off by default, so the market intent is started even though nothing
        // handles it.
        assertEquals(Uri.parse("market://details?id=${app.packageName}"), pick(R.id.nav_rate_us).data)
        val policy = pick(R.id.nav_policy)
        assertEquals(PolicyActivity::class.java.name, policy.component!!.className)
        val policyScreen = Robolectric.buildActivity(PolicyActivity::class.java, policy).setup().get()
        val root = policyScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(app.getString(R.string.policy), (root.getChildAt(0) as TextView).text.toString())

        val chooser = pick(R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent under EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(store))
        assertEquals(Uri.parse("${server.base}/more"), pick(R.id.nav_more_apps).data)
        assertEquals(Uri.parse("${server.base}/other"), pick(R.id.nav_other_apps).data)
    }

    @Test
    fun rateUsFallsBackToTheWebStoreWithoutAMarketApp() {
        // With checks on, startActivity fails when no activity matches. Only an https handler is
        // added, so the market intent fails and rate-us must fall back to the web store page.
        shadowOf(app).checkActivities(true)
        handles("https", "browser")
        assertEquals(Uri.parse(store), pick(R.id.nav_rate_us).data)
    }

    @Test
    fun optionsMenuLaunchesTheSiteAppOrSaysItIsMissing() {
        // No app answers the launcher intent yet, so the not-installed snackbar is expected; 500
        // ms lets it appear.
        shadowOf(main).clickMenuItem(R.id.launchMlyBTN)
        idleFor(500)
        assertEquals(app.getString(R.string.notHaveApp), snackbarText(main))

        val component = ComponentName("com.starmakerinteractive.starmaker", "com.starmakerinteractive.starmaker.Main")
        // Once a launcher activity is registered under the site app's package, the same menu item
        // must start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        shadowOf(main).clickMenuItem(R.id.launchMlyBTN)
        assertEquals(component, shadowOf(main).nextStartedActivity.component)
    }

    private fun exitDialog(): Pair<AlertDialog, RecyclerView> {
        // Back with the drawer closed opens the exit dialog, taken as the newest AlertDialog.
        main.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        return dialog to dialog.findViewById(R.id.recyclerViewMoreApp)
    }

    @Test
    fun backClosesTheDrawerThenShowsTheExitDialogWithTheSheet() {
        drawer().openDrawer(GravityCompat.START, false)
        // With the drawer open, the first back press only closes it, so no dialog has been shown.
        main.onBackPressed()
        assertTrue(drawerClosed())
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty())

        server.page("/sheet", sheet)
        val (dialog, grid) = exitDialog()
        assertTrue(dialog.isShowing)
        // The grid starts empty because nothing is cached yet and the sheet arrives on a
        // background thread.
        assertEquals(0, grid.adapter!!.itemCount)
        idleUntil("the sheet") { grid.adapter!!.itemCount == 2 }
        // The fetched rows must also be stored, because the failing fetch below shows only what is
        // cached.
        val cached = ObjectCache(app).get("AppLOGO", MoreAppItem::class.java)
        assertEquals(listOf("Tuner", "Lyrics"), cached.map { it.name })
        // Lets the grid lay out, so position 1 has a view holder to click.
        idleFor(100)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(Uri.parse("https://apps.example/lyrics"), shadowOf(main).nextStartedActivity.data)
        dialog.findViewById<TextView>(R.id.txtcancel).performClick()
        assertFalse(dialog.isShowing)

        // From here the sheet answers with status 500.
        server.route("/sheet", 500, "down".toByteArray())
        val (second, secondGrid) = exitDialog()
        // Each back press builds a new dialog rather than reopening the old one.
        assertNotSame(dialog, second)
        // The two cached rows show at once and are still there after the error toast.
        assertEquals(2, secondGrid.adapter!!.itemCount)
        idleUntil("the sheet error") { ShadowToast.getTextOfLatestToast() == " Some Error occure " }
        assertEquals(2, secondGrid.adapter!!.itemCount)

        // The rate button closes the dialog and opens the market page for this package.
        second.findViewById<TextView>(R.id.txtrate).performClick()
        assertFalse(second.isShowing)
        assertEquals(Uri.parse("market://details?id=${app.packageName}"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun exitGoesHomeAndFinishes() {
        // With the server stopped first, the exit path runs after a sheet fetch that cannot
        // connect.
        server.stop()
        val (dialog, _) = exitDialog()
        idleUntil("the unreachable sheet") { ShadowToast.getTextOfLatestToast() == " Some Error occure " }
        dialog.findViewById<TextView>(R.id.txtexit).performClick()
        // Drains every started intent, since the exit button may start more than one; the home
        // intent must be among them.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_MAIN && it.hasCategory(Intent.CATEGORY_HOME) })
        assertTrue(main.isFinishing)
    }
}
