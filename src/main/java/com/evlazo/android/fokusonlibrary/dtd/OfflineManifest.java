/*
 * Pairs a manifest DOM with the content URLs taken from it; both are kept by reference and
 * returned without copying.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import java.util.List;

import org.w3c.dom.Document;

/** Slimmed manifest DOM and its vital content URLs. */
public class OfflineManifest {
    private final Document document;
    private final List<String> contentUrls;

    public OfflineManifest(Document document, List<String> urls) {
        this.document = document;
        this.contentUrls = urls;
    }

    public Document document() {
        return document;
    }

    public List<String> contentUrls() {
        return contentUrls;
    }
}
