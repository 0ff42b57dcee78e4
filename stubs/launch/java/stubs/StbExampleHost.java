package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.evlazo.android.fokusonlibrary.api.AppsController;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.SystemNotificationController;
import com.evlazo.android.fokusonlibrary.api.WidgetPortalController;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;
import com.evlazo.android.fokusonlibrary.service.AdbCommandStbBroadcastReceiver;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.fragment.WidgetPortalStbFragment;
import com.evlazo.fokuson.widgetportal.model.AppLifecycle;
import com.evlazo.fokuson.widgetportal.model.FoKeyEvents;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Example host of the set-top-box portal library (WidgetPortalStbFragment, window.androidstb). The
 * set-top-box app that hosts it is another program, so this does the host's part and no more: it
 * creates the fragment and is its OnWidgetPortalStbListener (app list, system notifications,
 * connection type and settings come from the library's own controllers; every other call gets the
 * plain default: nothing, false, 0 or ""), registers AdbCommandStbBroadcastReceiver, hands
 * remote-control keys to the page as FoKeyEvents and loads the portal URL of the setting (the
 * portal stand-in under the start command, stubs/run-stb.sh).
 */
public class StbExampleHost extends Activity implements OnWidgetPortalStbListener {

    private static final int REQUEST_CODE_UNINSTALL = 10002;

    private WidgetPortalStbFragment mPortal;
    private AdbCommandStbBroadcastReceiver mAdbCommandReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPortal = WidgetPortalStbFragment.newInstance(getWpOnlinePortalUrl(), true, true);
        getFragmentManager().beginTransaction().add(android.R.id.content, mPortal).commit();

