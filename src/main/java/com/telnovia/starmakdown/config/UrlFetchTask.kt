/*
 * Runs one blocking GET on a background thread and returns either the parsed JSONObject or a
 * VolleyError as a single Any result. onPostExecute then runs on the main thread, stops the task's
 * own queue and calls one listener method. Each task builds its own queue, so tasks share no
 * state.
 */
package com.telnovia.starmakdown.config

import android.content.Context
import android.os.AsyncTask
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Gets one JSON object with Volley and hands it, or the error, to the listener. */
class UrlFetchTask(context: Context, private val url: String, private val listener: FetchListener) :
    AsyncTask<Void, Void, Any>() {

    interface FetchListener {
        fun onSuccess(result: JSONObject?)
        fun onError(error: VolleyError?)
    }

    private val queue = Volley.newRequestQueue(context.applicationContext)

    override fun doInBackground(vararg params: Void?): Any {
        val future = RequestFuture.newFuture<JSONObject>()
        // The future serves as both response and error listener, so get() either returns the
        // object or throws ExecutionException wrapping Volley's error.
        queue.add(JsonObjectRequest(Request.Method.GET, url, null as JSONObject?, future, future))
        return try {
            // Waits at most 30 seconds.
            future.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // A VolleyError cause is passed through as is; any other cause is wrapped in a new
            // VolleyError.
            e.cause as? VolleyError ?: VolleyError(e.cause)
        } catch (e: Exception) {
            // A timeout or interruption in get also ends up here as a VolleyError.
            VolleyError(e)
        }
    }

    override fun onPostExecute(result: Any) {
        // The queue serves only this one request, so it is stopped once the result arrives.
        queue.stop()
        if (result is JSONObject) listener.onSuccess(result) else listener.onError(result as VolleyError)
    }

    companion object {
        /**
         * Returns AsyncTask's shared pool, which runs tasks in parallel instead of one at a time
         * as plain execute does.
         */
        fun defaultExecutor(): Executor = AsyncTask.THREAD_POOL_EXECUTOR
    }
}
