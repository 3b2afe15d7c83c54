/*
 * Splash screen that shows its layout full screen, starts loading an interstitial ad and, after a
 * fixed delay, moves on to MainActivity. The delayed task chooses the route. When offline, or when
 * no ad has loaded yet, it starts MainActivity at once; otherwise it shows the ad, and
 * SplashAdListener starts MainActivity when the ad is dismissed. Both routes finish the splash, so
 * back does not return to it. onDestroy cancels the pending task and releases the ad.
 */
package com.telnovia.starmakdown;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.telnovia.starmakdown.config.AppConfig;

import kotlin.jvm.internal.Intrinsics;

public final class SplashActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();
    /**
     * Wait in milliseconds before the route is chosen: 2000, so 2 s. Being static, it is shared by
     * every SplashActivity instance.
     */
    private static int delayMillis = 2000;
    private InterstitialAd interstitialAd;
    /**
     * Created with the activity on the main thread, so the delayed task runs there; onDestroy
     * clears all of its pending work.
     */
    private final Handler handler = new Handler();

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Holds the activity explicitly and reaches its private log tag and ad through the static
     * getters below.
     */
    public final class SplashAdListener implements InterstitialAdListener {
        final SplashActivity activity;

        SplashAdListener(SplashActivity splashActivity) {
            this.activity = splashActivity;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.d(SplashActivity.getLogTag(this.activity), "Interstitial ad is loaded and ready to be displayed!");
        }

        @Override
        public void onAdClicked(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.d(SplashActivity.getLogTag(this.activity), "Interstitial ad clicked!");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.d(SplashActivity.getLogTag(this.activity), "Interstitial ad impression logged!");
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Intrinsics.checkParameterIsNotNull(adError, "adError");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Interstitial ad failed to load: ");
            stringBuilder.append(adError.getErrorMessage());
            Log.e(SplashActivity.getLogTag(this.activity), stringBuilder.toString());
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.e(SplashActivity.getLogTag(this.activity), "Interstitial ad displayed.");
        }

        /**
         * The only callback that moves on: once the ad is shown, navigation waits until the user
         * closes it, then MainActivity starts and the splash finishes.
         */
        @Override
        public void onInterstitialDismissed(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.e(SplashActivity.getLogTag(this.activity), "Interstitial ad dismissed.");
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            this.activity.finish();
        }
    }

    /**
     * Every line this listener logs uses this tag, which is "ADSTAG".
     */
    public static final String getLogTag(SplashActivity splashActivity) {
        return splashActivity.logTag;
    }

    public static final InterstitialAd getInterstitialAd(SplashActivity splashActivity) {
        return splashActivity.interstitialAd;
    }

    private final String logTag = "ADSTAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.interstitialAd = new InterstitialAd(this, getResources().getString(R.string.interstitial_full_screen));
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd == null) {
            Intrinsics.throwNpe();
        }
        interstitialAd.setAdListener(new SplashAdListener(this));
        interstitialAd = this.interstitialAd;
        if (interstitialAd == null) {
            Intrinsics.throwNpe();
        }
        interstitialAd.loadAd();
        // After the delay, show the interstitial if online and loaded; otherwise go straight to the main screen.
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Connectivity is checked first; when isOnline returns false, the ad's state is
                // never looked at.
                if (AppConfig.accessor.isOnline(SplashActivity.this)) {
                    InterstitialAd ad = SplashActivity.getInterstitialAd(SplashActivity.this);
                    if (ad == null) {
                        Intrinsics.throwNpe();
                    }
                    // An ad still loading, or one that failed to load, reads as not loaded, so the
                    // user is not held past the 2 s delay waiting for it.
                    if (ad.isAdLoaded()) {
                        ad = SplashActivity.getInterstitialAd(SplashActivity.this);
                        if (ad == null) {
                            Intrinsics.throwNpe();
                        }
                        ad.show();
                    } else {
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        SplashActivity.this.finish();
                    }
                    return;
                }
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        }, delayMillis);
    }

    @Override
    protected void onDestroy() {
        // Removing callbacks with a null token cancels the delayed task if the splash is destroyed
        // within the 2 s, so MainActivity is not started from a destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        this.interstitialAd.destroy();
        super.onDestroy();
    }
}
