/*
 * Robolectric tests of the link-to-download flow against a local server. A link is submitted and
 * its page read for a title, thumbnail and media source. The media is then saved into the download
 * folder and handed to the player, while image-only pages go to the image post screen. setUp fakes
 * media durations, grants storage permission and serves bodies of known sizes, so a saved file can
 * be matched to its source by length. The helpers submit, fetch and download each wrap the wait
 * their step needs.
 */
package com.telnovia.starmakdown

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.github.lzyzsd.circleprogress.CircleProgress
import com.github.rtoshiro.view.video.FullscreenVideoLayout
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same folder that GalleryActivity lists.
     */
    private val saved get() = File(Environment.getExternalStorageDirectory(), app.getString(R.string.folderName))

    @Before
    fun setUp() {
        server = LocalServer()
        // Every media source reports a 10 000 ms duration with no preparation delay, so the player
        // can prepare and play any path.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // Granted up front so that submit gets past the permission check; one test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        server.route("/thumb.png", 200, pngBytes)
        // Lengths of 40 000 and 30 000 bytes tell the saved mp4 and mp3 apart.
        server.route("/media/song.mp4", 200, ByteArray(40_000) { 7 })
        server.route("/media/song.mp3", 200, ByteArray(30_000) { 3 })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the controller, not the activity, so tests can pause, resume or recreate it.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.input() = findViewById<EditText>(R.id.inputUrlET)

    private fun MainActivity.submit(text: String) {
        input().setText(text)
        findViewById<View>(R.id.submitBTN).performClick()
        // 350 ms of virtual time lets the click's posted work and any snackbar run.
        idleFor(350)
    }

    /** Submits the link and waits until the page has been read. */
    private fun MainActivity.fetch(link: String) {
        submit(link)
        // The progress dialog is null until a fetch starts, and null == false is false, so this
        // waits for a dialog that exists and is hidden.
        idleUntil("the fetch of $link") { progressDialog?.isShowing == false }
        // A further 200 ms lets results posted after the dialog closes reach the views.
        idleFor(200)
    }

    /** Taps download and waits for the play button; returns the file saved. */
    private fun MainActivity.download(): File {
        // Files present before the tap are excluded; single then throws if the download produced
        // no new file or more than one.
        val before = saved.listFiles()?.toSet() ?: emptySet()
        findViewById<View>(R.id.downloadBTN).performClick()
        // A visible play button is taken as the end of the download.
        idleUntil("the download") { findViewById<View>(R.id.playBTN).visibility == View.VISIBLE }
        return saved.listFiles()!!.single { it !in before }
    }

    /**
     * The page has an og:title, a video poster at the served thumbnail and one source; the tests
     * expect the title and source to be taken from it.
     */
    private fun videoPage(title: String, source: String) = """<html><head>
        <meta property="og:title" content="$title"></head>
        <body><video poster="${server.base}/thumb.png"><source src="$source"></video></body></html>"""

    /**
     * Every short page carries the og:title Short; og:image and the body vary per test.
     */
    private fun shortPage(ogImage: String, body: String) = """<html><head>
        <meta property="og:title" content="Short"><meta property="og:image" content="$ogImage"></head>
        <body>$body</body></html>"""

    private fun skipClipboard(): Boolean =
        MainActivity::class.java.getDeclaredField("skipClipboard").apply { isAccessible = true }.getBoolean(null)

    @Test
    fun autoDetectionSwitchIsSavedRestoredAndSubmitsTheClipboardLink() {
        val first = launch().get()
        // Switching on must update the label text, its colour and the isAutoFetch preference.
        first.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        val text = first.findViewById<TextView>(R.id.autoFetchTV)
        assertEquals("Auto Detection: ON", text.text.toString())
        assertEquals(app.resources.getColor(R.color.on), text.currentTextColor)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAutoFetch", false))

        server.page("/site/v1", videoPage("From clipboard", "${server.base}/media/song.mp4"))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the link inside other words, so only the link part may be used.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "Listen ${server.base}/site/v1"))
        // A second launch must restore the switch from the preference and, with it on, fetch the
        // clipboard link.
        val controller = launch()
        val second = controller.get()
        assertTrue(second.findViewById<SwitchCompat>(R.id.switchCompat).isChecked)
        assertEquals("Auto Detection: ON", second.findViewById<TextView>(R.id.autoFetchTV).text.toString())
        idleUntil("the clipboard link's title") {
            second.findViewById<TextView>(R.id.songNameTV).text.toString() == "From clipboard"
        }
        second.download()
        // Once a download has finished, the flag is set, and the next resume must leave the
        // emptied input alone.
        assertTrue(skipClipboard())
        second.input().setText("")
        controller.pause().resume()
        idleFor(500)
        assertEquals("", second.input().text.toString())
        // After a new clip is set, the next resume must put the link in the input again.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "${server.base}/site/v1"))
        controller.pause().resume()
        assertEquals("${server.base}/site/v1", second.input().text.toString())

        // Switching off greys the label and stores false.
        second.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        assertEquals("Auto Detection: OFF", second.findViewById<TextView>(R.id.autoFetchTV).text.toString())
        assertEquals(app.resources.getColor(R.color.grey), second.findViewById<TextView>(R.id.autoFetchTV).currentTextColor)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAutoFetch", true))
    }

    @Test
    fun discardClearsTheInput() {
        val main = launch().get()
        main.input().setText("something")
        // 150 ms lets the click's posted work run before the check.
        main.findViewById<View>(R.id.discardBTN).performClick()
        idleFor(150)
        assertEquals("", main.input().text.toString())
    }

    @Test
    fun submitChecksInputBaseNetworkAndPermission() {
        val main = launch().get()
        // An empty input gets the check-string snackbar.
        main.submit("")
        assertEquals(app.getString(R.string.stringCheck), snackbarText(main))
        // A link outside the accepted base gets the not-valid snackbar; the extra second lets it
        // appear.
        main.submit("https://example.com/other")
        idleFor(1000)
        assertEquals(app.getString(R.string.notValidURL), snackbarText(main))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the connectivity check return false, so the no-internet
        // snackbar is expected.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.submit("${server.base}/site/v1")
        idleFor(1000)
        assertEquals(app.getString(R.string.noInternet), snackbarText(main))

        // Without storage permission, submit must ask for it with request code 111 instead of
        // fetching.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.submit("${server.base}/site/v1")
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(111, request.requestCode)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
    }

    @Test
    fun videoPageIsFetchedDownloadedAndPlayed() {
        server.page("/site/v1", videoPage("My song", "${server.base}/media/song.mp4"))
        val main = launch().get()
        // The link sits inside other text and must still be found.
        main.fetch("Hear this: ${server.base}/site/v1")
        assertEquals("My song", main.findViewById<TextView>(R.id.songNameTV).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.downloadBTN).visibility)
        // The thumbnail loads in the background, so the test waits for a drawable.
        idleUntil("the thumbnail") { main.findViewById<ImageView>(R.id.thumbnailIMG).drawable != null }

        val file = main.download()
        // The saved name is digits followed by the media extension.
        assertTrue(file.name.matches(Regex("\\d+\\.mp4")))
        // The byte count matches the served body, showing the whole file arrived.
        assertEquals(40_000, file.length().toInt())
        assertEquals(100, main.findViewById<CircleProgress>(R.id.circleProgress).progress)
        assertTrue(skipClipboard())
        // The saved file is announced to the media scanner by path.
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(file.path, scan.data!!.path)

        main.findViewById<View>(R.id.playBTN).performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // The player receives the file path under "uri" and the thumbnail address under
        // "thumbnailUrl".
        assertEquals(file.path, play.getStringExtra("uri"))
        assertEquals("${server.base}/thumb.png", play.getStringExtra("thumbnailUrl"))

        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup()
        val player = controller.get()
        // For a video the audio image stays gone.
        assertEquals(View.GONE, player.findViewById<View>(R.id.audioIV).visibility)
        idleFor(200)
        val layout = player.findViewById<FullscreenVideoLayout>(R.id.player)
        // Playback must start on its own, stop when the activity pauses and start again when it
        // resumes.
        assertTrue(layout.isPlaying)
        controller.pause()
        assertFalse(layout.isPlaying)
        controller.resume()
        assertTrue(layout.isPlaying)
    }

    @Test
    fun audioPageSavesMp3AndPlayerShowsItsThumbnail() {
        // This page has no og tags, only an img for the thumbnail and an mp3 source.
        server.page("/site/a1", """<html><body><img src="${server.base}/thumb.png">
            <audio><source src="${server.base}/media/song.mp3"></audio></body></html>""")
        val main = launch().get()
        main.fetch("${server.base}/site/a1")
        val file = main.download()
        assertTrue(file.name.endsWith(".mp3"))
        assertEquals(30_000, file.length().toInt())
        main.findViewById<View>(R.id.playBTN).performClick()
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // For audio the image view is shown and filled with the thumbnail.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.audioIV).visibility)
        idleUntil("the audio thumbnail") { player.findViewById<ImageView>(R.id.audioIV).drawable != null }
    }

    @Test
    fun pagesWithoutMediaOpenTheImagePostOrSayNotAVideo() {
        // p1 has only an og:image and is expected to open the image post; p2 has neither an image
        // nor media.
        server.page("/site/p1", """<html><head><meta property="og:image" content="${server.base}/thumb.png"></head><body></body></html>""")
        server.page("/site/p2", "<html><head><title>none</title></head><body><p>text</p></body></html>")
        // One short page has an image og:image and an empty body; the other has an empty og:image.
        server.page("/s/img", shortPage("${server.base}/photo.png", ""))
        server.page("/s/empty", shortPage("", ""))
        val main = launch().get()
        for (link in listOf("/site/p1", "/s/img")) {
            main.fetch("${server.base}$link")
            val post = shadowOf(main).nextStartedActivity
            assertEquals(ImagePostSaveActivity::class.java.name, post.component!!.className)
            // The image address passed on is absolute, starting with the server base.
            assertTrue(post.getStringExtra("imgUrl")!!.startsWith(server.base))
        }
        for (link in listOf("/site/p2", "/s/empty")) {
            main.fetch("${server.base}$link")
            idleFor(1000)
            assertEquals(app.getString(R.string.notVideoUrl), snackbarText(main))
            // A page without media also clears the input.
            assertEquals("", main.input().text.toString())
        }
    }

    @Test
    fun shortLinksTakeTheirSourceFromTheOgImageKind() {
        // The og:image address decides the source. A production image with audio and video yields
        // the mp3, and a cover image yields the video. A built cover with no media tags maps to a
        // static file: cover_built.jpg gives /static/files/built.mp4.
        val audio = """<audio><source src="${server.base}/media/song.mp3"></audio>"""
        val video = """<video><source src="${server.base}/media/song.mp4"></video>"""
        server.page("/s/pa", shortPage("${server.base}/production/t.jpg", audio + video))
        server.page("/s/pv", shortPage("${server.base}/production/t.jpg", video))
        server.page("/s/cv", shortPage("${server.base}/cover_t.jpg", video))
        server.page("/s/cb", shortPage("${server.base}/improxy/tools/im/0/files/cover_built.jpg", ""))
        server.route("/static/files/built.mp4", 200, ByteArray(1000) { 1 })
        val main = launch().get()
        val expected = listOf("/s/pa" to "/media/song.mp3", "/s/pv" to "/media/song.mp4",
            "/s/pa" to "/media/song.mp3", "/s/cv" to "/media/song.mp4", "/s/cb" to "/static/files/built.mp4")
        for ((link, media) in expected) {
            main.fetch("${server.base}$link")
            assertEquals("Short", main.findViewById<TextView>(R.id.songNameTV).text.toString())
            // Only requests made after this point count, so each check sees just this download's
            // fetch.
            val before = server.requested.size
            val file = main.download()
            assertTrue("$link fetched $media", media in server.requested.drop(before))
            // The saved extension must match the media's, e.g. mp3 for /media/song.mp3.
            assertTrue("$link saved as ${file.name}", file.name.endsWith(media.substringAfterLast('.')))
        }
    }

    @Test
    fun failedParseOrFetchClosesTheDialogWithAMessage() {
        // An audio page with no image is expected to count as not a video.
        server.page("/site/noimg", """<html><body><audio><source src="${server.base}/media/song.mp3"></audio></body></html>""")
        val main = launch().get()
        main.fetch("${server.base}/site/noimg")
        assertEquals(app.getString(R.string.notVideoUrl), snackbarText(main))
        // With the server gone the fetch cannot connect, and the no-internet snackbar is expected.
        server.stop()
        main.fetch("${server.base}/site/v1")
        idleFor(1000)
        assertEquals(app.getString(R.string.noInternet), snackbarText(main))
    }

    @Test
    fun rotationRecreatesTheScreenWithItsInput() {
        val controller = launch()
        controller.get().input().setText("${server.base}/site/v1")
        // recreate rebuilds the activity as a rotation would; the typed link must survive.
        controller.recreate()
        assertEquals("${server.base}/site/v1", controller.get().input().text.toString())
    }

    @Test
    fun failedDownloadsBringTheButtonBackAndMissingSourceToasts() {
        // "gone" points at a media path that has no route; "nosrc" has a video without a source
        // tag.
        server.page("/site/gone", videoPage("Gone", "${server.base}/media/missing.mp4"))
        server.page("/site/nosrc", """<html><body><video poster="${server.base}/thumb.png"></video></body></html>""")
        val main = launch().get()
        main.fetch("${server.base}/site/gone")
        main.findViewById<View>(R.id.downloadBTN).performClick()
        // The button hides as soon as the download starts, comes back when it fails, and play
        // stays invisible.
        assertEquals(View.GONE, main.findViewById<View>(R.id.downloadBTN).visibility)
        idleUntil("the failed download") { main.findViewById<View>(R.id.downloadBTN).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.playBTN).visibility)

        main.fetch("${server.base}/site/nosrc")
        main.findViewById<View>(R.id.downloadBTN).performClick()
        // With no source address, tapping download shows a toast at once instead of starting a
        // download.
        assertEquals("StarMaker server down please try after sometime..", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imagePostShowsAndSavesTheImage() {
        // The photo is served with the same PNG bytes as the thumbnail.
        server.route("/photo.png", 200, pngBytes)
        val intent = Intent(app, ImagePostSaveActivity::class.java).putExtra("imgUrl", "${server.base}/photo.png")
        val post = Robolectric.buildActivity(ImagePostSaveActivity::class.java, intent).setup().get()
        idleUntil("the picture") { post.findViewById<ImageView>(R.id.userProfilePic).drawable != null }
        val button = post.findViewById<View>(R.id.downloadBTN)
        button.performClick()
        idleUntil("the save") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image Saved Please check your Gallery..", ShadowToast.getTextOfLatestToast())
        val folder = File(Environment.getExternalStorageDirectory(), app.getString(R.string.folderNameImage))
        val file = folder.listFiles()!!.single()
        // The file is named .jpeg yet keeps the served byte count exactly.
        assertTrue(file.name.matches(Regex("\\d+\\.jpeg")))
        assertEquals(pngBytes.size.toLong(), file.length())
        assertEquals(file.path, shadowOf(app).broadcastIntents.last().data!!.path)
        // After 450 ms the download button must be gone.
        idleFor(450)
        assertEquals(View.GONE, button.visibility)
        // Clearing the flag first shows that leaving the image post sets it again.
        MainActivity.setSkipClipboard(false)
        // Navigating up must both set skipClipboard and finish the screen.
        post.onSupportNavigateUp()
        assertTrue(skipClipboard())
        assertTrue(post.isFinishing)
    }

    @Test
    fun imagePostErrorKeepsTheButton() {
        // nothing.png has no route, so the save fails.
        val intent = Intent(app, ImagePostSaveActivity::class.java).putExtra("imgUrl", "${server.base}/nothing.png")
        val post = Robolectric.buildActivity(ImagePostSaveActivity::class.java, intent).setup().get()
        val button = post.findViewById<View>(R.id.downloadBTN)
        button.performClick()
        idleUntil("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error! Image Not Saved!", ShadowToast.getTextOfLatestToast())
        // After the failure the button stays visible for another try.
        assertEquals(View.VISIBLE, button.visibility)
        // Back must also set skipClipboard, as navigating up does.
        post.onBackPressed()
        assertTrue(skipClipboard())
    }
}
