/*
 * Plays the media URI passed in the "uri" extra in a FullscreenVideoLayout. For non-mp4 media it
 * also shows a thumbnail from "thumbnailUrl", with an audio-track icon as placeholder and
 * fallback. onCreate picks the thumbnail's visibility, binds the layout to the activity and sets
 * its URI, then posts a 100 ms delayed start that also hides the controls. onPause and onResume
 * pause and restart playback with the activity's lifecycle.
 */
package com.telnovia.starmakdown;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.github.rtoshiro.view.video.FullscreenVideoLayout;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class VideoPlayerActivity extends AppCompatActivity {
    private ImageView thumbnailView;
    private FullscreenVideoLayout videoLayout;

    /**
     * Static accessor the delayed Runnable uses to read the private layout.
     */
    public static final FullscreenVideoLayout getVideoLayout(VideoPlayerActivity activity) {
        return activity.videoLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkParameterIsNotNull(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        // A missing "uri" extra gives "", which contains no ".mp4" and so takes the audio branch;
        // the intent must carry extras, because getExtras() is dereferenced directly.
        String videoUri = intent.getExtras().getString("uri", "");
        this.thumbnailView = findViewById(R.id.audioIV);
        ImageView imageView = this.thumbnailView;
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        imageView.setVisibility(View.VISIBLE);
        intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        String thumbnailUrl = intent.getExtras().getString("thumbnailUrl", "");
        // The test below is a case-sensitive substring match: "a.mp4?token=x" counts as video,
        // while "A.MP4" does not.
        Intrinsics.checkExpressionValueIsNotNull(videoUri, "videoUri");
        // Anything that is not an mp4 is treated as audio and gets a thumbnail.
        if (!videoUri.contains(".mp4")) {
            imageView = this.thumbnailView;
            if (imageView == null) {
                Intrinsics.throwNpe();
            }
            imageView.setVisibility(View.VISIBLE);
            // centerCrop fills the view; ic_audiotrack shows while the thumbnail loads and again
            // if the load fails.
            RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.ic_audiotrack).error(R.drawable.ic_audiotrack);
            RequestBuilder<Drawable> load = Glide.with(this).load(thumbnailUrl).apply(options);
            imageView = this.thumbnailView;
            if (imageView == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(load.into(imageView), "Glide.with(this).load(th…(options).into(audioIV!!)");
        } else {
            Log.d("TAGTHUMNAILPATHC", thumbnailUrl);
            imageView = this.thumbnailView;
            if (imageView == null) {
                Intrinsics.throwNpe();
            }
            // Video content takes the whole view.
            imageView.setVisibility(View.GONE);
        }
        this.videoLayout = findViewById(R.id.player);
        FullscreenVideoLayout fullscreenVideoLayout = this.videoLayout;
        if (fullscreenVideoLayout == null) {
            Intrinsics.throwNpe();
        }
        fullscreenVideoLayout.setActivity(this);
        try {
            fullscreenVideoLayout = this.videoLayout;
            if (fullscreenVideoLayout == null) {
                Intrinsics.throwNpe();
            }
            fullscreenVideoLayout.setVideoURI(Uri.parse(videoUri));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 100 ms later the layout is started and its controls hidden; onResume also calls start,
        // so start can be called twice on first launch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                FullscreenVideoLayout layout = VideoPlayerActivity.getVideoLayout(VideoPlayerActivity.this);
                if (layout == null) {
                    Intrinsics.throwNpe();
                }
                layout.start();
                layout = VideoPlayerActivity.getVideoLayout(VideoPlayerActivity.this);
                if (layout == null) {
                    Intrinsics.throwNpe();
                }
                layout.hideControls();
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback whenever the activity leaves the foreground; the field is checked
        // because it is assigned only partway through onCreate.
        if (this.videoLayout != null) {
            FullscreenVideoLayout fullscreenVideoLayout = this.videoLayout;
            if (fullscreenVideoLayout == null) {
                Intrinsics.throwNpe();
            }
            fullscreenVideoLayout.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.videoLayout != null) {
            FullscreenVideoLayout fullscreenVideoLayout = this.videoLayout;
            if (fullscreenVideoLayout == null) {
                Intrinsics.throwNpe();
            }
            // Restarts playback when the activity returns to the foreground, so it resumes without
            // a tap.
            fullscreenVideoLayout.start();
        }
    }
}
