// Stand-in for the download manager library that the app calls under these shrunk names (not served
// by any registry): a real HTTP GET of the request's URL into its destination file on a background
// thread, with progress and the result posted to the main thread.
package com.e.a

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Retry policy: the stand-in makes one try. */
class a

/** Status listener: finished, failed, progress. */
interface e {
    fun a(id: Int)
    fun a(id: Int, errorCode: Int, errorMessage: String?)
    fun a(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int)
}

/** One request: source, destination file, priority and listener. */
class c(internal val uri: Uri) {
    enum class a { LOW, NORMAL, HIGH }

    internal var destination: Uri? = null
    internal var listener: e? = null

    fun a(retryPolicy: com.e.a.a): c = this
    fun a(priority: a): c = this
    fun a(destination: Uri): c = apply { this.destination = destination }
    fun a(listener: e): c = apply { this.listener = listener }
}

/** The manager: each added request runs on its own thread; returns the request's id. */
class i {
    private var lastId = 0

    fun a(request: c): Int {
        val id = ++lastId
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
                val code = connection.responseCode
                if (code >= 400) {
                    val message = connection.responseMessage
                    main.post { request.listener?.a(id, code, message) }
                    return@thread
                }
                val total = connection.contentLengthLong
                var done = 0L
                var percent = -1
                File(request.destination!!.path!!).outputStream().use { out ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            val now = if (total > 0) (done * 100 / total).toInt() else 0
                            if (now != percent) {
                                percent = now
                                val bytes = done
                                main.post { request.listener?.a(id, total, bytes, now) }
                            }
                        }
                    }
                }
                main.post { request.listener?.a(id) }
            } catch (ex: IOException) {
                main.post { request.listener?.a(id, -1, ex.message) }
            }
        }
        return id
    }
}
