package com.evlazo.android.fokusonlibrary.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

/**
 * Small helpers for the players and the portal.
 */
public class Util {

    /**
     * Aspect ratios getClosestAspectRatioFractionAsString chooses from, as {width, height}.
     */
    private static final int[][] ASPECT_RATIOS = {{1, 1}, {5, 4}, {4, 3}, {3, 2}, {16, 10}, {16, 9}, {21, 9}};

    /**
     * Screen size in pixels as {width, height}; null without an activity.
     */
    public static int[] getScreenSize(Activity activity) {
        if (activity == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Mime type from the extension of the URL's path (".mpd" DASH, ".m3u8" HLS, others as the
     * platform knows them); null when unknown.
     */
    public static String getMimeTypeFromFileExtension(String url) {
        if (url == null) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mpd":
                return "application/dash+xml";
            case "m3u8":
                return "application/x-mpegurl";
            default:
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    /**
     * Readable name of a codecs string (RFC 6381, e.g. "avc1.640028" gives "H.264"); the string
     * itself when the codec is not known, "" for null.
     */
    public static String getEncodingInReadableFormat(String codecs) {
        if (codecs == null) {
            return "";
        }
        String lower = codecs.toLowerCase();
        if (lower.startsWith("avc")) {
            return "H.264";
        } else if (lower.startsWith("hev") || lower.startsWith("hvc")) {
            return "H.265";
        } else if (lower.startsWith("vp09") || lower.startsWith("vp9")) {
            return "VP9";
        } else if (lower.startsWith("av01")) {
            return "AV1";
        }
        return codecs;
    }

    /**
     * The common aspect ratio closest to width:height, e.g. 1920x1080 gives "16:9"; "" when a side
     * is not positive.
     */
    public static String getClosestAspectRatioFractionAsString(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "";
        }
        double ratio = (double) width / height;
        int[] closest = ASPECT_RATIOS[0];
        for (int[] candidate : ASPECT_RATIOS) {
            if (Math.abs((double) candidate[0] / candidate[1] - ratio) < Math.abs((double) closest[0] / closest[1] - ratio)) {
                closest = candidate;
            }
        }
        return closest[0] + ":" + closest[1];
    }

    /**
     * Hardware serial number. From API 26 it needs READ_PHONE_STATE; without it Build.SERIAL is
     * returned ("unknown" on newer devices).
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerial(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                return Build.SERIAL;
            }
        }
        return Build.SERIAL;
    }
}
