/*
 * Media info JSON from onSendMediaInfo creates the shared SpringStreams sensor once and then
 * schedules a stream track on the caller's looper. A pause stops the stream and sets a flag, so
 * the next onPlaybackStarted tracks the remembered media info again; a stop clears all of that
 * state. Lannebex is enabled only after both the generic player and the system properties string
 * have arrived, in either order. Most player and ad callbacks go straight to the Nielsen helper.
 * The sensor reads position, duration and screen meta back through the StreamAdapter methods.
 */
package com.evlazo.android.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.service.FoAnalytics;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.widgetportal.model.AdSession;

import de.ixravan.mobile.SpringStreams;
import de.ixravan.mobile.Stream;
import de.ixravan.mobile.StreamAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lannebex.analytics.LannebexAnalyticsService;

/**
 * Bridges player and lifecycle callbacks to three analytics back ends: the SpringStreams sensor,
 * the Nielsen helper and the Lannebex service. As the StreamAdapter it also gives the sensor the
 * player's position, duration and meta data.
 */
public class AnalyticsImpl implements FoAnalytics, StreamAdapter {
    private static final String TAG = "AnalyticsImpl";
    /**
     * Static, so every instance shares one sensor. onSendMediaInfo creates it lazily, and
     * onActivityDestroy unloads it and sets it to null, so the next media info builds a new one.
     */
    private static SpringStreams sSensor;
    private static final String APPLICATION_FALLBACK = "YOUR_SPRING_APPLICATION_ID";
    private static final String SITE_FALLBACK = "YOUR_SPRING_SITE_CODE";
    private static final String VERSPECTIVE_MIRIMON_URL_DEBUG = "https://debug.analytics.example/";
    private static final String VERSPECTIVE_MIRIMON_URL_PROD = "https://realtime.analytics.example/";
    private static final String VERSPECTIVE_OPERATOR_CODE_DEBUG = "799";
    private static final String VERSPECTIVE_OPERATOR_CODE_PROD = "799";
    private static final String VERSPECTIVE_APPID_DEBUG = "YOUR_VERSPECTIVE_DEBUG_APP_ID";
    private static final String VERSPECTIVE_APPID_PROD = "YOUR_VERSPECTIVE_APP_ID";
    private int mScreenWidthPixels;
    private int mScreenHeightPixels;
    /**
     * Set when a pause stops an active stream. Only onPlaybackStarted consumes it, by tracking
     * mMediaInfo again. A fresh onSendMediaInfo track and onPlaybackStopped both clear it.
     */
    private boolean mRestartTrackingFromPaused = false;
    /**
     * Reported as the player name through getMeta. It keeps this default until the first sensor
     * creation reads plIdAndroid.
     */
    private String mPlId = "android.visualon";
    private static final String PL_FALLBACK = "android.visualon";
    private Stream mStream;
    /**
     * Holds the most recently scheduled track runnable. The runnable checks that it is still this
     * value before it starts a stream, so a newer track call or onPlaybackStopped (which nulls it)
     * cancels an older one that has not run yet.
     */
    private Runnable mPendingTrack;
    private FoMediaPlayer mFoMediaPlayer;
    /**
     * Last media info JSON, used to restart tracking after a pause; onPlaybackStopped nulls it.
     */
    private String mMediaInfo;
    /**
     * Updated by start, pause, stop, buffering and seek callbacks, but read only in
     * onPlayerSetPosition to decide whether Nielsen hears of the seek.
     */
    private boolean mPlaybackStarted = false;
    private Object mPlayer;
    private Application mApplication;

    // Nielsen
    private final AnalyticsImplNielsen analyticsImplNielsen = AnalyticsImplNielsen.getInstance();

    // Verspective
    private String mSystemProperties;
    /**
     * Both ids come from the system properties JSON and stay null if it lacks the keys; they are
     * passed to Lannebex as they are.
     */
    private String mCustomerId;
    private String mTenantId;

