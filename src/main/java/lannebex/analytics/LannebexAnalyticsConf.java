/*
 * Fluent builder that collects login attributes for Monitor, keyed by Monitor.LoginAttribute. Each
 * with method stores one value and returns the same object, so calls can be chained.
 * getLoginAttributes hands out the live map rather than a copy.
 */
package lannebex.analytics;

import com.lannebex.vdc.Monitor;

import java.util.HashMap;
import java.util.Map;

class LannebexAnalyticsConf {

    /**
     * The map is a HashMap, so calling the same with method twice keeps only the last value, and
     * null values are stored as given.
     */
    private final Map<Monitor.LoginAttribute, Object> loginAttributes = new HashMap<>();

    /**
     * Changes made through the returned map are seen by this configuration.
     */
    public Map<Monitor.LoginAttribute, Object> getLoginAttributes() {
        return loginAttributes;
    }

    public LannebexAnalyticsConf withAppID(final String appID) {
        loginAttributes.put(Monitor.LoginAttribute.APP_ID, appID);
        return this;
    }

    public LannebexAnalyticsConf withGDOperatorCode(final String gdOperatorCode) {
        loginAttributes.put(Monitor.LoginAttribute.GD_OPERATOR_CODE, gdOperatorCode);
        return this;
    }

    /**
     * The URL is stored under MIRIMON_URL like the other values, and no format check is made.
     */
    public LannebexAnalyticsConf withMirimonUrl(final String mirimonUrl) {
        loginAttributes.put(Monitor.LoginAttribute.MIRIMON_URL, mirimonUrl);
        return this;
    }

    public LannebexAnalyticsConf withSubscriberID(final String subscriberID) {
        loginAttributes.put(Monitor.LoginAttribute.SUBSCRIBER_ID, subscriberID);
        return this;
    }

    public LannebexAnalyticsConf withUserID(final String userID) {
        loginAttributes.put(Monitor.LoginAttribute.USER_ID, userID);
        return this;
    }

    public LannebexAnalyticsConf withUserType(final String userType) {
        loginAttributes.put(Monitor.LoginAttribute.USER_TYPE, userType);
        return this;
    }

    public LannebexAnalyticsConf withPlayerType(final String playerType) {
        loginAttributes.put(Monitor.LoginAttribute.PLAYER_TYPE, playerType);
        return this;
    }

    public LannebexAnalyticsConf withPlayerVersion(final String playerVersion) {
        loginAttributes.put(Monitor.LoginAttribute.PLAYER_VERSION, playerVersion);
        return this;
    }

    public LannebexAnalyticsConf withAppVersion(final String appVersion) {
        loginAttributes.put(Monitor.LoginAttribute.APP_VERSION, appVersion);
        return this;
    }

}
