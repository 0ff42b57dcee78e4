/*
 * Reads the streamingUrl, licenseUrl and name extras from an Intent into a ContentData and fills
 * drmUuid with a fixed UUID string. ContentData has a protected constructor taking all four
 * values, used here and by subclasses such as ExtendedContentData. Its public two-argument
 * constructor sets the same UUID and leaves licenseUrl null.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import android.content.Intent;

public class IntentAdapter {

    public static ContentData parseIntent(Intent intent) {
        // getStringExtra returns null for an absent extra, so any of these fields can be null;
        // nothing is checked.
        String streamingUrl = intent.getStringExtra("streamingUrl");
        String licenseUrl = intent.getStringExtra("licenseUrl");

        String name = intent.getStringExtra("name");

        return new IntentAdapter.ContentData(streamingUrl, licenseUrl, "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", name);
    }

    public static class ContentData {
        protected ContentData(String streamingUrl, String licenseUrl, String drmUuid, String name) {
            this.streamingUrl = streamingUrl;
            this.licenseUrl = licenseUrl;
            this.drmUuid = drmUuid;
            this.name = name;
        }

        /**
         * For content without a license URL; drmUuid gets the same fixed string as parseIntent.
         */
        public ContentData(String streamingUrl, String name) {
            this.streamingUrl = streamingUrl;
            drmUuid = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
            this.name = name;
            licenseUrl = null;
        }

        @Override
        public String toString() {
            return "ContentData{" +
                "name='" + name + '\'' +
                ", streamingUrl='" + streamingUrl + '\'' +
                ", licenseUrl='" + licenseUrl + '\'' +
                ", drmUuid='" + drmUuid + '\'' +
                '}';
        }

        public final String streamingUrl;
        public final String licenseUrl;
        /**
         * The only non-final field, so it can be replaced after construction.
         */
        public String drmUuid;
        public final String name;
    }
}
