/*
 * Shows the image whose URL arrives in the "imgUrl" extra and lets the user save it to a folder on
 * external storage while an interstitial ad loads in the background. onCreate builds the target
 * folder, a timestamp file name and a destination Uri. It loads the picture into the view with
 * Glide and hands those values to a DownloadClickListener on the download button. A click passes
 * the URL, folder and file name to com.b.a_2 and registers a SaveListener, whose callbacks report
 * the outcome, ask the media scanner to index the file, show the ad if it has loaded and toggle
 * the button and MainActivity's skip-clipboard flag.
 */
package com.telnovia.starmakdown;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.b.f.d;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class ImagePostSaveActivity extends AppCompatActivity {
    /**
     * Created and set loading in onCreate, read by SaveListener through getInterstitialAd, and
     * destroyed in onDestroy.
     */
    private InterstitialAd interstitialAd;
    private ImageView picView;

    /**
     * Captures values computed once in onCreate, so every click on the same screen writes to the
     * same folder and file name; a second save reuses the name picked when the activity was
     * created.
     */
    final class DownloadClickListener implements View.OnClickListener {
        final Uri destinationUri;
        final String folderPath;
        final String url;
        final String fileName;
        final ImageView downloadButton;

        /**
         * Runs 400 ms after the success callback; it hides the button and sets the skip-clipboard
         * flag to true, the opposite of what the error callback does.
         */
        final class HideButtonTask implements Runnable {
            HideButtonTask() {
            }

            @Override
            public final void run() {
                ImageView imageView = DownloadClickListener.this.downloadButton;
                Intrinsics.checkExpressionValueIsNotNull(imageView, "downloadBTN");
                imageView.setVisibility(View.GONE);
                MainActivity.Companion.setSkipClipboard(true);
            }
        }

        final class SaveListener implements d {
            SaveListener() {
            }

            /**
             * Success path: a toast first, then the destination path goes to scanMedia, then the
             * ad is shown only if it has finished loading, so an ad that is still loading or
             * failed to load does not stop the remaining steps; last, the button is hidden after a
             * short delay.
             */
            @Override
            public void a() {
                Toast.makeText(ImagePostSaveActivity.this.getApplicationContext(), "Image Saved Please check your Gallery..", Toast.LENGTH_LONG).show();
                ImagePostSaveActivity imagePostSaveActivity = ImagePostSaveActivity.this;
                String uri = DownloadClickListener.this.destinationUri.toString();
                Intrinsics.checkExpressionValueIsNotNull(uri, "destinationUri.toString()");
                // The Uri was parsed from a plain path with no scheme, so toString() returns that
                // same path, which scanMedia wraps in a File.
                ImagePostSaveActivity.scanFile(imagePostSaveActivity, uri);
                InterstitialAd ad = ImagePostSaveActivity.getInterstitialAd(ImagePostSaveActivity.this);
                if (ad == null) {
                    // throwNpe raises a NullPointerException, so a missing ad ends this callback
                    // after the toast and the scan have already run.
                    Intrinsics.throwNpe();
                }
                if (ad.isAdLoaded()) {
                    ad = ImagePostSaveActivity.getInterstitialAd(ImagePostSaveActivity.this);
                    if (ad == null) {
                        Intrinsics.throwNpe();
                    }
                    ad.show();
                }
                new Handler().postDelayed(new HideButtonTask(), 400);
            }

            /**
             * Failure path: the button stays visible so the user can press it again, and the
             * skip-clipboard flag is cleared.
             */
            @Override
            public void a(com.b.d.a_2 downloadError) {
                Toast.makeText(ImagePostSaveActivity.this.getApplicationContext(), "Error! Image Not Saved!", Toast.LENGTH_LONG).show();
                ImageView imageView = DownloadClickListener.this.downloadButton;
                Intrinsics.checkExpressionValueIsNotNull(imageView, "downloadBTN");
                imageView.setVisibility(View.VISIBLE);
                MainActivity.Companion.setSkipClipboard(false);
            }
        }

        DownloadClickListener(String url, String folderPath, ImageView downloadButton, String fileName, Uri destinationUri) {
            this.url = url;
            this.folderPath = folderPath;
            this.downloadButton = downloadButton;
            this.fileName = fileName;
            this.destinationUri = destinationUri;
        }

        @Override
        public final void onClick(View view) {
            // Each click starts a new request with the same URL, folder and file name and a fresh
            // SaveListener.
            com.b.a_2.a(url, folderPath, fileName).a().a(new SaveListener());
        }
    }

    /**
     * Only logs ad events under the "FBADTAG" tag; unlike SplashActivity's listener, dismissing
     * the ad navigates nowhere, so the user stays on this screen.
     */
    public static final class AdListener implements InterstitialAdListener {
        AdListener() {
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
            Log.e("FBADTAG", "Interstitial ad displayed.");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Intrinsics.checkParameterIsNotNull(ad, "ad");
            Log.e("FBADTAG", "Interstitial ad dismissed.");
        }
    }

    /**
     * Static accessor through which the nested listener classes read the private ad field;
     * scanFile below follows the same pattern for scanMedia.
     */
    public static final InterstitialAd getInterstitialAd(ImagePostSaveActivity activity) {
        return activity.interstitialAd;
    }

    public static final void scanFile(ImagePostSaveActivity activity, String path) {
        activity.scanMedia(path);
    }

    // Asks the media scanner to index the saved file so it shows up in the gallery.
    private final void scanMedia(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Up navigation and back both set the skip-clipboard flag to true before leaving, the same
     * value onCreate sets.
     */
    @Override
    public boolean onSupportNavigateUp() {
        MainActivity.Companion.setSkipClipboard(true);
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        MainActivity.Companion.setSkipClipboard(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        this.interstitialAd.destroy();
        super.onDestroy();
    }

    /**
     * The order below matters: the ad must exist before SaveListener can query it, and the folder,
     * file name and Uri are fixed here before the click listener captures them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_post_save);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            Intrinsics.throwNpe();
        }
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity.Companion.setSkipClipboard(true);
        this.interstitialAd = new InterstitialAd(this, getResources().getString(R.string.interstitial_full_screen));
        InterstitialAd ad = this.interstitialAd;
        if (ad == null) {
            Intrinsics.throwNpe();
        }
        ad.setAdListener(new AdListener());
        ad = this.interstitialAd;
        if (ad == null) {
            Intrinsics.throwNpe();
        }
        ad.loadAd();
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("imgUrl");
        com.b.a_2.a(getApplicationContext());
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        Intrinsics.checkExpressionValueIsNotNull(externalStorageDirectory, "Environment.getExternalStorageDirectory()");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(externalStorageDirectory.getAbsolutePath());
        stringBuilder.append("/");
        stringBuilder.append(getResources().getString(R.string.folderNameImage));
        // The folder is the external storage root plus the folderNameImage string, e.g.
        // "<root>/<folder>".
        String folderPath = stringBuilder.toString();
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(System.currentTimeMillis());
        fileNameBuilder.append(".jpeg");
        // Milliseconds since the epoch plus ".jpeg"; a clock reading of 1234567 gives
        // "1234567.jpeg".
        String fileName = fileNameBuilder.toString();
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(folderPath);
        uriBuilder.append("/");
        uriBuilder.append(fileName);
        // Joins folder and file name with "/", e.g. "<root>/<folder>/1234567.jpeg"; the Uri has no
        // scheme and is only turned back into a string for scanMedia.
        Uri destinationUri = Uri.parse(uriBuilder.toString());
        this.picView = findViewById(R.id.userProfilePic);
        RequestBuilder<Drawable> load = Glide.with(this).load(imageUrl);
        ImageView imageView = this.picView;
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        // Glide loads the image asynchronously, so the view fills in after onCreate returns.
        load.into(imageView);
        ImageView downloadButton = findViewById(R.id.downloadBTN);
        Intrinsics.checkExpressionValueIsNotNull(downloadButton, "downloadBTN");
        // The button starts out visible; success hides it and failure shows it again.
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(new DownloadClickListener(imageUrl, folderPath, downloadButton, fileName, destinationUri));
    }
}
