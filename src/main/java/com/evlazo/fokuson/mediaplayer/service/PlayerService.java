/*
 * Stateless helpers for a media player that each work alone, sharing no fields: measuring the full
 * physical display, classifying a stream URL as DASH or HLS, appending an encoded device id to a
 * licence URL, reading a DRM token from metadata, recognising a behind-live-window playback error
 * and detecting a TV UI mode. Callers can create an instance and call any method in any order.
 */
package com.evlazo.fokuson.mediaplayer.service;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService
{
    private final static String TAG = PlayerService.class.getSimpleName();

    /**
     * Returns {0, 0} when activity is null; otherwise starts from getMetrics and then, by API
     * level, replaces the values with the raw size through reflection (getRawWidth/getRawHeight on
     * 14 to 16, getRealSize on 17 and later), keeping the getMetrics values if reflection throws.
     */
    public int[] getScreenSize(Activity activity)
    {
        int width = 0, height = 0;
        if (activity != null)
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;

            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            {
                try
                {
                    width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ignored)
                {
                }
            }

            if (Build.VERSION.SDK_INT >= 17)
            {
                try
                {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    width = realSize.x;
                    height = realSize.y;
                } catch (Exception ignored)
                {
                }
            }
        }

        int[] size = { width, height };

        return size;
    }

    public int getStreamType(String playerURL)
    {
        int streamType = Util.inferContentType(Uri.parse(playerURL), null);

        if (streamType == C.TYPE_OTHER)
        {
            if (playerURL != null && playerURL.contains(".mpd"))
            {
                streamType = C.TYPE_DASH;
            } else if(playerURL != null && playerURL.contains(".m3u8"))
            {
                streamType = C.TYPE_HLS;
            }
        }

        return streamType;
    }

    public String generateLicenseUrl(String licenseUrl, String deviceId)
    {
        String fullLicenseUrl = licenseUrl;

        // Appends only when both strings are non-empty; otherwise the input comes back unchanged,
        // null included. Example: deviceId "abc" encodes to "YWJj", giving licenseUrl +
        // "/?deviceId=YWJj"; NO_WRAP keeps a newline out of the URL.
        if (licenseUrl != null && !licenseUrl.equalsIgnoreCase("") && deviceId != null && !deviceId.equalsIgnoreCase(""))
        {
            try
            {
                fullLicenseUrl = fullLicenseUrl + "/?deviceId=" + Base64.encodeToString(deviceId.getBytes("utf-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, "Could encode string", e);
            }
        }
        return fullLicenseUrl;
    }

    /**
     * Tries to obtain a DRM token from the given JSON object.
     * If no DRM token can be obtained an empty string is returned.
     * @param metaData JSON object to obtain DRM token from
     * @return DRM token
     */
    public String getDrmToken(final JSONObject metaData)
    {
        String drmToken = "";

        // Missing key, null metadata or a failed read all leave the empty-string default, so
        // callers test for "" rather than null.
        if (metaData != null && metaData.has("drmToken"))
        {
            try
            {
                drmToken = metaData.getString("drmToken");
            } catch (JSONException e)
            {
                Log.e(TAG, "Could not obtain the drmToken", e);
            }
        }

        return drmToken;
    }

    /**
     * Determines if the exception is a behind live window exception.
     */
    public boolean isBehindLiveWindow(ExoPlaybackException e)
    {
        // Only source errors carry this exception; the cause chain is walked because it may arrive
        // wrapped inside other exceptions.
        if (e.type != ExoPlaybackException.TYPE_SOURCE)
        {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null)
        {
            if (cause instanceof BehindLiveWindowException)
            {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    public boolean isRunningOnTvDevice(Context context)
    {
        // True only for the television UI mode type.
        int currentMode = ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();

        return currentMode == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
