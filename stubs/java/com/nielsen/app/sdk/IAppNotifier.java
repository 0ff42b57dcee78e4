/*
 * Stand-in for IAppNotifier of the Nielsen App SDK (a measurement SDK that is not served here).
 * Written from its callers: AnalyticsImplNielsen and MainHybridMultiscreenActivity.
 */
package com.nielsen.app.sdk;

/**
 * Receives the SDK's events.
 */
public interface IAppNotifier {

    void onAppSdkEvent(long timestamp, int code, String description);
}
