/*
 * Fetches one URL with a shared OkHttp client and streams the response body into a local file,
 * updating the item's Download record and notifying a progress callback before copying. Item
 * bundles the source URL, the target path and that Download record, and any failure surfaces as
 * IOException.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.Download;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class Downloader {
    /**
     * Every Downloader shares this one client, and each phase, as well as the whole call including
     * reading the body, is capped at 30 seconds.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();


    final private static String TAG = Downloader.class.getSimpleName();

    public void download(Item item, Consumer<Download> progressFun) throws IOException {
        URL url = new URL(item.url);
        Log.d(TAG, "DTD: Download url: " + item.url);

        // execute blocks the calling thread, so this must run off the Android main thread, as it
        // does from DownloadTask's doInBackground.
        Response resp = HTTP_CLIENT.newCall(new Request.Builder().get().url(url).build()).execute();
        try {
            // A non-2xx status becomes an IOException, and the outer finally still closes the
            // response.
            if (!resp.isSuccessful()) {
                throw new IOException("Unexpected HTTP status " + resp.code() + " for " + item.url);
            }

            BufferedSink sink = Okio.buffer(Okio.sink(new File(item.saveTo)));
            try {
                // Progress is set to 1 and reported once, before any bytes are written; nothing
                // further is reported while copying.
                item.download.setDownloadProgress(1);
                progressFun.accept(item.download);

                sink.writeAll(resp.body().source());
            } finally {
                // Closing flushes buffered bytes; if writeAll fails, a partial file remains at
                // saveTo.
                sink.close();
            }
        } finally {
            resp.close();
        }

        Log.d(TAG, "DTD: Downloaded " + item.saveTo);
    }

    public static class Item {
        public Item(String url, String saveTo, Download download) {
            this.url = url;
            this.saveTo = saveTo;
            this.download = download;
        }
        final String url;
        final String saveTo;
        /**
         * Public and non-final; DownloadTask reads it to set a failure status.
         */
        public Download download = null;
    }
}
