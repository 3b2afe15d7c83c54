/*
 * Takes a shared link, typed or read from the clipboard, fetches its web page, picks an audio or
 * video source or an image out of the HTML, and saves media to external storage. The submit
 * handler checks permission, input and network before fetchMediaPage parses the page and arms the
 * download button, whose click runs downloadMedia. Fields carry state between these steps:
 * progressDialog opens on submit and the fetch closes it, fileExtension and imageUrl set by the
 * fetch feed the download and the player, and downloadUri links the download callbacks. Back opens
 * an exit dialog listing apps from a remote sheet.
 */
package com.telnovia.starmakdown

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.github.lzyzsd.circleprogress.CircleProgress
import com.telnovia.starmakdown.model.MoreAppItem
import com.telnovia.starmakdown.config.AppConfig
import com.telnovia.starmakdown.config.ObjectCache
import com.telnovia.starmakdown.config.UrlFetchTask
import java.io.File
import java.util.ArrayList
import java.util.regex.Pattern
import org.jsoup.nodes.Document
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, UrlFetchTask.FetchListener {

    // Auto Fetch Control Variables
    private lateinit var prefs: SharedPreferences
    /**
     * Mirrors the isAutoFetch preference, which is read again from prefs in onCreate and in each
     * onResume before deciding whether to auto-submit the clipboard link.
     */
    private var autoFetch: Boolean = false

    /**
     * The initial value stays only until a fetch assigns one. The fetch sets it from og:image, a
     * video poster or the first img, and the thumbnail load, the image-post screen and the
     * player's thumbnailUrl extra all read it.
     */
    var imageUrl: String = "https://www.google.com/search?client=ubuntu&channel=fs&tbm=isch&sa=1&ei=vZtQW4uVHoHzvATTzpLABw&q=no+thumbnail+image&oq=no+thumbnail+image&gs_l=img.3..0j0i24k1l7.3384.7428.0.7700.12.12.0.0.0.0.233.2182.0j10j2.12.0....0...1c.1.64.img..0.12.2175...0i67k1j0i7i30k1j0i7i5i30k1j0i8i7i30k1.0.XjYLspSjHrA#imgdii=XjCtPX8Zt8M61M:&imgrc=CeyMMshSsxf_mM:"

    private lateinit var moreAppsRecycler: RecyclerView
    private lateinit var moreAppsLayout: RelativeLayout
    /**
     * This is the same list instance that MoreAppAdapter holds, so parseMoreApps can clear and
     * refill it in place and then only needs to notify the adapter.
     */
    private lateinit var moreApps: ArrayList<MoreAppItem>
    private var moreAppsAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Created in onCreate. parseMoreApps writes the list under the key AppLOGO, and showExitDialog
     * reads it back from there.
     */
    private var logoCache: ObjectCache? = null

    private lateinit var interstitialAd: InterstitialAd
    private lateinit var bannerAd: AdView
    private lateinit var urlInput: EditText
    private lateinit var autoFetchSwitch: SwitchCompat
    private lateinit var autoFetchText: TextView

    private lateinit var submitButton: ImageView
    /**
     * Holds the last clipboard text that contained shortLinkBase or siteUrl. Other clips leave it
     * unchanged, and it stays empty until one of them matches.
     */
    private var clipboardUrl: String = ""
    /**
     * Kept so that onResume can remove the listener it added on the previous resume before it adds
     * a new one.
     */
    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    /**
     * Set from the page's og:title. A page without one leaves the previous fetch's title in place.
     */
    private var songName: String? = null
    private lateinit var downloadButton: ImageView
    private lateinit var playButton: ImageView
    /**
     * A new instance replaces this on each downloadMedia call.
     */
    private lateinit var downloader: com.e.a.i
    /**
     * Target path of the current save. It is assigned in downloadMedia before the request is
     * passed on, and the callbacks read it for the media scan and for the player's uri extra.
     */
    private lateinit var downloadUri: Uri
    private lateinit var progressView: CircleProgress

    private lateinit var parentLayout: LinearLayout
    private lateinit var fadeAnimation: Animation
    /**
     * fetchMediaPage sets this to .mp3 for audio sources and .mp4 otherwise, and downloadMedia
     * appends it to the file name, so the extension always comes from the most recent fetch.
     */
    private var fileExtension: String = ".mp4"
    /**
     * A new dialog is created on each submit that passes the network check. fetchMediaPage
     * dismisses it with !! on each of its outcomes, so a fetch must only start after this field
     * has been assigned.
     */
    var progressDialog: ProgressDialog? = null

    companion object {
        /**
         * Shared by the whole process. The single-argument download callback sets it to true, any
         * clipboard change sets it to false, and onResume skips the clipboard check and
         * auto-submit while it is true.
         */
        private var skipClipboard = false
        fun setSkipClipboard(skip: Boolean) {
            skipClipboard = skip
        }
    }

    /**
     * Receives the result of the UrlFetchTask started in loadMoreApps. A null result is ignored,
     * so the exit dialog keeps whatever list it already shows.
     */
    override fun onSuccess(result: JSONObject?) {
        if (null != result)
            parseMoreApps(result)
    }

    /**
     * Shows a short toast for any failed fetch of the app sheet. The error itself is not
     * inspected.
     */
    override fun onError(error: VolleyError?) {
        Toast.makeText(this, " Some Error occure ", Toast.LENGTH_SHORT).show()
    }

    /**
     * Expects a values array whose rows are arrays of at least three strings. The list is rebuilt
     * only when its size differs from the row count or when it is empty. With 6 cached items and 6
     * rows nothing is rebuilt; with 6 items and 7 rows the list is cleared, refilled and stored in
     * logoCache. The adapter is notified in both cases. Any exception, such as a missing key or a
     * short row, is logged and stops the update at the point where it failed.
     */
    private fun parseMoreApps(jsonResponse: JSONObject) {
        try {
            Log.d("TFDJgg", "JSONException arrry $jsonResponse")

            val jsonArray = jsonResponse.getJSONArray("values")
            Log.d("DFBHJVFHJ", jsonArray.length().toString())
            if (!(moreApps.size == jsonArray.length() && moreApps.size != 0)) {
                moreApps.clear()
                for (i in 0 until jsonArray.length()) {
                    // Row columns go to the MoreAppItem constructor in the order 1, 0, 2.
                    moreApps.add(
                        MoreAppItem(
                            jsonArray.getJSONArray(i).getString(1),
                            jsonArray.getJSONArray(i).getString(0),
                            jsonArray.getJSONArray(i).getString(2)
                        )
                    )
                }
                logoCache!!.put("AppLOGO", moreApps)
            }
            // Notifies the RecyclerView that showExitDialog set up most recently.
            moreAppsRecycler.adapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.d("TFDJ", "JSONException arrry $e")
        }
    }

    /**
     * Collects every http, https, ftp or file URL in the text, then returns the first one that
     * contains shortLinkBase or siteUrl. It returns an empty string when none does, and the submit
     * handler's Patterns.WEB_URL check does not accept that value.
     */
    private fun findFirstUrl(text: String): String {
        // The final character class leaves out trailing punctuation such as a period, comma,
        // question mark or exclamation mark. For example, a match that would end in "/c." stops
        // before the period.
        val urlRegex =
            "\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"
        val p = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE)
        val m = p.matcher(text)
        val urls = ArrayList<String>()
        var url: String
        while (m.find()) {
            val matchStart = m.start(0)
            val matchEnd = m.end(0)
            // now you have the offsets of a URL match
            url = text.substring(matchStart, matchEnd)
            urls.add(url)
        }
        var result: String
        for (s in urls) {
            result = s
            // Earlier URLs win: if the text holds two matching links, only the first one is
            // returned.
            if (result.contains("${AppConfig.accessor.shortLinkBase}") ||
                result.contains("${AppConfig.accessor.siteUrl}") ||
                result == "${AppConfig.accessor.shortLinkBase}" ||
                result.contains("${AppConfig.accessor.siteUrl}")) {
                return result
            }
            Log.d("YRYTTB", s)
        }
        return ""
    }

    // fetch HTML Webpage Task
    private fun fetchMediaPage(url: String) {
        // Loads the page as a string with Ion. In the callback it picks a media source from the
        // HTML into the local srcUrl, a thumbnail into imageUrl and the title into songName, then
        // shows the download button. Pages that hold only an image are handed to
        // ImagePostSaveActivity instead. Every path ends by dismissing progressDialog.
        com.koushikdutta.ion.Ion.with(this)
            .load(url)
            .asString()
            .setCallback(object : com.koushikdutta.async.future.FutureCallback<String> {
                // A null result is treated as no connection by the else branch at the end,
                // whatever the exception e holds.
                override fun onCompleted(e: Exception?, result: String?) {
                    Log.d("RRRT55B", "$result")
                    if (result != null) {
                        val doc: Document = org.jsoup.Jsoup.parse(result)
                        val body = doc.body()
                        val head = doc.head()

                        Log.d("RRRTTRG3rB", body.html())
                        Log.d("RRRTTRG3rD", doc.html())
                        Log.d("RRRTTRG3rR", result)
                        Log.d("RRRTTRG3rH", head.toString())
                        var keyTag = "meta"
                        var videoUrl = ""
                        // Buffer for the media source, created once per fetch. The download click
                        // listener set below captures it and reads it only when clicked.
                        var srcUrl = StringBuilder()
                        var requestUrl = url

                        try {

                            // Short links are judged by their og:image URL. A path containing
                            // production or /cover_ means media, any other non-empty image means
                            // an image post, and no og:image means the link is rejected.
                            if (requestUrl.contains("${AppConfig.accessor.shortLinkBase}")) {
                                // Reset first so that an og:image from an earlier fetch cannot
                                // carry over into this one. If there are several og:image tags,
                                // the last one wins.
                                imageUrl = ""
                                for (metaTag in doc.head().select(keyTag)) {
                                    val s: String = metaTag.attr("content")
                                    val key = metaTag.attr("property")
                                    Log.d("RRRTTRG", key)
                                    Log.d("RRRTTRGr", s)
                                    when (key) {
                                        "og:image" -> {
                                            imageUrl = s
                                            Log.d("RRRTTimgUrl", imageUrl)
                                        }
                                    }
                                }

                                if (imageUrl.contains("production") ||
                                    imageUrl.contains("/cover_")) {
                                    // For production images an audio tag takes priority over
                                    // video, and only the source of the first audio element is
                                    // used. Without audio, the src comes from the first source
                                    // element under the video tags that has one.
                                    if (imageUrl.contains("production")) {
                                        if (body.getElementsByTag("audio").size > 0) {
                                            var element = body.getElementsByTag("audio").get(0)
                                            fileExtension = ".mp3" // save audio file extensions
                                            srcUrl.append(element.select("source").attr("src"))
                                            Log.d("RRRTTIMG", imageUrl)
                                            Log.d("TUTUY", "Called1")
                                            Log.d("RRRTTIMG388", srcUrl.toString())
                                            Log.d("RR66TIMG", "Audio TAG")
                                        } else {
                                            Log.d("RR66T568IMG", body.getElementsByTag("video").toString())
                                            Log.d("TUTUY", "Called2")
                                            var videoElement = body.getElementsByTag("video")
                                            var videoElementSrc =
                                                videoElement.select("source")
                                            srcUrl.append(videoElementSrc.attr("src"))
                                            fileExtension = ".mp4" // save video file extensions
                                            Log.d("R6videoUrl3", srcUrl.toString())
                                            Log.d("R6videoUrl34", videoElement.toString())
                                            Log.d("R6videoUrl35", videoElementSrc.toString())
                                        }
                                    } else if (body.getElementsByTag("video").size > 0) {
                                        var videoElementSrc = body.getElementsByTag("video").select("source")
                                        Log.d("RR6i9IMG", videoElementSrc.toString())
                                        srcUrl.append(videoElementSrc.attr("src"))
                                        fileExtension = ".mp4" // save video file extensions
                                        Log.d("RR66T56889IMG", srcUrl.toString())
                                    } else {

                                        // With no video tag, the source is derived from the image
                                        // URL by replacing text. For example,
                                        // improxy/tools/im/0/files/x/cover_y.jpg becomes
                                        // static/files/x/y.mp4. Each replace changes every
                                        // occurrence of its text.
                                        srcUrl.append(
                                            imageUrl
                                                .replace("improxy", "static")
                                                .replace("tools/im/0/files", "files")
                                                .replace("cover_", "")
                                                .replace(".jpg", ".mp4")
                                        )
                                        fileExtension = ".mp4" // save video file extensions
                                        Log.d("R6videoUrl3", srcUrl.toString())
                                    }
                                    Log.d("RRRTTIMG", imageUrl)
                                    Log.d("TUTUY", "Called1")
                                    Log.d("RRRTTIMG3", videoUrl)
                                    Log.d("RR66TIMG", "VIDEO TAG")
                                } else if (imageUrl != "") {
                                    // The image post opens in ImagePostSaveActivity after a 100 ms
                                    // delay, and the dialog is closed inside the posted block. The
                                    // shared steps after this when still run for this page.
                                    Handler().postDelayed({
                                        val i = Intent(this@MainActivity, ImagePostSaveActivity::class.java)
                                        i.putExtra("imgUrl", imageUrl)
                                        startActivity(i)
                                        progressDialog!!.dismiss()
                                    }, 100)
                                } else {
                                    Log.d("RR66TIMG29", "PHOTO TAG")
                                    Handler().postDelayed({
                                        urlInput.text = null
                                    }, 50)
                                    progressDialog!!.dismiss()
                                    downloadButton.visibility = View.GONE

                                    Snackbar.make(
                                        parentLayout, resources.getString(R.string.notVideoUrl),
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                }
                            } else if (body.getElementsByTag("video").size > 0) {
                                var element = body.getElementsByTag("video").get(0)
                                fileExtension = ".mp4" // save video file extensions
                                imageUrl = element.attr("poster")
                                var videoElementSrc = element.select("source")
                                srcUrl.append(videoElementSrc.attr("src"))
                                Log.d("RRRTTIMGrr", imageUrl)
                                Log.d("RRRTTIMGrre", videoElementSrc.toString())
                                Log.d("TUTUY", "Called1")
                                Log.d("RRRTTIMG390", videoUrl)
                                Log.d("RRRTTIMG3901", srcUrl.toString())
                                Log.d("RR66TIMG", "VIDEO TAG")
                            } else if (body.getElementsByTag("audio").size > 0) {
                                var element = body.getElementsByTag("audio").get(0)
                                fileExtension = ".mp3" // save audio file extensions
                                var audioElementSrc = element.select("source")
                                // This throws when the page has no img element. The catch below
                                // then ends this fetch and says the link is not a video.
                                var imgSrc = body.select("img").get(0)
                                imageUrl = imgSrc.attr("src")
                                srcUrl.append(audioElementSrc.attr("src"))
                                Log.d("RRRTTIMG0", imageUrl)
                                Log.d("RRRTTIMG02", imgSrc.toString())
                                Log.d("RRRTTIMG3", videoUrl)
                                Log.d("TUTUY", "Called2")
                                Log.d("RR66TIMG2", "AUDIO TAG")
                            } else {
                                var ogImage = ""
                                for (metaTag in doc.head().select("meta")) {
                                    val s = metaTag.attr("content")
                                    val key = metaTag.attr("property")
                                    Log.d("RRRTTRG", key)
                                    Log.d("RRRTTRGr", s)
                                    when (key) {
                                        "og:image" -> {
                                            ogImage = s
                                            Log.d("RRRTTimgUrl", ogImage)
                                        }
                                    }
                                }
                                if (ogImage != "") {
                                    Handler().postDelayed({
                                        val i = Intent(this@MainActivity, ImagePostSaveActivity::class.java)
                                        i.putExtra("imgUrl", ogImage)
                                        startActivity(i)
                                        progressDialog!!.dismiss()
                                    }, 100)

                                } else {
                                    Log.d("RR66TIMG29", "PHOTO TAG")
                                    Handler().postDelayed({
                                        urlInput.text = null
                                    }, 50)
                                    progressDialog!!.dismiss()
                                    downloadButton.visibility = View.GONE

                                    Snackbar.make(
                                        parentLayout, resources.getString(R.string.notVideoUrl),
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                }
                            }

                            // The last og:title tag wins. A page without one leaves songName at
                            // its earlier value.
                            for (metaTag in doc.head().select(keyTag)) {
                                val s: String = metaTag.attr("content")
                                val key = metaTag.attr("property")
                                Log.d("RRRTTRG", key)
                                Log.d("RRRTTRGr", s)
                                when (key) {
                                    "og:title" -> {
                                        songName = s
                                        Log.d("RRRTTimgUrl", songName)
                                    }
                                }
                            }

                            // Marquee scrolling needs single-line text, ellipsize set to MARQUEE
                            // and the view selected. The repeat limit of 5 stops it after five
                            // passes.
                            var songNameTV = findViewById<TextView>(R.id.songNameTV)
                            var thumbnail = findViewById<ImageView>(R.id.thumbnailIMG)
                            songNameTV.text = songName
                            songNameTV.ellipsize = TextUtils.TruncateAt.MARQUEE
                            songNameTV.setSingleLine(true)
                            songNameTV.marqueeRepeatLimit = 5
                            songNameTV.isSelected = true

                            Log.d("RRRTTRG", imageUrl)
                            Log.d("RRRTTRGr", videoUrl)
                            com.bumptech.glide.Glide.with(this@MainActivity)
                                .load(imageUrl)
                                .into(thumbnail)
                            progressDialog!!.dismiss()
                            downloadButton.visibility = View.VISIBLE

                            // Replaces any listener from an earlier fetch. srcUrl is read at click
                            // time, and an empty value or the literal text null shows a toast
                            // instead of starting a download.
                            downloadButton.setOnClickListener {
                                Log.d("R6888886r", videoUrl)
                                Log.d("RRRSCRIPT0", srcUrl.toString())
                                videoUrl = srcUrl.toString()
                                if (!videoUrl.isEmpty() && videoUrl != "null") {
                                    downloadMedia(videoUrl)
                                } else {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "StarMaker server down please try after sometime..",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            progressDialog!!.dismiss()
                            Snackbar.make(parentLayout, resources.getString(R.string.notVideoUrl), Snackbar.LENGTH_LONG).show()
                        }
                    } else {
                        progressDialog!!.dismiss()
                        Snackbar.make(parentLayout, resources.getString(R.string.noInternet), Snackbar.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Takes a plain file path, wraps it as a file Uri and broadcasts
     * ACTION_MEDIA_SCANNER_SCAN_FILE so that the media scanner indexes the saved file.
     */
    private fun scanMediaFile(url: String) {
        val uri = Uri.fromFile(File(url))
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        sendBroadcast(scanFileIntent)
    }

    /**
     * Starts the sheet fetch on UrlFetchTask's default executor with this activity as its
     * listener, so results come back through onSuccess or onError. Without a network, only a toast
     * is shown.
     */
    private fun loadMoreApps(url: String) {
        if (AppConfig.accessor.isNetworkAvailable(this)) {
            UrlFetchTask(this, url, this)
                .executeOnExecutor(UrlFetchTask.defaultExecutor())
        } else {
            Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry, and the snackbar covers that case.
     */
    private fun launchStarMaker() {
        val launch = packageManager.getLaunchIntentForPackage("com.starmakerinteractive.starmaker")
        if (launch != null)
            startActivity(launch)
        else
            Snackbar.make(parentLayout, resources.getString(R.string.notHaveApp), Snackbar.LENGTH_LONG).show()
    }

    private fun requestStoragePermission() {
        if (!hasStoragePermission()) {
            EasyPermissions.requestPermissions(this, "This app needs to save your  pictures in storage.",
                111, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun hasStoragePermission(): Boolean {
        return EasyPermissions.hasPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Every branch closes the drawer and returns true, so each selection is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Branches that return close the drawer themselves. The others fall through to the close
        // below.
        when (id) {
            // This screen is home, so selecting it only closes the drawer.
            R.id.nav_home -> {
            }
            R.id.nav_myGallery -> {
                startActivity(Intent(this, GalleryActivity::class.java))
            }
            R.id.nav_rate_us -> {
                // Tries the market: scheme first. If no app handles it, the
                // ActivityNotFoundException catch falls back to the store's web page.
                val uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // With NO_HISTORY, the store screen is not kept in the history stack after the
                // user leaves it.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

            }
            R.id.nav_policy -> {
                startActivity(Intent(this, PolicyActivity::class.java))
                drawer.closeDrawer(GravityCompat.START)
                return true
            }
            // Shares the store link for this package as plain text through the system chooser.
            R.id.nav_share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                val shareBody = "https://play.google.com/store/apps/details?id=$packageName"
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "hey! Download this amazing App \n $shareBody"
                )
                startActivity(Intent.createChooser(sharingIntent, "Share via"))
            }

            R.id.nav_more_apps -> {
                val appsPageIntent = Intent(Intent.ACTION_VIEW)
                appsPageIntent.data = Uri.parse(AppConfig.accessor.moreAppsUrl)
                startActivity(appsPageIntent)
                drawer.closeDrawer(GravityCompat.START)
                // Both external-link branches reset the toolbar title to the activity's own title.
                this.supportActionBar!!.title = this.title
                return true
            }
            R.id.nav_other_apps -> {
                val appsPageIntent = Intent(Intent.ACTION_VIEW)
                appsPageIntent.data = Uri.parse(AppConfig.accessor.otherAppsUrl)
                startActivity(appsPageIntent)
                drawer.closeDrawer(GravityCompat.START)
                this.supportActionBar!!.title = this.title
                return true
            }
            else -> {
                drawer.closeDrawer(GravityCompat.START)
                return true
            }
        }
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Saves link into the app folder on external storage, named by the current time in
     * milliseconds plus fileExtension, for example <millis>.mp3 after an audio fetch. The download
     * button is hidden first so that the same link cannot be started twice. Without storage
     * permission, only the permission request happens.
     */
    fun downloadMedia(link: String) {
        findViewById<ImageView>(R.id.downloadBTN).visibility = View.GONE
        if (hasStoragePermission()) {
            val uri = Uri.parse(link)
            // The folder name comes from a string resource and sits under the external storage
            // root. mkdirs creates it along with any missing parents.
            val parent = File(Environment.getExternalStorageDirectory(), resources.getString(R.string.folderName))

            //create parent if it does not exist
            if (!parent.exists()) parent.mkdirs()
            // Parsed from a plain path with no scheme, so downloadUri.toString() and
            // downloadUri.path both give the file path that the scan and the player use.
            downloadUri = Uri.parse("${parent.path}/${System.currentTimeMillis()}${fileExtension}")
            downloader = com.e.a.i()
            // The object built here carries the source uri, downloadUri and the listener below.
            // The overrides of that listener are what update this screen.
            downloader.a(
                com.e.a.c(uri)
                    .a(com.e.a.a())
                    .a(downloadUri)
                    .a(com.e.a.c.a.HIGH)
                    .a(object : com.e.a.e {
                        // This one-argument override hides the progress ring and swaps the
                        // download button for the play button. It shows the interstitial only when
                        // one is loaded, sets skipClipboard so the next onResume does not
                        // auto-submit again, and scans the saved file.
                        override fun a(id: Int) {
                            findViewById<CircleProgress>(R.id.circleProgress).visibility = View.GONE
                            findViewById<ImageView>(R.id.playBTN).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.downloadBTN).visibility = View.GONE
                            if (interstitialAd.isAdLoaded) {
                                interstitialAd.show()
                            }
                            setSkipClipboard(true)
                            scanMediaFile("$downloadUri")

                            // Reads downloadUri and imageUrl when tapped, so the player receives
                            // the path and thumbnail that are current at that moment.
                            findViewById<ImageView>(R.id.playBTN).setOnClickListener {
                                val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                                intent.putExtra("uri", downloadUri.path)
                                intent.putExtra("thumbnailUrl", imageUrl)
                                this@MainActivity.startActivity(intent)
                            }
                        }

                        // Brings the download button back so it can be tapped again. The progress
                        // ring is left as it is.
                        override fun a(id: Int, errorCode: Int, errorMessage: String?) {
                            findViewById<ImageView>(R.id.downloadBTN).visibility = View.VISIBLE
                        }

                        // Each call writes progress straight to the ring and makes the ring
                        // visible.
                        override fun a(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int) {
                            findViewById<CircleProgress>(R.id.circleProgress).progress = progress
                            findViewById<CircleProgress>(R.id.circleProgress).visibility = View.VISIBLE
                        }
                    })
            )
        } else {
            requestStoragePermission()
        }


    }


    /**
     * Builds the exit dialog around a three-column grid of other apps. The grid first shows the
     * list held in logoCache; then loadMoreApps fetches the sheet, and parseMoreApps updates that
     * same list in place. Exit leads to goToHome, rate opens the market page, and cancel only
     * dismisses the dialog.
     */
    fun showExitDialog() {
        val rect = Rect()
        val window = window
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val mBuilder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_layout, null)
        mBuilder.setView(mView)
        val exitTxt = mView.findViewById(R.id.txtexit) as TextView
        val btnRate = mView.findViewById(R.id.txtrate) as TextView
        val mCancel = mView.findViewById(R.id.txtcancel) as TextView
        // moreAppsRecycler and moreAppsLayout are reassigned each time the dialog is shown, so
        // parseMoreApps always notifies the latest dialog's grid.
        moreAppsRecycler = mView.findViewById(R.id.recyclerViewMoreApp)
        moreAppsLayout = mView.findViewById(R.id.LLapp)
        moreAppsRecycler.visibility = View.VISIBLE
        moreAppsRecycler.setHasFixedSize(true)
        moreAppsRecycler.layoutManager = GridLayoutManager(applicationContext, 3)
        moreApps = ArrayList()
        // The adapter below receives this same instance as moreApps, which is what lets
        // parseMoreApps update the grid in place.
        moreApps = logoCache!!.get("AppLOGO", MoreAppItem::class.java)!!
        moreAppsAdapter = MoreAppAdapter(moreApps)
        moreAppsRecycler.adapter = moreAppsAdapter
        loadMoreApps(AppConfig.accessor.sheetUrl)

        val mAlertDialog = mBuilder.create()
        exitTxt.setOnClickListener { goToHome() }
        // The dialog is dismissed before the market page opens.
        btnRate.setOnClickListener {
            mAlertDialog.dismiss()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            startActivity(intent)
        }
        mCancel.setOnClickListener(DismissOnClickListener(mAlertDialog))
        mAlertDialog.show()
    }

    // Code To launch HOME screen
    fun goToHome() {
        // Starts SplashActivity, then opens the home screen on top of it. It then calls
        // super.onBackPressed, which skips this class's override so the exit dialog is not shown
        // again, and finishes this activity.
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(Intent(applicationContext, SplashActivity::class.java))
        startActivity(startMain) // launch the HOME screen
        super.onBackPressed()
        this.finish()
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it open the exit
     * dialog.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            showExitDialog()
        }
    }

    /**
     * Binds the views and restores the auto-detection switch, then sets up the ads and reads the
     * clipboard. After that it requests storage permission, wires the discard and submit buttons,
     * and finally sets up the drawer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // initialise Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        autoFetchText = findViewById(R.id.autoFetchTV)
        autoFetchSwitch = findViewById(R.id.switchCompat)
        urlInput = findViewById(R.id.inputUrlET)
        submitButton = findViewById(R.id.submitBTN)

        // The switch is set before its listener is attached below, so restoring the saved state
        // does not write the preference back.
        prefs.let {
            autoFetch = it.getBoolean("isAutoFetch", false)
            if (autoFetch) {
                autoFetchText.setTextColor(resources.getColor(R.color.on))
                autoFetchText.text = "Auto Detection: ON"
                autoFetchSwitch.isChecked = true
            } else {
                autoFetchText.setTextColor(resources.getColor(R.color.grey))
                autoFetchText.text = "Auto Detection: OFF"
                autoFetchSwitch.isChecked = false
            }
        }

        // Each toggle updates the label and writes isAutoFetch with apply(), which saves in the
        // background. onResume reads the new value on the next resume.
        autoFetchSwitch.setOnCheckedChangeListener { _, checked ->
            Log.e("FBADTAG98", checked.toString())
            if (checked) {
                autoFetchText.setTextColor(resources.getColor(R.color.on))
                autoFetchText.text = "Auto Detection: ON"
            } else {
                autoFetchText.setTextColor(resources.getColor(R.color.grey))
                autoFetchText.text = "Auto Detection: OFF"
            }
            prefs.edit().putBoolean("isAutoFetch", checked).apply()
        }

        // Created before any showExitDialog call can happen, since that method reads AppLOGO from
        // it.
        logoCache = ObjectCache(this)
        // Load banner ad
        bannerAd = AdView(this,
            getResources().getString(R.string.banner_ad_unit_id),
            com.facebook.ads.AdSize.BANNER_HEIGHT_50)
        // The 50 dp banner is added to banner_container and starts loading immediately.
        val adContainer = findViewById<View>(R.id.banner_container) as LinearLayout
        adContainer.addView(bannerAd)
        bannerAd.loadAd()

        // One interstitial serves the whole screen. It is loaded here, shown by the download
        // callback only when loaded, and reloaded in onInterstitialDismissed so that a later
        // download has one ready.
        interstitialAd = InterstitialAd(this, getResources().getString(R.string.interstitial_full_screen))
        val interstitialListener = object : InterstitialAdListener {

            override fun onAdLoaded(ad: Ad) {

                Log.d("FBADTAG", "Interstitial ad is loaded and ready to be displayed!")

            }

            override fun onError(ad: Ad, adError: AdError) {

                Log.e("FBADTAG", "Interstitial ad failed to load: ${adError.errorMessage}")
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("FBADTAG", "Interstitial ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("FBADTAG", "Interstitial ad impression logged!")
            }

            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad displayed.")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad dismissed.")
                // Interstitial dismissed callback
                interstitialAd.loadAd()
            }
        }
        interstitialAd.setAdListener(interstitialListener)

        interstitialAd.loadAd()

        // Copies the current clip into clipboardUrl when it contains shortLinkBase or siteUrl, and
        // adds a listener that does the same on each clip change and clears skipClipboard. Any
        // exception in this block, for instance when the clip has no text, silently skips the rest
        // of it.
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val c = clipboard.text
            if (c != "" && c.contains(AppConfig.accessor.shortLinkBase)) {
                clipboardUrl = c.toString()
            } else if (c.contains(AppConfig.accessor.siteUrl))
                clipboardUrl = c.toString()

            clipboard.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
                override fun onPrimaryClipChanged() {
                    Log.d("TESRTERRC", "changed to:" + clipboard.text)
                    setSkipClipboard(false)
                    val c = clipboard.text.toString()
                    if (c != "" && c.contains(AppConfig.accessor.shortLinkBase)) {
                        clipboardUrl = clipboard.text.toString()
                    } else if (c.contains(AppConfig.accessor.siteUrl))
                        clipboardUrl = clipboard.text.toString()
                }
            })
            Log.d("TESRTERR", c.toString())

            prefs.let {
                autoFetch = it.getBoolean("isAutoFetch", false)
                if (autoFetch) {
                    urlInput.setText(clipboardUrl)
                    submitButton.performClick()
                    Log.d("TESRTERRYYU", "Called")
                }
            }
        } catch (e: Exception) { }

        // Asks for storage permission at start-up. The submit and download paths check the
        // permission again before they use storage.
        requestStoragePermission()
        // Hide soft keyboard
        val view = currentFocus
        // Only a focused view has a window token that can be used to close the keyboard. With
        // nothing focused, this step is skipped.
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        parentLayout = findViewById(R.id.parentLayout)
        progressView = findViewById(R.id.circleProgress)
        // The progress ring, download button and play button start hidden. The fetch and download
        // steps show them.
        progressView.visibility = View.GONE

        downloadButton = findViewById(R.id.downloadBTN)
        downloadButton.visibility = View.GONE

        playButton = findViewById(R.id.playBTN)
        playButton.visibility = View.GONE

        // Fades blinkTV from transparent to opaque over 1000 ms and back again, repeating forever,
        // after a 20 ms offset.
        val blinkAnimation = AlphaAnimation(0.0f, 1.0f)
        // Fade in Animation attributes:
        blinkAnimation.duration = 1000
        blinkAnimation.startOffset = 20
        blinkAnimation.repeatMode = Animation.REVERSE
        blinkAnimation.repeatCount = Animation.INFINITE

        val textView = findViewById<TextView>(R.id.blinkTV)
        textView.startAnimation(blinkAnimation)

        val discardButton = findViewById<ImageView>(R.id.discardBTN)
        discardButton.setOnClickListener {
            fadeAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
            discardButton.startAnimation(fadeAnimation)
            Handler().postDelayed({
                urlInput.text = null
            }, 100)

        }

        // After a 300 ms delay, the submit path hides the keyboard, checks storage permission,
        // requires one of the configured bases in the input, extracts the URL, checks the network
        // and shows the dialog. It fetches only when the extracted text matches Patterns.WEB_URL,
        // and otherwise closes the dialog and says the link is not valid.
        submitButton.setOnClickListener {
            fadeAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
            submitButton.startAnimation(fadeAnimation)
            Handler().postDelayed({
                // Hide soft keyboard
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                if (hasStoragePermission()) {
                    Log.d("DGVJFVK", urlInput.text.toString())
                    when {
                        urlInput.text == null || urlInput.text.toString().isEmpty() ||
                                urlInput.text.equals("null") -> {
                            Snackbar.make(parentLayout, resources.getString(R.string.stringCheck),
                                Snackbar.LENGTH_LONG).show()
                        }
                        // Only input containing shortLinkBase or siteUrl gets past here.
                        // findFirstUrl then pulls the matching link out of any surrounding text,
                        // such as a share message with a link inside it.
                        urlInput.text.toString().contains("${AppConfig.accessor.shortLinkBase}") ||
                                urlInput.text.toString().contains("${AppConfig.accessor.siteUrl}") -> {
                            var mUrl = findFirstUrl(urlInput.text.toString())
                            Log.d("TESRTUTY", "URL$mUrl")
                            if (AppConfig.accessor.isNetworkAvailable(this)) {
                                // A new dialog replaces the field on every submit. fetchMediaPage
                                // dismisses whichever dialog the field holds when its callback
                                // runs.
                                progressDialog = ProgressDialog(this)
                                progressDialog?.apply {
                                    setTitle(resources.getString(R.string.fetching))
                                    setMessage("Loading...")
                                    isIndeterminate = false
                                    show()
                                }
                                // INVISIBLE, unlike GONE, keeps the play button's layout space
                                // while a new fetch runs.
                                playButton.visibility = View.INVISIBLE
                                mUrl.let {
                                    if (Patterns.WEB_URL.matcher(mUrl).matches()) {
                                        fetchMediaPage(mUrl)
                                    } else {
                                        progressDialog!!.dismiss()
                                        Snackbar.make(parentLayout, resources.getString(R.string.notValidURL), Snackbar.LENGTH_LONG).show()
                                    }
                                }
                            } else {
                                Snackbar.make(
                                    parentLayout,
                                    resources.getString(R.string.noInternet), Snackbar.LENGTH_LONG
                                )
                                .show()
                            }
                        }
                        else -> {
                            Snackbar.make(
                                parentLayout, resources.getString(R.string.notValidURL),
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    requestStoragePermission()
                }
            }, 300)
        }

        // Calling syncState after adding the toggle as a drawer listener makes the toolbar icon
        // match the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)

        // Listener interface for receiving notifications from the DrawerLayout.
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        // A null tint list shows the menu icons in their own colors instead of a single tint.
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The dialog is dismissed before System.exit(0) ends the whole process, unless the screen is
     * only being recreated for a configuration change. That exit is also what resets skipClipboard.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        bannerAd.destroy()
        interstitialAd.destroy()
        if (!isChangingConfigurations) System.exit(0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // Only launchMlyBTN is handled here; any other item is passed to the superclass.
        if (id == R.id.launchMlyBTN) {
            launchStarMaker()
        }
        return if (id == R.id.launchMlyBTN) true else super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 111, the code requestStoragePermission uses, is forwarded to
        // EasyPermissions.
        when (requestCode) {
            111 -> EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        // While skipClipboard is set, resuming leaves the input alone. Otherwise the clipboard is
        // read again and the clip listener is swapped for a fresh one. With auto-detection on,
        // clipboardUrl then goes into the input and submit is clicked. An empty clipboardUrl leads
        // to the stringCheck snackbar.
        if (!skipClipboard) {
            try {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val c = clipboard.text
                if (c != "" && c.contains(AppConfig.accessor.shortLinkBase)) {
                    clipboardUrl = c.toString()
                } else if (c.contains(AppConfig.accessor.siteUrl))
                    clipboardUrl = c.toString()

                // Removing the previous listener first keeps only one listener from this method
                // registered, however often the screen resumes.
                clipboard.removePrimaryClipChangedListener(clipListener)
                clipListener = object : ClipboardManager.OnPrimaryClipChangedListener {
                    override fun onPrimaryClipChanged() {
                        Log.d("TESRTERRC", "changed to:" + clipboard.text)
                        setSkipClipboard(false)
                        val c = clipboard.text.toString()
                        if (c != "" && c.contains(AppConfig.accessor.shortLinkBase)) {
                            clipboardUrl = clipboard.text.toString()
                        } else if (c.contains(AppConfig.accessor.siteUrl))
                            clipboardUrl = clipboard.text.toString()
                    }
                }
                clipboard.addPrimaryClipChangedListener(clipListener)
                Log.d("TESRTERR", c.toString())

                prefs.let {
                    autoFetch = it.getBoolean("isAutoFetch", false)
                    if (autoFetch) {
                        urlInput.setText(clipboardUrl)
                        submitButton.performClick()
                        Log.d("TESRTERRYYU", "Called")
                    }
                }
            } catch (e: Exception) { }
        }

        super.onResume()
    }

    /**
     * Binds each MoreAppItem to a row showing its name and icon, and tapping a row opens its link
     * with ACTION_VIEW. It is an inner class so it can reach applicationContext and start
     * activities from MainActivity.
     */
    inner class MoreAppAdapter(moreApp: ArrayList<MoreAppItem>) : RecyclerView.Adapter<MoreAppAdapter.MoreAppViewHolder>()
    {

        /**
         * Holds the caller's list itself, not a copy, so changes made by parseMoreApps appear
         * after notifyDataSetChanged.
         */
        private val items: ArrayList<MoreAppItem> = moreApp

        override fun getItemCount(): Int
        {
            return items.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MoreAppViewHolder
        {
            val inflater = LayoutInflater.from(viewGroup.context)
            return MoreAppViewHolder(inflater.inflate(R.layout.item_more_app_list_exit, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: MoreAppViewHolder, i: Int)
        {
            val item = items[i]
            viewHolder.appNameTxt.setText(item.name)
            // Glide is given applicationContext rather than the activity, so the image load is not
            // tied to this activity's lifecycle.
            com.bumptech.glide.Glide
                .with(applicationContext)
                .load(item.imageUrl).into(viewHolder.icon)
            viewHolder.rlClick.setOnClickListener {
                val uri =
                    Uri.parse(item.link)
                this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        /**
         * Looks up the row views once per holder, so binding only has to set text, image and the
         * click listener.
         */
        inner class MoreAppViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {

            val icon: ImageView = view.findViewById<View>(R.id.imgIcon) as ImageView
            val appNameTxt: TextView = view.findViewById<View>(R.id.txtAppName) as TextView
            private val txtCompanyName: TextView = view.findViewById<View>(R.id.txtCompanyName) as TextView
            private val txtSizeRate: TextView = view.findViewById<View>(R.id.txtSizeAndRate) as TextView
            val rlClick: LinearLayout = view.findViewById<View>(R.id.llClick) as LinearLayout
        }

    }
}
