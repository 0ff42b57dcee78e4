/*
 * Gives every FoAnalytics callback a default body, so a concrete analytics class can extend it and
 * override only the events it reports. The events cover the application and activity lifecycle,
 * player and playback, ads, network, cast connection and app launch. All defaults but one do
 * nothing; onActivityDestroy writes a debug log line. Because the defaults exist, an event a
 * subclass does not override is dropped silently rather than failing to compile.
 */
package com.evlazo.android.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.service.FoAnalytics;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.widgetportal.model.AdSession;

import org.json.JSONObject;

public abstract class AbstractAnalyticsBaseImpl implements FoAnalytics {

    /**
     * Built from AbstractAnalyticsBaseImpl.class itself, so the tag stays the same in every
     * subclass.
     */
    private static final String TAG = AbstractAnalyticsBaseImpl.class.getSimpleName();

    /********************************************
 *                FokusonApplication
 *********************************************/

    @Override
    public void onApplicationCreate(Application app, JSONObject appProperties) {}

    /********************************************
     *                BaseActivity
     *********************************************/

    @Override
    public void onActivityCreate(Activity activity, JSONObject activityProperties) {}

    @Override
    public void onActivityStart(Activity activity) {}

    @Override
    public void onActivityResume(Activity activity) {}

    @Override
    public void onActivityRestart(Activity activity) {}

    @Override
    public void onActivityPause(Activity activity) {}

    @Override
    public void onActivityStop(Activity activity) {}

    /**
     * A subclass that overrides this loses the debug line unless it calls super.onActivityDestroy.
     */
    @Override
    public void onActivityDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");

    }

    @Override
    public void onStreamOpened(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlaybackStopped(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlaybackPaused(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlayerCreate(Context context, FoMediaPlayer mediaPlayer) {}

    /**
     * This callback gets only the player, while onPlaybackStart below also receives the stream URL
     * and a JSON payload; a subclass that needs the URL must override the latter.
     */
    @Override
    public void onPlaybackStarted(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlaybackStart(FoMediaPlayer mediaPlayer, String url, JSONObject json) {}

    /**
     * Unlike the other playback callbacks, failure carries no player instance, only the error and
     * a text description.
     */
    @Override
    public void onPlaybackFailed(FoMediaPlayerError error, String internalErrorDescription) {}

    @Override
    public void onPlaybackStop(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlayerSetPosition(long position, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlayerBuffering(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlayerBufferingEnded(FoMediaPlayer mediaPlayer) {}

    @Override
    public void onPlayerDestroy() {}

    @Override
    public void onAdSession(AdSession adSession, JSONObject adProperties, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onAdStart(JSONObject adProperties, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onAdEnd(JSONObject adProperties, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onAdBreakStart(JSONObject adProperties, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onAdBreakEnd(JSONObject adProperties, FoMediaPlayer mediaPlayer) {}

    @Override
    public void onDeviceReboot() {}

    /**
     * The flag and the connection type arrive together, so one override sees both reachability and
     * connection kind.
     */
    @Override
    public void onNetworkChange(boolean online, ConnectionType connectionType) {}

    @Override
    public void onChromecastConnected() {}

    @Override
    public void onChromecastDisconnected() {}

    /**
     * The player arrives as a plain Object, so an overriding subclass must cast it to the player
     * type it expects.
     */
    @Override
    public void onMediaPlayerReady(Object genericPlayer) {}

    @Override
    public void onSendMediaInfo(Context context, String json) {}

    @Override
    public void onDaiSupportDetermined(boolean daiEnabled) {}

    @Override
    public void onAppLaunch(boolean appStartedSuccesfully, String appId) {}

    @Override
    public void onWpSetSystemProperties(String json)  {}

    @Override
    public void onAdConsent(String consentType) {}

    @Override
    public void onRemotePlaybackError() {}
}
