package com.evlazo.android.fokusonlibrary.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.widgetportal.model.AdSession;

import org.json.JSONObject;

/**
 * A service hook accessor to the different lifecycle events of an application. This is a "Hook API" that
 * may be implemented with any tracker.
 *
 */
public interface FoAnalytics {

    /**
     * Each value equals the constant's name.
     */
    String HOST_URL = "HOST_URL";
    String API_KEY = "API_KEY";

    /**
     * Triggered once the application has been created.
     * @param applicationCustomParameters customer configurable analytics data
     */
    void onApplicationCreate(Application application, JSONObject applicationCustomParameters);

    /**
     * Triggered once the main activity has been created
     * @param applicationCustomParameters customer configurable analytics data
     */
    void onActivityCreate(Activity application, JSONObject applicationCustomParameters);

    /**
     * Triggered once the main activity has been started
     */
    void onActivityStart(Activity application);

    /**
     * Triggered once the main activity has been stopped
     */
    void onActivityStop(Activity application);

    /**
     * Triggered once the main activity has been paused
     */
    void onActivityPause(Activity application);


    /**
     * Triggered once the main activity has been resumed
     */
    void onActivityResume(Activity application);

    /**
     * Triggered once the main activity has been restarted
     */
    void onActivityRestart(Activity application);

    /**
     * Triggered once the main activity has been destroyed
     */
    void onActivityDestroy(Activity application);

    /*
     * Player related methods
     */


    /**
     * Triggered once the player has been initialized
     * @param context android context
     * @param player the instance of the player
     */
    void onPlayerCreate(Context context, FoMediaPlayer player);

    /**
     * Triggered once the player is no longer needed
     */
    void onPlayerDestroy();

    /**
     * Triggered once the a player buffering event occurs
     * @param player the instance of the player
     */
    void onPlayerBuffering(FoMediaPlayer player);

    /**
     * Triggered once the a player buffering end event occurs
     * @param player the instance of the player
     */
    void onPlayerBufferingEnded(FoMediaPlayer player);

    /**
     * Triggered once the player has successfully opened the stream/content
     * @param player the instance of the player
     */
    void onStreamOpened(FoMediaPlayer player);


    /**
     * Triggered when system properties are set
     * @param specification a json representation of device/configuration specification
     */
    void onWpSetSystemProperties(String specification);

    /**
     * Triggered when media info is sent
     * @param specification a json representation of the current playback information
     */
    void onSendMediaInfo(Context context,String specification);

    /**
     * Triggered once a playback error occurs
     * @param error the error
     * @param errorMessage a description of the error
     */
    void onPlaybackFailed(FoMediaPlayerError error, String errorMessage);

    /**
     * Triggered once a playback is paused
     * @param player instance of the mediaplayer
     */
    void onPlaybackPaused(FoMediaPlayer player);

    /**
     * Triggered once a playback is started
     * @param player instance of the mediaplayer
     */
    void onPlaybackStarted(FoMediaPlayer player);


    /**
     * Called when an ad ends. The JSON payload and the current player are passed through.
     */
    void onAdEnd(JSONObject jsonObject, FoMediaPlayer player);

    /**
     * Called when an ad starts, with its JSON payload and the player.
     */
    void onAdStart(JSONObject jsonObject, FoMediaPlayer player);

    /**
     * Reports an ad session with its JSON data and player.
     */
    void onAdSession(AdSession adSession, JSONObject jsonObject, FoMediaPlayer player);

    void onAdConsent(String consent);

    /**
     * Called at the start of an ad break, before its ads.
     */
    void onAdBreakStart(JSONObject jsonObject, FoMediaPlayer player);

    void onAdBreakEnd(JSONObject jsonObject, FoMediaPlayer player);

    /**
     * Receives the source and its configuration in addition to the player.
     */
    void onPlaybackStart(FoMediaPlayer player, String source, JSONObject configuration);

    void onPlaybackStop(FoMediaPlayer player);

    void onPlaybackStopped(FoMediaPlayer player);

    void onPlayerSetPosition(long position, FoMediaPlayer player);

    /**
     * The argument is an untyped Object. Implementations must check its type before use.
     */
    void onMediaPlayerReady(Object o);

    void onAppLaunch(boolean connectivity, String message);

    /**
     * Carries both the online state and the connection type.
     */
    void onNetworkChange(boolean online, ConnectionType type);

    void onDaiSupportDetermined(boolean isDaiSupported);

    void onRemotePlaybackError();

    void onDeviceReboot();

    void onChromecastConnected();

    void onChromecastDisconnected();

}
