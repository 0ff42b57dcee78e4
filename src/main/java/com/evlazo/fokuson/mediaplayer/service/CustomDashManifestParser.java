package com.evlazo.fokuson.mediaplayer.service;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A {@link ParsingLoadable.Parser} for DASH manifests that strips the
 * mediaPresentationDuration from dynamic manifests before delegating
 * to {@link DashManifestParser}.
 */
public final class CustomDashManifestParser implements ParsingLoadable.Parser<DashManifest> {
    private final static String TAG = CustomDashManifestParser.class.getSimpleName();

    private static final int DEFAULT_BUFFER_SIZE = 8*1024;

    private final DashManifestParser defaultParser;

    public CustomDashManifestParser() {
        this.defaultParser = new DashManifestParser();
    }

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        String string = convertInputStreamToString(inputStream);
        if (string != null) {
            //Hide the duration of live manifests:
            if (string.contains("type=\"dynamic\"")) {
                // Renaming the attribute hides it from DashManifestParser, so a dynamic manifest
                // is parsed without a presentation duration. The check is a plain substring test,
                // so only the double-quoted form of type="dynamic" triggers it.
                string=string.replace("mediaPresentationDuration", "REMOVEDmediaPresentationDuration");
            }
            // The original stream has been fully read by now, so the parser needs a new stream
            // over the buffered text.
            inputStream = new ByteArrayInputStream(string.getBytes());
            return defaultParser.parse(uri, inputStream);
        } else {
            // Reached only when reading threw, so this stream may already be partly read
            // and cannot be parsed reliably.
            throw new IOException("Failed to read DASH manifest from " + uri);

        }
    }

    /**
     * Convert an InputStream to a String.
     */
    private String convertInputStreamToString(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        } catch (IOException exception) {
            return null;
        }
    }
}
