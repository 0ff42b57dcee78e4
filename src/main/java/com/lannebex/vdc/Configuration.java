package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Key/value configuration of the agent, plus the identifiers of the current login. It starts from
 * the defaults below; parseConfig lays the server's configuration file over them. The file is XML
 * with one element per key directly under the root, the element text being the value:
 * {@code <config><session_active>true</session_active><holdoff>1000</holdoff></config>}.
 * Keys the file does not name keep their current value.
 */
final class Configuration {

    private static final String TAG = Configuration.class.getSimpleName();

    /**
     * Severity thresholds default to DEBUG, so every event up to DEBUG passes the severity filter.
     */
    private static final String DEFAULT_SEVERITY = String.valueOf(Monitor.Severity.DEBUG.getId());

    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // event categories
        DEFAULTS.put("monitor_server_active", "true");
        DEFAULTS.put("session_active", "true");
        DEFAULTS.put("qos_active", "true");
        DEFAULTS.put("data_active", "true");
        DEFAULTS.put("app_active", "true");
        DEFAULTS.put("none_active", "true");
        DEFAULTS.put("heartbeat_active", "true");
        DEFAULTS.put("cpu_active", "true");
        DEFAULTS.put("memory_active", "true");
        DEFAULTS.put("network_active", "true");
        DEFAULTS.put("location_active", "false");
        // features and private data the server has to switch on
        DEFAULTS.put("metadata_active", "false");
        DEFAULTS.put("debug_active", "false");
        DEFAULTS.put("set_get_active", "false");
        DEFAULTS.put("ip_address_active", "false");
        DEFAULTS.put("mac_address_active", "false");
        // severity thresholds
        for (String category : new String[]{"session", "qos", "data", "app", "none", "heartbeat",
                "cpu", "memory", "network", "location", "ip_address", "mac_address"}) {
            DEFAULTS.put(category + "_severity", DEFAULT_SEVERITY);
        }
        DEFAULTS.put("direct_event_code_list", "");
        // timings in milliseconds
        DEFAULTS.put("heartbeat_interval", "60000");
        DEFAULTS.put("location_interval", "600000");
        DEFAULTS.put("delay_communication", "10000");
        DEFAULTS.put("holdoff", "1000");
        DEFAULTS.put("holdoff_limit", "10000");
        DEFAULTS.put("attempts_max_login", "5");
        DEFAULTS.put("delay_playback_settle", "5000");
        DEFAULTS.put("delay_slow_start", "10000");
        DEFAULTS.put("delay_error_entry", "5000");
        DEFAULTS.put("delay_error_continue", "60000");
        DEFAULTS.put("delay_error_exit", "10000");
        DEFAULTS.put("stall_sampling_period", "1000");
        DEFAULTS.put("offsetdrift", "2000");
        // number of cached events and log lines
        DEFAULTS.put("limit_value", "500");
        DEFAULTS.put("configuration_version", "0");
        DEFAULTS.put("settings_configuration_version", "0");
    }

    private final Map<String, String> values = new ConcurrentHashMap<>(DEFAULTS);

    private volatile String meId;
    private volatile String appId;
    private volatile String appVersion;
    private volatile String userId;
    private volatile String userIdEncoded;
    private volatile String subscriberId;
    private volatile String subscriberIdEncoded;
    private volatile boolean encodeUserId;
    private volatile boolean encodeSubscriberId;
    private volatile String loginProtocol;

    Configuration() {
    }

    Configuration(Configuration other) {
        values.putAll(other.values);
        meId = other.meId;
        appId = other.appId;
        appVersion = other.appVersion;
        userId = other.userId;
        userIdEncoded = other.userIdEncoded;
        subscriberId = other.subscriberId;
        subscriberIdEncoded = other.subscriberIdEncoded;
        encodeUserId = other.encodeUserId;
        encodeSubscriberId = other.encodeSubscriberId;
        loginProtocol = other.loginProtocol;
    }

    /**
     * Never null: an unknown key gives "".
     */
    String get(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    /**
     * A null value is stored as "".
     */
    void set(String key, String value) {
        values.put(key, value != null ? value : "");
    }

    boolean is(String key) {
        return Boolean.parseBoolean(get(key).trim());
    }

    /**
     * Never null: a value that is not a number gives the default, or 0 for a key without one.
     */
    Long getLong(String key) {
        try {
            return Long.parseLong(get(key).trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Value of '" + key + "' is not a number: " + get(key));
        }
        try {
            return Long.parseLong(DEFAULTS.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    int getInt(String key) {
        return getLong(key).intValue();
    }

    /**
     * Stores url under key and its ip form (host replaced by its resolved address) under ipKey.
     */
    void convertToIp(String key, String ipKey, String url) {
        set(key, url);
        set(ipKey, NetworkUtils.convertUrlToIp(url));
    }

    /**
     * Reads the configuration file. The values are applied only when the whole body parses, so a
     * broken file leaves the configuration as it was and returns false.
     */
    boolean parseConfig(String body, boolean firstLogin, String serverUrl) {
        if (TextUtils.isEmpty(body)) {
            Log.e(TAG, "Empty configuration from " + serverUrl);
            return false;
        }
        Map<String, String> parsed = new HashMap<>();
        try {
            XmlPullParser xpp = XmlParser.createParser(body);
            String text = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the children of the root element are keys.
                        if (xpp.getDepth() == 2 && text != null) {
                            parsed.put(xpp.getName(), text.trim());
                        }
                        text = null;
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing configuration from " + serverUrl, e);
            return false;
        }
        values.putAll(parsed);
        Log.d(TAG, "Configuration from " + serverUrl + " (first login: " + firstLogin + "): " + parsed);
        return true;
    }

    /**
     * Clears the ids given at login, so a new login does not carry those of the previous one. The
     * meId stays until the next login reply replaces it, so the old session can still log out.
     */
    void resetIdentifiers() {
        appId = null;
        userId = null;
        userIdEncoded = null;
        subscriberId = null;
        subscriberIdEncoded = null;
        encodeUserId = false;
        encodeSubscriberId = false;
    }

    String getMeId() {
        return meId;
    }

    void setMeId(String meId) {
        this.meId = meId;
    }

    String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    String getUserIdEncoded() {
        return userIdEncoded;
    }

    void setUserIdEncoded(String userIdEncoded) {
        this.userIdEncoded = userIdEncoded;
    }

    void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    String getSubscriberIdEncoded() {
        return subscriberIdEncoded;
    }

    void setSubscriberIdEncoded(String subscriberIdEncoded) {
        this.subscriberIdEncoded = subscriberIdEncoded;
    }

    boolean getEncodeUserId() {
        return encodeUserId;
    }

    void setEncodeUserId(Boolean encodeUserId) {
        this.encodeUserId = Boolean.TRUE.equals(encodeUserId);
    }

    void setEncodeSubscriberId(Boolean encodeSubscriberId) {
        this.encodeSubscriberId = Boolean.TRUE.equals(encodeSubscriberId);
    }

    String getLoginProtocol() {
        return loginProtocol;
    }

    void setLoginProtocol(String loginProtocol) {
        this.loginProtocol = loginProtocol;
    }

    boolean hasLoginProtocol() {
        return !TextUtils.isEmpty(loginProtocol);
    }
}