        AppsController.getInstance(this).registerAppsListener(appItems -> mPortal.onAppListChanged(appItems));
        ApplicationController.getInstance(this).registerOnApplicationNetworkListener(
                (isOnline, connectionType) -> mPortal.onNetworkChangedEvent(isOnline, connectionType));
        // adb shell am broadcast comes from another uid, hence exported
        mAdbCommandReceiver = new AdbCommandStbBroadcastReceiver(this);
        ContextCompat.registerReceiver(this, mAdbCommandReceiver, mAdbCommandReceiver.getIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the fragment's web view exists once the activity is created
        mPortal.loadPortal(getWpOnlinePortalUrl());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mAdbCommandReceiver);
        AppsController.getInstance(this).unregisterAppsListener();
        ApplicationController.getInstance(this).unRegisterOnApplicationNetworkListener();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UNINSTALL) {
            mPortal.deleteAppOnActivityResult(resultCode);
        }
    }

    /**
     * Remote-control keys the portal handles go to the page; all others take their usual way.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String foKeyEvent = toFoKeyEvent(event.getKeyCode());
        if (foKeyEvent == null) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mPortal.fireKeyEvent(foKeyEvent);
        }
        return true;
    }

    private static String toFoKeyEvent(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return String.format(FoKeyEvents.KEY_NO_TEMPLATE, keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_PROG_RED: return FoKeyEvents.KEY_RED;
            case KeyEvent.KEYCODE_PROG_GREEN: return FoKeyEvents.KEY_GREEN;
            case KeyEvent.KEYCODE_PROG_YELLOW: return FoKeyEvents.KEY_YELLOW;
            case KeyEvent.KEYCODE_PROG_BLUE: return FoKeyEvents.KEY_BLUE;
            case KeyEvent.KEYCODE_INFO: return FoKeyEvents.KEY_INFO;
            case KeyEvent.KEYCODE_GUIDE: return FoKeyEvents.KEY_EPG;
            case KeyEvent.KEYCODE_MENU: return FoKeyEvents.KEY_MENU;
            case KeyEvent.KEYCODE_SETTINGS: return FoKeyEvents.KEY_SETTINGS;
            case KeyEvent.KEYCODE_TV_TELETEXT: return FoKeyEvents.KEY_TEXT;
            case KeyEvent.KEYCODE_CHANNEL_UP: return FoKeyEvents.KEY_CHANNEL_UP;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: return FoKeyEvents.KEY_CHANNEL_DOWN;
            case KeyEvent.KEYCODE_MEDIA_REWIND: return FoKeyEvents.KEY_MEDIA_REW;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: return FoKeyEvents.KEY_MEDIA_SKIP_BACK;
            case KeyEvent.KEYCODE_ALL_APPS: return FoKeyEvents.KEY_ALL_APPS;
            case KeyEvent.KEYCODE_SEARCH: return FoKeyEvents.KEY_UNIFIED_SEARCH;
            default: return null;
        }
    }

    // App list (AppsController)

    @Override
    public void onWpGetAppList(AppsController.OnAppControllerAppListCallback callback) {
        AppsController.getInstance(this).getApps(callback);
    }

    @Override
    public boolean onWpLaunchApp(String packageName) {
        return AppsController.getInstance(this).launchApp(packageName, "");
    }

    @Override
    public boolean onWpDeleteApp(String packageName) {
        return AppsController.getInstance(this).deleteApp(this, REQUEST_CODE_UNINSTALL, packageName);
    }

    // System notifications (SystemNotificationController)

    @Override
    public void onWpGetSystemNotificationList(SystemNotificationController.OnSystemNotificationListCallback callback) {
        SystemNotificationController.getInstance(this).getSystemNotificationList(callback);
    }

    @Override
    public void onWpGetSystemNotificationCount(SystemNotificationController.OnSystemNotificationCountCallback callback) {
        SystemNotificationController.getInstance(this).getNotificationCount(callback);
    }

    @Override
    public void onWpOpenSystemNotification(SystemNotification systemNotification) {
        SystemNotificationController.getInstance(this).openSystemNotification(systemNotification);
    }

    @Override
    public void onWpDismissSystemNotification(SystemNotification systemNotification) {
        SystemNotificationController.getInstance(this).dismissSystemNotification(systemNotification);
    }

    // Connection (ApplicationController)

    @Override
    public boolean onWpIsOnline() {
        return ApplicationController.getInstance(this).isOnline();
    }

    @Override
    public ConnectionType onWpGetConnectionType() {
        return ApplicationController.getInstance(this).getConnectionType();
    }

    // Settings: the setting's portal URL and the portal's key/value store (WidgetPortalController)

    @Override
    public String getWpOnlinePortalUrl() {
        return WidgetPortalController.getInstance(this).getPortalWidgetUrl();
    }

    @Override
    public void onWpSetValue(String key, String value) {
        WidgetPortalController.getInstance(this).setKeyValue(key, value);
    }

    @Override
    public String onWpGetValue(String key, String def) {
        return WidgetPortalController.getInstance(this).getKeyValue(key, def);
    }

    @Override
    public String onWpGetMacAddress() {
        return WidgetPortalController.getInstance(this).getMac();
    }

    // Everything else: the plain defaults

    @Override public boolean onWpIsUiVisible() { return false; }
    @Override public boolean onWpIsDebug() { return false; }
    @Override public boolean isTeletextInStream() { return false; }
    @Override public boolean onWpIsTimeshiftSupported() { return false; }
    @Override public boolean onWpIsSubtitlesSupported() { return false; }
    @Override public boolean onWpIsCloseCaptionSupported() { return false; }
    @Override public void getWpOnlinePortal() { }
    @Override public void getWpOfflinePortal(String mediaUrl) { }
    @Override public String onWpGetOTTNetworkID() { return ""; }
    @Override public void onWpLoadExternalUri(String uri, String title, String mimeType) { }
    @Override public AppLifecycle onWpGetAppLifecycle() { return AppLifecycle.UNDEFINED; }
    @Override public int onWpAppSupportVersion() { return -1; }
    @Override public int onWpGetAudioVolume() { return 0; }
    @Override public String onWpGetName() { return Build.MODEL; }
    @Override public String onWpGetModel() { return Build.MODEL; }
    @Override public boolean isWpFallbackPortalEmbedded() { return false; }
    @Override public boolean getWpIsOverwriteModelSubType() { return false; }
    @Override public String getWpModelSubType() { return ""; }
    @Override public String getWpEncoding() { return ""; }
    @Override public String getWpAspect() { return ""; }
    @Override public float getWpFramerate() { return 0; }
    @Override public String getWpIPTVNetworkID() { return ""; }
    @Override public boolean onWpEnableTeletext() { return false; }
    @Override public boolean onWpDisableTeletext() { return false; }
    @Override public boolean onWpToggleTeletext() { return false; }
    @Override public int onWpSystemNotificationVersion() { return -1; }
    @Override public String onWpGetVersionName() { return ""; }
    @Override public String onWpGetIpAddress() { return ""; }
    @Override public String onWpGetTypeDetail() { return ""; }
    @Override public String onWpGetSerial() { return ""; }
    @Override public String onWpGetBuildTime() { return ""; }
    @Override public void onWpGoToSleep() { }
    @Override public void onWpReboot() { }
    @Override public void onWpOnExitApp() { }
    @Override public void onWpError(int errorId) { }
    @Override public void onWpMute() { }
    @Override public void onWpUnMute() { }
    @Override public boolean onWpIsMuted() { return false; }
    @Override public void onWpSetAudioVolume(int volume) { }
    @Override public void onWpSetVideo(int x, int y, int width, int height) { }
    @Override public void onWpVideoFullScreen() { }
    @Override public void onWpResume(long pos) { }
    @Override public void onWpPause() { }
    @Override public boolean onWpFastForward(int speed) { return false; }
    @Override public boolean onWpRewind(int speed) { return false; }
    @Override public void onWpPlay(String mediaUrl, String drm) { }
    @Override public void onWpPlay(String mediaUrl) { }
    @Override public void onWpReloadPortal() { }
    @Override public boolean onWpIsPlaying() { return false; }
    @Override public void onWpStop() { }
    @Override public long onWpGetDuration() { return 0; }
    @Override public void onWpSetFeatureFlag(String featureFlag) { }
    @Override public void onWpSetTvFormat(int tvFormat) { }
    @Override public void onWpOnPortalLoading() { }
    @Override public void onWpOnPortalLoaded() { }
    @Override public void onWpWidgetPageFinishedLoaded() { }
    @Override public boolean onWpSetSubtitleLanguage(String key, String value) { return false; }
    @Override public boolean onWpFinish() { return false; }
    @Override public void onWpSubtitleEnabled(boolean enabled) { }
    @Override public List<FoMediaPlayerSubtitle> onWpGetSubtitles() { return Collections.emptyList(); }
    @Override public boolean onWpSetClosedCaption(String resId) { return false; }
    @Override public List<FoMediaPlayerAudioTrack> onWpGetAudioTracks() { return Collections.emptyList(); }
    @Override public boolean onWpSetAudioLanguage(String language, String langCodeId) { return false; }
    @Override public void onWpSetUnifiedSearchFilterRequestParams(String searchFilter) { }
    @Override public void onWpSetCapabilities(String capabilities) { }
    @Override public long onWpGetPosition() { return 0; }
    @Override public void onWpSetSystemProperties(String systemProperties) { }
    @Override public void onWpSetMediaSessionMetadata(String capabilities) { }
    @Override public void onWpShowDebugConsole() { }
    @Override public void onWidgetPortalSetDrmInfo(Map<String, String> drmInfoList) { }
    @Override public Map<String, String> getDrmInfo() { return Collections.emptyMap(); }
    @Override public void onWpOpenDebugSettings() { }
    @Override public void onWpHideDebugConsole() { }
    @Override public void onWpShowNativeLicenses() { }
    @Override public void onWpSendMediaInfo(String json) { }
}
