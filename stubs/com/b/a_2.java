// Stand-in for the image downloader library that the app calls under these shrunk names (not served
// by any registry): it hands the HTTP download on to the download manager stand-in in com.e.a.
package com.b;

import android.content.Context;
import android.net.Uri;

import com.b.f.d;

import java.io.File;

public final class a_2 {
    private final String url;
    private final File file;

    private a_2(String url, File file) {
        this.url = url;
        this.file = file;
    }

    /** Initialisation: the stand-in has nothing to set up. */
    public static void a(Context context) {
    }

    public static a_2 a(String url, String dirPath, String fileName) {
        return new a_2(url, new File(dirPath, fileName));
    }

    /** Builds the request. */
    public a_2 a() {
        return this;
    }

    /** Starts the download into the folder, which is made when missing; returns its id. */
    public int a(final d listener) {
        file.getParentFile().mkdirs();
        return new com.e.a.i().a(new com.e.a.c(Uri.parse(url)).a(Uri.fromFile(file)).a(new com.e.a.e() {
            @Override
            public void a(int id) {
                listener.a();
            }

            @Override
            public void a(int id, int errorCode, String errorMessage) {
                listener.a(new com.b.d.a_2());
            }

            @Override
            public void a(int id, long totalBytes, long downloadedBytes, int progress) {
            }
        }));
    }
}
