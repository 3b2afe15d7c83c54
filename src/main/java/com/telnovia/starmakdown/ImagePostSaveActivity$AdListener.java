package com.telnovia.starmakdown;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

/**
 * Logs each interstitial callback under "FBADTAG". Dismissal does not change screens, unlike the
 * splash listener.
 */
public final class ImagePostSaveActivity$AdListener implements InterstitialAdListener {
    ImagePostSaveActivity$AdListener() {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        Log.d("FBADTAG", "Interstitial ad is loaded and ready to be displayed!");
    }

    @Override
    public void onAdClicked(Ad ad) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        Log.d("FBADTAG", "Interstitial ad clicked!");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        Log.d("FBADTAG", "Interstitial ad impression logged!");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        Intrinsics.checkParameterIsNotNull(adError, "adError");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Interstitial ad failed to load: ");
        stringBuilder.append(adError.getErrorMessage());
        Log.e("FBADTAG", stringBuilder.toString());
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        // Display and dismissal are logged at error level, the same level as a failure.
        Log.e("FBADTAG", "Interstitial ad displayed.");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Intrinsics.checkParameterIsNotNull(ad, "ad");
        Log.e("FBADTAG", "Interstitial ad dismissed.");
    }
}
