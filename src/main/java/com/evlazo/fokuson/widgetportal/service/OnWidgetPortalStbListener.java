/*
 * Declares what a host provides to the widget portal: playback and trick play, volume and mute,
 * teletext, subtitle and audio tracks, system notifications, installed apps, device and build
 * identity, and portal load signals. Most queries return their value directly, but the app list
 * and the system notification list and count arrive through callback objects from the library's
 * controllers, and those three methods return void. No state or call order is declared here.
 */
package com.evlazo.fokuson.widgetportal.service;

import com.evlazo.android.fokusonlibrary.api.AppsController;
import com.evlazo.android.fokusonlibrary.api.SystemNotificationController;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.model.AppLifecycle;

import java.util.List;
import java.util.Map;

public interface OnWidgetPortalStbListener {

    boolean onWpIsUiVisible();

    boolean onWpIsDebug();

    boolean onWpIsOnline();

    boolean isTeletextInStream();

    boolean onWpIsTimeshiftSupported();

    boolean onWpIsSubtitlesSupported();

    boolean onWpIsCloseCaptionSupported();

    /**
     * Online and offline portal requests are void; only the offline one takes a media URL, and the
     * online URL itself comes from getWpOnlinePortalUrl.
     */
    void getWpOnlinePortal();

    void getWpOfflinePortal(String mediaUrl);

    String onWpGetOTTNetworkID();

    /**
     * Returns void; the app list reaches the caller through the passed callback, so it may arrive
     * after this call returns.
     */
    void onWpGetAppList(AppsController.OnAppControllerAppListCallback callback);

    void onWpLoadExternalUri(String uri, String title, String mimeType);

    void onWpGetSystemNotificationList(SystemNotificationController.OnSystemNotificationListCallback callback);

    void onWpGetSystemNotificationCount(SystemNotificationController.OnSystemNotificationCountCallback callback);

    ConnectionType onWpGetConnectionType();

    AppLifecycle onWpGetAppLifecycle();

    int onWpAppSupportVersion();

    String getWpOnlinePortalUrl();

    int onWpGetAudioVolume();

    String onWpGetName();

    String onWpGetModel();

    boolean isWpFallbackPortalEmbedded();

    boolean getWpIsOverwriteModelSubType();

    String getWpModelSubType();

    String getWpEncoding();

    String getWpAspect();

    float getWpFramerate();

    String getWpIPTVNetworkID();

    /**
     * Teletext enable, disable and toggle each return a boolean, unlike the void mute and unmute
     * calls.
     */
    boolean onWpEnableTeletext();

    boolean onWpDisableTeletext();

    boolean onWpToggleTeletext();

    int onWpSystemNotificationVersion();

    String onWpGetVersionName();

    String onWpGetIpAddress();

    String onWpGetMacAddress();

    String onWpGetTypeDetail();

    String onWpGetSerial();

    String onWpGetBuildTime();

    void onWpGoToSleep();

    void onWpReboot();

    boolean onWpLaunchApp(String packageName);

    boolean onWpDeleteApp(String packageName);

    void onWpOnExitApp();

    void onWpError(int errorId);

    void onWpMute();

    void onWpUnMute();

    boolean onWpIsMuted();

    void onWpSetAudioVolume(int volume);

    void onWpSetVideo(int x, int y, int width, int height);

    void onWpVideoFullScreen();

    void onWpResume(long pos);

    void onWpPause();

    /**
     * Fast forward and rewind take an int speed and return a boolean the caller can check; the
     * interface sets no valid speed range.
     */
    boolean onWpFastForward(int speed);

    boolean onWpRewind(int speed);

    /**
     * Two play overloads: a media URL with a drm string, or the URL alone.
     */
    void onWpPlay(String mediaUrl, String drm);

    void onWpPlay(String mediaUrl);

    void onWpOpenSystemNotification(SystemNotification systemNotification);

    void onWpDismissSystemNotification(SystemNotification systemNotification);

    void onWpReloadPortal();

    boolean onWpIsPlaying();

    void onWpStop();

    long onWpGetDuration();

    void onWpSetFeatureFlag(String featureFlag);

    void onWpSetTvFormat(int tvFormat);

    void onWpOnPortalLoading();

    void onWpOnPortalLoaded();

    void onWpWidgetPageFinishedLoaded();

    /**
     * Its two strings are named key and value here, while the fragment listener's counterpart
     * takes language and langCodeId.
     */
    boolean onWpSetSubtitleLanguage(String key, String value);

    boolean onWpFinish();

    void onWpSubtitleEnabled(boolean enabled);

    List<FoMediaPlayerSubtitle> onWpGetSubtitles();

    boolean onWpSetClosedCaption(String resId);

    List<FoMediaPlayerAudioTrack> onWpGetAudioTracks();

    boolean onWpSetAudioLanguage(String language, String langCodeId);

    void onWpSetUnifiedSearchFilterRequestParams(String searchFilter);

    void onWpSetCapabilities(String capabilities);

    long onWpGetPosition();

    void onWpSetSystemProperties(String systemProperties);

    void onWpSetMediaSessionMetadata(String capabilities);

    void onWpSetValue(String key, String value);

    void onWpShowDebugConsole();

    /**
     * Setter and getter for the same String-to-String drm map; the setter keeps the onWidgetPortal
     * prefix of the fragment listener method.
     */
    void onWidgetPortalSetDrmInfo(Map<String, String> drmInfoList);

    Map<String, String> getDrmInfo();

    void onWpOpenDebugSettings();

    String onWpGetValue(String key, String def);

    void onWpHideDebugConsole();

    void onWpShowNativeLicenses();

    void onWpSendMediaInfo(String json);
}
