/*
 * Everything lives in the companion object, so the values are shared across the process and a
 * reassignment is seen by every later reader. The connectivity check asks the system's
 * ConnectivityManager.
 */
package com.telnovia.starmakdown.config

import android.content.Context
import android.net.ConnectivityManager

/**
 * The addresses the app talks to and its network check. The URLs are vars so that a run can
 * point them at another server.
 */
class AppConfig {
    companion object accessor {
        var shortLinkBase = "https://starmaker.page.link/"
        var siteUrl = "https://m.starmakerstudios.com/"
        var moreAppsUrl = "https://play.google.com/store/apps/developer?id=Telnovia"
        var otherAppsUrl = "https://play.google.com/store/search?q=Telnovia&c=apps"
        var sheetUrl = "https://sheets.googleapis.com/v4/spreadsheets/moreApps/values/Sheet1"

        fun isNetworkAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is active; comparing with true turns that
            // null into false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * Gives exactly the same answer as isNetworkAvailable.
         */
        fun isOnline(context: Context): Boolean = isNetworkAvailable(context)
    }
}
