package com.evlazo.android.fokusonlibrary.util;

import android.util.Log;

import com.android.volley.Request;
import com.lannebex.vdc.MonitorUtils;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Network helpers: request URLs, and the device's IP and MAC addresses.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * For a GET request the params are appended to the URL as URL-encoded query parameters; for
     * every other method, or without params, the URL is returned as given.
     */
    public static String buildUrl(String url, int volleyMethod, Map<String, String> params) {
        if (volleyMethod != Request.Method.GET || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }
        return builder.toString();
    }

    /**
     * Hardware address of the named interface (e.g. "eth0") as "AA:BB:CC:DD:EE:FF"; "" when the
     * interface does not exist or has no hardware address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (SocketException e) {
            Log.e(TAG, "Can't get MAC address of " + interfaceName, e);
            return "";
        }
    }

    /**
     * First non-loopback IPv4 address of the device (see MonitorUtils.getIpAddress).
     */
    public static String getIpAddress() {
        return MonitorUtils.getIpAddress();
    }
}
