/*
 * Declares the calls a widget portal fragment makes on its host: playback through media URLs or
 * Download objects, audio and subtitle track lists, casting devices and sessions, Notification
 * scheduling, download management, string key-value storage, build and device queries, and menu,
 * orientation and immersive-mode control. No state or call order is declared, so each implementer
 * decides how these calls interact.
 */
package com.evlazo.fokuson.widgetportal.service;

import android.view.MotionEvent;
import android.view.View;

import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.model.JsResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface OnWidgetPortalFragmentListener {

    void onWidgetPortalFragmentFinishActivity();

    void onWidgetPortalFragmentError(int errorCode, String more);

    /**
     * The three play overloads take a media URL with a drm string, a URL alone, or a Download
     * object; an implementer must handle all three.
     */
    void onWidgetPortalFragmentPlay(String mediaUrl, String drm);

    void onWidgetPortalFragmentPlay(String mediaUrl);

    void onWidgetPortalFragmentPlay(Download download);

    void onWidgetPortalFragmentStop();

    void onWidgetPortalFragmentSetExternalSubtitlePath(String file);

    /**
     * Positions and durations here are long values with no unit fixed by the interface, so
     * implementers of resume, setPosition, getPosition and getDuration must agree on one.
     */
    void onWidgetPortalFragmentResume(long endPosition);

    void onWidgetPortalFragmentPause();

    boolean onWidgetPortalFragmentSupportsNotifications();

    void onWidgetPortalFragmentOnPortalLoaded();

    void onWidgetPortalFragmentSetNativeUILanguage(String locale);

    void onWidgetPortalFragmentFullScreen();

    /**
     * Same shape as Android's View.OnTouchListener.onTouch, where returning true means the touch
     * event was consumed.
     */
    boolean onWidgetPortalFragmentOnTouch(View view, MotionEvent motionEvent);

    List<Notification> onWidgetPortalFragmentListNotification();

    void onWidgetPortalFragmentLoadExternalUri(String uri, String title, String mimeType);

    void onWidgetPortalFragmentSetImmersiveMode(boolean immersiveMode);

    void onWidgetPortalFragmentConnectToCastingDevice(String deviceId, boolean playOnConnect);

    CastingConnectionState onWidgetPortalFragmentGetCastingConnectionState();

    void onWidgetPortalFragmentScheduleNotification(Notification notification);

    long onWidgetPortalFragmentGetDuration();

    void onWidgetPortalFragmentDisconnectFromCastingDevice();

    CastingDevice onWidgetPortalFragmentGetCastingDevice();

    List<FoMediaPlayerAudioTrack> onWidgetPortalFragmentGetAudioTracks();

    boolean onWidgetPortalFragmentAudioTracksSupported();

    List<FoMediaPlayerSubtitle> onWidgetPortalFragmentGetSubtitles();

    boolean onWidgetPortalFragmentSubtitlesSupported();

    void onWidgetPortalFragmentSubtitleEnable(boolean enabled);

    boolean onWidgetPortalFragmentSetAudioLanguage(String language, String langCodeId);

    /**
     * The two subtitle overloads accept either a subtitle object or a language plus code id
     * string, and both report their result as a boolean.
     */
    boolean onWidgetPortalFragmentSetSubtitleLanguage(FoMediaPlayerSubtitle foMediaPlayerSubtitle);

    boolean onWidgetPortalFragmentSetSubtitleLanguage(String language, String langCodeId);

    boolean onWidgetPortalFragmentIsPlaying();

    boolean onWidgetPortalFragmentSetClosedCaption(String s);

    List<CastingDevice> onWidgetPortalFragmentGetAvailableCastingDevices();

    /**
     * Pairs with onWidgetPortalFragmentSetValue as string key-value access; the getter also
     * receives a def string from the caller.
     */
    String onWidgetPortalFragmentGetValue(String key, String def);

    void onWidgetPortalFragmentSetValue(String key, String value);

    String onWidgetPortalFragmentGetName();

    String onWidgetPortalFragmentGetTypeDetail();

    CastingSession onWidgetPortalFragmentGetCastingSession();

    String onWidgetPortalFragmentGetOTTNetworkID();

    boolean onWidgetPortalFragmentHasNotification(String notificationId);

    long onWidgetPortalFragmentGetPosition();

    void onWidgetPortalFragmentHideMenu();

    void onWidgetPortalFragmentShowMenu();

    void onWidgetPortalFragmentHideNavigationMenu();

    void onWidgetPortalFragmentShowNavigationMenu();

    void onWidgetPortalSetSendPlayerToBack();

    void onWidgetPortalSetSendPlayerToFront();

    /**
     * Video rectangle given as x, y, width and height ints; this overload adds a resize flag that
     * the shorter one lacks.
     */
    void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height, boolean resize);

    void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height);

    /**
     * Orientation arrives as a String with a lock flag, whereas
     * MultiscreenJsAPICallback.onJsPostRotationEvent carries an int.
     */
    void onWidgetPortalFragmentSetOrientation(String orientation, boolean lock);

    void onWidgetPortalFragmentSetPosition(long pos);

    int onWidgetPortalGetSDKInt();

    ConnectionType onWidgetPortalGetConnectionType();

    long onWidgetPortalGetVersionCode();

    String onWidgetPortalGetBuildTime();

    String onWidgetPortalGetBuildVersion();

    boolean onWidgetPortalIsDebug();

    boolean onWidgetPortalIsOnline();

    boolean onWidgetPortalIsImmersiveMode();

    long onWidgetPortalGetDownloadManagerVersion();

    void onWidgetPortalUpdateDownload(Download dl);

    void onWidgetPortalDeleteDownload(Download dl);

    List<Download> onWidgetPortalListDownloads();

    /**
     * Storage info is returned as an untyped org.json JSONObject rather than a model class.
     */
    JSONObject onWidgetPortalGetStorageInfo();

    void onWidgetPortalDeleteAllDownloads();

    /**
     * Takes and returns a Download; the interface does not say whether the result is the argument
     * itself or a new instance.
     */
    Download onWidgetPortalStartDownload(Download download);

    void onWidgetPortalFragmentAdConsent(String consent);

    void onWidgetPortalFragmentCancelNotification(String value);

    long onWidgetPortalGetCastingManagerVersion();

    void onWidgetPortalLoadOfflinePortal();

    void onWidgetPortalLoadOnlinePortal();

    void onWidgetPortalShowNativeLicenses();

    void onWidgetPortalFragmentOpenDebugSettings();

    void onWidgetPortalFragmentShowDebugConsole();

    /**
     * DRM details travel as a String-to-String map; the STB listener declares the same method name
     * and parameter type.
     */
    void onWidgetPortalSetDrmInfo(Map<String, String> drmInfoList);

    void onWidgetPortalSetMetadata(String metadataJson);

    void onWpSetSystemProperties(String systemProperties);

    /**
     * Returns void, so any outcome can reach the caller only through side effects, such as the
     * JsResponse passed alongside the notification.
     */
    void checkNotificationPermission(Notification notification, JsResponse jsResponse);

    String onWidgetPortalFragmentGetMacAddress();

    String onWidgetPortalFragmentGetSerial();

    String onWidgetPortalFragmentGetWebloginPassword();

    void onWidgetPortalFragmentSendMediaInfo(String json);
}
