// Stand-in for the Facebook Audience Network ad SDK (an ad service, not rebuilt here): there is no ad
// network, so loadAd reports an error to the listener and isAdLoaded stays false.
package com.facebook.ads

import android.content.Context
import android.view.View

interface Ad

class AdError(val errorMessage: String)

enum class AdSize { BANNER_HEIGHT_50 }

interface InterstitialAdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

/** An empty banner: nothing is ever loaded into it. */
class AdView(context: Context, placementId: String, size: AdSize) : View(context), Ad {
    fun loadAd() {}

    fun destroy() {}
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    val isAdLoaded = false

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        // Reports the error synchronously inside loadAd; the real SDK reports its load result
        // later, after a network request.
        listener?.onError(this, AdError("No ad network in this build"))
    }

    fun show() {}

    fun destroy() {
        listener = null
    }
}
