package com.evlazo.android.fokusonlibrary.dtd;

import java.util.List;

import org.w3c.dom.Document;

/** Prepares (fat -> slim) a content manifest for offline playback. */
public class OfflineManifestGenerator {

    private final ContentSlimmer contentSlimmer;
    private final ContentOfflinizer contentOfflinizer;

    public OfflineManifestGenerator(
        ContentSlimmer contentSlimmer,
        ContentOfflinizer contentOfflinizer)
    {
        this.contentSlimmer = contentSlimmer;
        this.contentOfflinizer = contentOfflinizer;
    }

    /** Offline-izes a manifest: leaves only vital bitrates, selects vital URLs. */
    public OfflineManifest generate(
        Document document,
        String url,
        Bitrates.Selection selection)
    {
        // The result of diet is not used and the same document is kept, so slimming works in
        // place. URLs are extracted only afterwards, from the slimmed document.
        contentSlimmer.diet(document, selection);
        final List<String> contentUrls = ContentOfflinizer.extractUrls(document, url);

        return new OfflineManifest(document, contentUrls);
    }
}
