package com.evlazo.android.fokusonlibrary.dtd;

import android.content.Intent;

/**
 * This class is putting external Intent data in ContentData holding download content data
 */
public class DownloadIntentAdapter {
    public static final String TAG = "DownloadIntentAdapter";

    /**
     * Any missing extra becomes a null field. The DRM UUID is always the fixed constant and is
     * never read from the intent.
     */
    public static ExtendedContentData parseIntent(Intent intent) {
        String streamingUrl = intent.getStringExtra("streamingUrl");
        String licenseUrl = intent.getStringExtra("licenseUrl");
        String tokenOrUrl = intent.getStringExtra("tokenOrUrl");
        String name= intent.getStringExtra("name");

        return new DownloadIntentAdapter.ExtendedContentData(streamingUrl, licenseUrl, tokenOrUrl,
            "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", name);
    }


    /**
     * While {@link IntentAdapter.ContentData} contains data about online content, ExtendedContentData holds additional
     * data for offline use.
     */
    public static class ExtendedContentData extends IntentAdapter.ContentData {
        public final String tokenOrUrl;

        public ExtendedContentData(String streamingUrl, String licenseUrl, String tokenOrUrl,
            String drmUuid, String name) {
            super(streamingUrl, licenseUrl, drmUuid, name);
            this.tokenOrUrl = tokenOrUrl;
        }

        @Override
        public String toString() {
            // Prints only tokenOrUrl, not the inherited ContentData fields.
            return "ExtendedContentData{" +
                "tokenOrUrl='" + tokenOrUrl + '\'' +
                '}';
        }
    }
}