    /**
     * Runs only from onActivityCreate, so getMeta reports the size of the default display at that
     * moment, and 0 before any activity was created.
     */
    private void setScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        mScreenWidthPixels = displaymetrics.widthPixels;
        mScreenHeightPixels = displaymetrics.heightPixels;
    }

    private void track(final String mediaInfo) {
        // Remember mediaInfo so we can restart tracking if pause state
        mMediaInfo = mediaInfo;
        // Any running stream is stopped first, so at most one stream from this instance is active.
        if (mStream != null) {
            mStream.stop();
            mStream = null;
        }
        // Create the stream shortly after, on the calling thread's looper
        final Handler handler = new Handler();
        mPendingTrack = new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject mediaInfoJsonObject = new JSONObject(mediaInfo);
                    // The type must be "channel", in any case. Only then are the nested
                    // properties.GALLUP_ID.stream and cq read.
                    if (mediaInfoJsonObject.has("type") &&
                            mediaInfoJsonObject.getString("type").equalsIgnoreCase("channel")) {

                        if (mediaInfoJsonObject.has("properties")) {
                            JSONObject propertiesJsonObject = mediaInfoJsonObject.getJSONObject("properties");

                            if (propertiesJsonObject.has("GALLUP_ID")) {

                                JSONObject gallupIdJsonObject = propertiesJsonObject.getJSONObject("GALLUP_ID");
                                // Example:
                                // {"type":"Channel","properties":{"GALLUP_ID":{"stream":"s1","cq":"c1"}}}
                                // gives the map {stream=s1, cq=c1}. If properties or GALLUP_ID is
                                // missing, nothing is tracked and nothing is logged.
                                if (gallupIdJsonObject.has("stream")
                                    && gallupIdJsonObject.has("cq")) {
                                    String streamValue = gallupIdJsonObject.getString("stream");
                                    String cqValue = gallupIdJsonObject.getString("cq");

                                    Map<String, Object> data = new HashMap<String, Object>();
                                    data.put("stream", streamValue);
                                    data.put("cq", cqValue);

                                    // The sensor may have been unloaded during the delay, and
                                    // mPendingTrack == this skips a runnable that a later track
                                    // call or a stop has replaced.
                                    if (sSensor != null && mPendingTrack == this) {
                                        Log.d(TAG, "Sensor start tracking: " + mediaInfo);
                                        // The sensor gets this instance as its StreamAdapter, so
                                        // it then polls getPosition, getDuration, getMeta and the
                                        // size getters.
                                        mStream = sSensor.track(AnalyticsImpl.this,data);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "Sensor Type not found - channel missing");
                    }


                } catch (JSONException e) {
                    Log.e(TAG, "Sensor Could not parse json", e);
                } catch (Exception e) {
                    Log.e(TAG, "Sensor Could not track data", e);
                }

            }
        };
        handler.postDelayed(mPendingTrack, 1);
    }

    /**
     * An empty value, a missing key or unparsable JSON all give SITE_FALLBACK; getApplicationId
     * and getPlId follow the same pattern with their own keys and fallbacks.
     */
    private String getSiteCode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("siteCodeAndroid")) {
                String siteCode = jsonObject.getString("siteCodeAndroid");
                return "".equals(siteCode) ? SITE_FALLBACK : siteCode;
            } else {
                Log.e(TAG, "Sensor siteCodeAndroid not found");
                return SITE_FALLBACK;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Sensor No site code found");
            return SITE_FALLBACK;
        }
    }

    private String getApplicationId(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("applicationIdAndroid")) {
                String applicationId = jsonObject.getString("applicationIdAndroid");
                return "".equals(applicationId) ? APPLICATION_FALLBACK : applicationId;
            } else {
                Log.e(TAG, "Sensor applicationIdAndroid not found");
                return APPLICATION_FALLBACK;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Sensor No application id found");
            return APPLICATION_FALLBACK;
        }
    }

    private String getPlId(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("plIdAndroid")) {
                String plId = jsonObject.getString("plIdAndroid");
                return "".equals(plId) ? PL_FALLBACK : plId;
            } else {
                Log.e(TAG, "Sensor applicationIdAndroid not found");
                return PL_FALLBACK;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Sensor No application id found");
            return PL_FALLBACK;
        }
    }

    @Override
    public void onActivityCreate(Activity activity, JSONObject analyticsMetaData) {
        setScreenSize(activity);
        analyticsImplNielsen.onActivityCreate(activity, analyticsMetaData);

        // The application is kept for enableLannebexAnalytics, which passes it to the Lannebex
        // service.
        this.mApplication = activity.getApplication();

    }

    @Override
    public void onActivityRestart(Activity activity) {

    }

    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onAppLaunch(boolean launchSucceeded, String message) {

    }

    @Override
    public void onActivityDestroy(Activity activity) {
        Log.e(TAG, "Sensor Stats onActivityDestroy");
        // Unloading the static sensor here ends tracking for every instance, and mStream is not
        // stopped first.
        if (sSensor != null) {
            sSensor.unload();
            sSensor = null;
        }
        analyticsImplNielsen.onActivityDestroy(activity);

        //Lannebex
        LannebexAnalyticsService.getInstance().logout();
    }

    @Override
    public void onActivityResume(Activity activity) {
        analyticsImplNielsen.onActivityResume(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        // The stream is stopped only while the sensor reports tracking. Tracking resumes on the
        // next onPlaybackStarted, not in onActivityResume.
        if (sSensor != null && sSensor.isTracking()) {
            if (mStream != null) {
                mStream.stop();
                mStream = null;
            }
            // Remember to restart later
            mRestartTrackingFromPaused = true;
        }
        analyticsImplNielsen.onActivityPause(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        analyticsImplNielsen.onActivityStop(activity);
    }

    @Override
    public void onPlayerCreate(Context context, FoMediaPlayer mediaPlayer) {
        mFoMediaPlayer = mediaPlayer;
        analyticsImplNielsen.onPlayerCreate(context, mediaPlayer);
    }

    @Override
    public void onMediaPlayerReady(Object genericPlayer) {
        mPlayer = genericPlayer;
        // Whichever of onMediaPlayerReady and onWpSetSystemProperties comes last completes the
        // preconditions and enables Lannebex.
        enableLannebexAnalytics(mSystemProperties);
    }
    private void enableLannebexAnalytics(String systemProperties) {
        // Stores the argument even when it is null. Once both mPlayer and mSystemProperties are
        // set, every later call from either callback enables Lannebex again.
        mSystemProperties = systemProperties;
        if (mPlayer != null && mSystemProperties != null) {
            LannebexAnalyticsService.getInstance().enableLannebexAnalytics(
                    mApplication,
                    "3.54.1",
                    System.getProperty("fokuson.monitor.url", VERSPECTIVE_MIRIMON_URL_PROD),
                    VERSPECTIVE_OPERATOR_CODE_PROD,
                    VERSPECTIVE_APPID_PROD,
                    mFoMediaPlayer,
                    mPlayer,
                    mSystemProperties,
                    mCustomerId,
                    mTenantId
            );
        }
    }

    @Override
    public void onPlayerDestroy() {

    }

    @Override
    public void onStreamOpened(FoMediaPlayer mediaPlayer) {

    }

    @Override
    public void onSendMediaInfo(Context context, String json) {
        // Site code, application id and player id are read only when the sensor is created, so
        // later media info JSON cannot change them until onActivityDestroy clears the sensor.
        if (sSensor == null) {
            String siteCode = getSiteCode(json);
            String applicationId = getApplicationId(json);
            mPlId = getPlId(json);
            Log.e(TAG, "Sensor create sensor: " + siteCode + " " + applicationId);
            try {
                // If creation throws, sSensor stays null. Creation is then tried again on the next
                // media info, and the track runnable skips tracking meanwhile.
                sSensor = SpringStreams.getInstance(siteCode, applicationId, context);
                sSensor.setTimeout(10);
            } catch (Exception e) {
                Log.e(TAG, "Sensor Could not create Gallup object", e);
            }
        }
        mMediaInfo = json;
        // Tracking needs onPlayerCreate to have run. The restart flag is cleared because this
        // fresh track replaces any resume from a pause.
        if (mFoMediaPlayer != null && json != null) {
            track(json);
            mRestartTrackingFromPaused = false;
        } else {
            Log.e(TAG, "Sensor NOT PLAYING!");
        }
        analyticsImplNielsen.onSendMediaInfo(context, json);
    }

    @Override
    public void onPlaybackStopped(FoMediaPlayer mediaPlayer) {
        // Stop resets all tracking state. With mMediaInfo null and the flag false, a later
        // onPlaybackStarted does not restart tracking until new media info arrives.
        if (mPlaybackStarted) {
            mPlaybackStarted = false;
        }

        if (mStream != null) {
            mStream.stop();
            mStream = null;
        }
        mMediaInfo = null;
        // Nulling the pending runnable makes a track that is still queued skip starting a stream.
        mPendingTrack = null;
        mRestartTrackingFromPaused = false;
        analyticsImplNielsen.onPlaybackStopped(mediaPlayer);

        LannebexAnalyticsService.getInstance().handlePlaybackStopped();
    }

    @Override
    public void onPlaybackStarted(FoMediaPlayer mediaPlayer) {
        if (!mPlaybackStarted) {
            mPlaybackStarted = true;
        }
        // Restarts only after a pause that stopped an active stream, and only with remembered
        // media info.
        if (sSensor != null && mRestartTrackingFromPaused && mMediaInfo != null) {
            track(mMediaInfo);
            mRestartTrackingFromPaused = false;
        }
        analyticsImplNielsen.onPlaybackStarted(mediaPlayer);
        LannebexAnalyticsService.getInstance().playbackStarted();
    }

    @Override
    public void onPlaybackPaused(FoMediaPlayer mediaPlayer) {
        if (mPlaybackStarted) {
            mPlaybackStarted = false;
        }
        // Same stop-and-remember logic as onActivityPause, so a player pause and an activity pause
        // both resume on the next start.
        if (sSensor != null && sSensor.isTracking()) {
            if (mStream != null) {
                mStream.stop();
                mStream = null;
            }
            // Remember to restart later
            mRestartTrackingFromPaused = true;
        }
        analyticsImplNielsen.onPlaybackPaused(mediaPlayer);
        LannebexAnalyticsService.getInstance().handlePlaybackPaused();
    }

    @Override
    public void onApplicationCreate(Application application, JSONObject analyticsMetaData) {
        analyticsImplNielsen.onApplicationCreate(application, analyticsMetaData);
    }

    @Override
    public void onDeviceReboot() {

    }

    @Override
    public void onPlayerBuffering(FoMediaPlayer mediaPlayer) {
        if (mPlaybackStarted) {
            mPlaybackStarted = false;
        }
    }

    @Override
    public void onPlayerBufferingEnded(FoMediaPlayer mediaPlayer) {
        if (!mPlaybackStarted) {
            mPlaybackStarted = true;
        }
    }

    @Override
    public void onPlayerSetPosition(long position, FoMediaPlayer mediaPlayer) {
        // Nielsen hears of the seek only while playback is marked started. Lannebex is told on
        // every seek.
        if (mPlaybackStarted) {
            mPlaybackStarted = false;
            analyticsImplNielsen.onPlayerSetPosition(position, mediaPlayer);
        }
        LannebexAnalyticsService.getInstance().onPlayerSetPosition();
    }

    @Override
    public void onPlaybackStop(FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onPlaybackStop(mediaPlayer);
        // Nielsen receives both onPlaybackStop and, through onPlaybackStopped, onPlaybackStopped.
        // The sensor and Lannebex state are reset as well.
        onPlaybackStopped(mediaPlayer);
    }

    @Override
    public void onPlaybackStart(FoMediaPlayer mediaPlayer, String mediaId, JSONObject metadata) {
        analyticsImplNielsen.onPlaybackStart(mediaPlayer, mediaId, metadata);
        LannebexAnalyticsService.getInstance().onPlaybackStart(metadata);
    }

    @Override
    public void onPlaybackFailed(FoMediaPlayerError error, String errorDetails) {
        analyticsImplNielsen.onPlaybackFailed(error, errorDetails);
    }

    @Override
    public void onAdSession(AdSession adSession, JSONObject adMetadata, FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onAdSession(adSession, adMetadata, mediaPlayer);
    }

    @Override
    public void onAdBreakStart(JSONObject adBreakMetadata, FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onAdBreakStart(adBreakMetadata, mediaPlayer);
    }

    @Override
    public void onAdStart(JSONObject adMetadata, FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onAdStart(adMetadata, mediaPlayer);
    }

    @Override
    public void onAdBreakEnd(JSONObject adBreakMetadata, FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onAdBreakEnd(adBreakMetadata, mediaPlayer);
    }

    @Override
    public void onAdEnd(JSONObject adMetadata, FoMediaPlayer mediaPlayer) {
        analyticsImplNielsen.onAdEnd(adMetadata, mediaPlayer);
    }

    @Override
    public void onAdConsent(String consentMap) {
        analyticsImplNielsen.onAdConsent(consentMap);
    }

    @Override
    public void onDaiSupportDetermined(boolean isSupported) {
        analyticsImplNielsen.onDaiSupportDetermined(isSupported);
    }

    @Override
    public Meta getMeta() {
        // The anonymous Meta reads the fields each time it is called, so it reflects the latest
        // screen size and player id rather than the values at creation.
        return new Meta() {
            @Override
            public int getScreenWidth() {
                return mScreenWidthPixels;
            }

            @Override
            public int getScreenHeight() {
                return mScreenHeightPixels;
            }

            @Override
            public String getPlayerName() {
                Log.e(TAG, "Sensor: Get Player name: " + mPlId);
                return mPlId;
            }

            @Override
            public String getPlayerVersion() {
                // The Android OS release string is reported as the player version.
                return Build.VERSION.RELEASE;
            }
        };
    }

    @Override
    public int getPosition() {
        // Divides the player's value by 1000 and rounds half up, e.g. 12600 becomes 13 and 12400
        // becomes 12; without a player it is 0.
        return mFoMediaPlayer != null ? (int) Math.round(mFoMediaPlayer.getPosition() / 1000D) : 0;
    }

    @Override
    public int getDuration() {
        return mFoMediaPlayer != null ? (int) Math.round(mFoMediaPlayer.getDuration() / 1000D) : 0;
    }

    @Override
    public int getWidth() {
        // The stream width and height are always reported as 0; the screen size goes through
        // getMeta instead.
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void onWpSetSystemProperties(String systemProperties) {
        // Nielsen receives the raw string before it is parsed. If parsing fails, the ids keep
        // their previous values, but Lannebex is still offered the string below.
        analyticsImplNielsen.onWidgetPortalSetSystemProperties(systemProperties);
        try {
            JSONObject jsonObject = new JSONObject(systemProperties);
            if (jsonObject.has("customerId")) {
                mCustomerId = jsonObject.getString("customerId");
            }
            if (jsonObject.has("tenantId")) {
                mTenantId = jsonObject.getString("tenantId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        enableLannebexAnalytics(systemProperties);
    }

    @Override
    public void onChromecastConnected() {
        LannebexAnalyticsService.getInstance().onCastDeviceConnected();
    }

    @Override
    public void onChromecastDisconnected() {
        LannebexAnalyticsService.getInstance().onCastDeviceDisconnected();
    }

    @Override
    public void onRemotePlaybackError() {
        LannebexAnalyticsService.getInstance().onChromecastPlaybackError();
    }

    @Override
    public void onNetworkChange(boolean connected, ConnectionType connectionType) {
        analyticsImplNielsen.onNetworkChange(connected, connectionType);
    }
}
