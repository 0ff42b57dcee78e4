/*
 * Plays streams with an ExoPlayer shown in a StyledPlayerView inside this Fragment, and exposes it
 * through the FoMediaPlayer interface. A caller puts FoMediaPlayerProperties in the arguments and
 * registers a callback, then calls a play method; progressPlayback mutes and replaces any current
 * player, builds a new one, sets up DRM and a media source for the detected stream type, and
 * prepares it. While the fragment is resumed, a 250 ms timer caches position, duration and playing
 * state, and getters read that cache off the main thread. PlayerEventListener turns player state
 * changes into callback events, rebuilds the audio and subtitle lists when tracks change, and maps
 * playback errors to FoMediaPlayerError before stopping the player.
 */
package com.evlazo.fokuson.mediaplayer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.evlazo.android.fokusonlibrary.dtd.DTGUtilities;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerMetadata;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerStreamingProfile;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat;
import com.evlazo.fokuson.mediaplayer.base.R;
import com.evlazo.fokuson.mediaplayer.service.CustomDashManifestParser;
import com.evlazo.fokuson.mediaplayer.service.PlayerService;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one ExoPlayer at a time in mExoMediaPlayer. The protected fields and methods let
 * subclasses reuse the player, DRM and callback wiring.
 */
public class FoMediaPlayerFragmentBase extends Fragment implements FoMediaPlayer {

    private static final String TAG = FoMediaPlayerFragmentBase.class.getSimpleName();
    /**
     * Key read from the optional custom configuration JSON in onActivityCreated; its value becomes
     * mPauseLiveDescrepancyCorrection.
     */
    private static final String PAUSE_LIVE_DESCREPANCY_CORRECTION = "pauseLiveDescrepancyCorrection";
    /**
     * Because this is true, initMediaPlayer releases any existing player first, so every play
     * builds a new ExoPlayer, track selector and MediaDrm.
     */
    protected static final boolean RELEASE_PLAYER_ON_PLAY = true;

    /**
     * onActivityCreated reads the properties under this key and calls getCustomConfiguration on
     * them straight away, so the arguments must hold a FoMediaPlayerProperties before the fragment
     * is attached.
     */
    public static final String BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES = "BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES";

    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * mX, mY, mWidth and mHeight make up the rectangle getVideoViewSize returns: screen size from
     * onCreateView and fullscreen, or the clamped values given to setVideo.
     */
    private int mX = 0;
    private int mY = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    protected FoMediaPlayerCallback mFoMediaPlayerCallback;
    protected ExoPlayer mExoMediaPlayer;
    protected Activity mActivity;
    protected FoMediaPlayerProperties mFoMediaPlayerProperties;

    /**
     * True only between onResume and onPause; resume, getDuration, setPosition and isPaused do
     * nothing or report -1/false outside that window.
     */
    private boolean mPlayerInitialized = false;
    protected boolean mDebugEnabled = false;

    protected List<FoMediaPlayerSubtitle> mSubtitles = new ArrayList<>();
    private List<FoMediaPlayerAudioTrack> mAudioTracks = new ArrayList<>();
    /**
     * Never assigned elsewhere in this class, so onSubtitlesUpdated always receives -1.
     */
    private int mSubtitlesSelectedIndex = -1;
    /**
     * Remembered so that progressPlayback can apply the last requested format to each newly built
     * player.
     */
    protected FoMediaPlayerTVFormat mTVFormat = null;
    /**
     * True while fast-forward or rewind stepping is active; pause, every play, resume and stop
     * clear it, which ends the stepping loop.
     */
    private boolean mStateSeek = false;
    /**
     * Signed step in milliseconds for each seek stride: positive from fastForward, negative from
     * rewind.
     */
    private int mFFRWPace = 1;

    /**
     * Cached by updatePlayerStatus for callers off the main thread; stopUpdateTimer resets both to
     * 0.
     */
    private long mPosition = 0;
    private long mDuration = 0;

    protected PlayerService mPlayerService; // Service to do some common stuff

    /**
     * getPosition compares the current thread's name with this to decide whether the player may be
     * queried directly.
     */
    private static final String MAIN_THREAD_NAME = "main";

    /**
     * Its padding sets the top-left offset of the video in setVideo and fullscreen.
     */
    private FrameLayout mContainerFrameLayoutView; // outside content
    protected StyledPlayerView mPlayerView; // player view

    private boolean mIsTimeShift = false; // Whether the current playback is timeshift

    protected DefaultTrackSelector mTrackSelector;

    /**
     * Rebuilt on every progressPlayback and shared by the media source factories built in that
     * call.
     */
    private DataSource.Factory dataSourceFactory;

    // Correction subtracted from seek positions during timeshift, set in the custom configuration json
    private int mPauseLiveDescrepancyCorrection = 0;

    // Volume saved before muting on a new play
    private float volume = 0.f;

    // Playback state, updated by the update timer and cleared when the player is released
    private boolean isPlaying = false;

    /**
     * One cookie store for the whole process that accepts cookies only from the server that sent
     * them; onCreateView installs it as the JVM-wide default.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // CookieHandler's default is global, so it is only replaced when it differs; a second
        // fragment therefore keeps the cookies already stored.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        View view = inflater.inflate(R.layout.fragment_player, container, false);

        mContainerFrameLayoutView = view.findViewById(R.id.nativeFrameLayoutContainer);
        // Exoplayer
        mPlayerView = view.findViewById(R.id.player_view);
        // The cast needs the player view to use a SurfaceView for video. setSecure keeps the
        // surface out of screenshots and non-secure displays unless debug was switched on before
        // the view was created.
        SurfaceView surfaceView = (SurfaceView)mPlayerView.getVideoSurfaceView();
        surfaceView.setSecure(!mDebugEnabled);

        mPlayerService = new PlayerService();

        // Fill in width and height so we can set videosize properly
        int[] screenSize = mPlayerService.getScreenSize(getActivity());
        mWidth = screenSize[0];
        mHeight = screenSize[1];
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        // Get properties from bundle
        mFoMediaPlayerProperties = (FoMediaPlayerProperties)getArguments().getSerializable(BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES);

        // A missing key leaves the correction at 0 through optInt's default, and unparsable JSON
        // is only printed, which also leaves it at 0.
        if(mFoMediaPlayerProperties.getCustomConfiguration() != null) {
            try {
                JSONObject customConfiguration = new JSONObject(mFoMediaPlayerProperties.getCustomConfiguration());
                mPauseLiveDescrepancyCorrection = customConfiguration.optInt(PAUSE_LIVE_DESCREPANCY_CORRECTION, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the timer starts so the first updatePlayerStatus already runs in the
        // initialized state.
        mPlayerInitialized = true;
        startUpdateTimer();

        if (mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onPlayerLifeCycleResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopUpdateTimer also zeroes the cached position and duration, so getDuration reads 0 if
        // the fragment resumes before the next tick.
        stopUpdateTimer();
        mPlayerInitialized = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released first, and the callback is dropped afterwards, so release-time
        // logging can still reach it; no events follow.
        releaseMediaPlayer();
        mFoMediaPlayerCallback = null;
    }

    /**
     * Created on the thread that first calls startUpdateTimer (onResume, the main thread).
     * fastForward and rewind post to it, so they need onResume to have run once.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    /**
     * Refreshes the cache at once, then schedules a runnable that refreshes it and posts itself
     * again every 250 ms. Removing the old runnable first stops repeated onResume calls from
     * running two loops side by side.
     */
    private void startUpdateTimer() {
        updatePlayerStatus();
        if (mUpdateHandler == null) {
            mUpdateHandler = new Handler();
        }
        mUpdateHandler.removeCallbacks(mUpdateRunnable);
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updatePlayerStatus();
                mUpdateHandler.postDelayed(mUpdateRunnable, 250);
            }
        };
        mUpdateHandler.postDelayed(mUpdateRunnable, 250);
    }

    /**
     * Removing the pending runnable ends the loop, because each run is what posts the next one.
     */
    private void stopUpdateTimer() {
        if (mUpdateHandler != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }
        mPosition = 0;
        mDuration = 0;
    }

    private void updatePlayerStatus() {
        // Reads the player on the UI thread, where it was built. isPlaying is true only when the
        // state is READY and playWhenReady is set, so buffering or a paused player counts as not
        // playing.
        getActivity().runOnUiThread(() -> {
            if (mExoMediaPlayer != null) {
                mPosition = mExoMediaPlayer.getCurrentPosition();
                mDuration = mExoMediaPlayer.getDuration();
                isPlaying = mExoMediaPlayer.getPlaybackState() == Player.STATE_READY && mExoMediaPlayer.getPlayWhenReady();
            }
        });
    }

    /**
     * With RELEASE_PLAYER_ON_PLAY set, an existing player is always released (along with its
     * MediaDrm), so the null branch below always runs and builds the track selector, renderers,
     * load control, bandwidth meter and player, then attaches the listener and the view.
     */
    private void initMediaPlayer(String drmToken) {
        if (mExoMediaPlayer != null && RELEASE_PLAYER_ON_PLAY) {
            releaseMediaPlayer();
        }
        if (mExoMediaPlayer == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(getActivity(), trackSelectionFactory);

            // Force the highest supported bitrate on tv devices
            if (mPlayerService.isRunningOnTvDevice(getActivity())) {
                // Adaptive selection still runs, but on TV devices it is told to pick the highest
                // bitrate the device supports.
                mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setForceHighestSupportedBitrate(true));
            }

            DefaultRenderersFactory renderersFactory;
            // Decoder settings 2 and 3 use the default renderer factory. Any other value turns
            // extension renderers on, which ExoPlayer places after the platform decoders of the
            // same type.
            if ((mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() == 3
                    || mFoMediaPlayerProperties.getFoMediaPlayerVideoDecoder() == 2)) {
                logDebugData("Using hardware decoder - fallback to software decoder");
                renderersFactory = new DefaultRenderersFactory(getActivity());
            } else {
                logDebugData("Using software decoder");
                renderersFactory =
                        new DefaultRenderersFactory(getActivity().getApplicationContext()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            }

            DefaultLoadControl loadControl = new DefaultLoadControl();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getActivity()).build();

            // This initDrm also creates mMediaDrm. progressPlayback calls initDrm again after this
            // method returns, which releases that MediaDrm and replaces the field, so the media
            // sources get the later manager. A null or empty CAS URL means no DRM.
            this.drmSessionManager = null;
            try {
                logDebugData("Drm cas url: " + mFoMediaPlayerProperties.getDrmCasUrl());

                if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().equals("")) {
                    this.drmSessionManager = initDrm(mFoMediaPlayerProperties.getDrmCasUrl(), DEFAULT_DRM_SCHEME, drmToken);
                }
            } catch (UnsupportedDrmException e) {
                Log.e(TAG, "Could not initalise drmSessionManager", e);
            }

            // Build player
            mExoMediaPlayer = new ExoPlayer.Builder(getActivity())
                    .setRenderersFactory(renderersFactory)
                    .setTrackSelector(mTrackSelector)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter)
                    .build();

            // Each new player gets a new listener, so events from a released player are not
            // handled here.
            mExoMediaPlayer.addListener(new PlayerEventListener());

            // Set our new player instance to our player view
            if (mPlayerView != null) {
                // mPlayerView is only null before onCreateView; in that case the player runs
                // without a view until one is attached elsewhere.
                mPlayerView.setPlayer(mExoMediaPlayer);
            }
        }
    }

    // Helper function to log debug data based on debugmode
    protected void logDebugData(String msg) {
        // With debug off, nothing is logged and the callback's onDebug is not called.
        if (mDebugEnabled) {
            Log.d(TAG, "FoExo: " + msg);
            if (mFoMediaPlayerCallback != null) {
                mFoMediaPlayerCallback.onDebug(msg);
            }
        }
    }

    // Functions to retrieve Audio and Subtitle tracks
    private void updateTrackData(final Tracks currentTracks) {
        Log.v("TRX", "updateTrackData");

        AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(mActivity);
        Log.d("TRX audioCapabilities", audioCapabilities.toString());

        // Set when the audio output supports any one of AC3, AC4, TrueHD, DTS or E-AC3. The checks
        // stop at the first match and only change what gets logged.
        boolean ac3Format = false;
        if(audioCapabilities.supportsEncoding(AudioFormat.ENCODING_AC3)){
            Log.d("TRX audioCapabilities", "AC3");
            ac3Format = true;
        } else if (audioCapabilities.supportsEncoding(AudioFormat.ENCODING_AC4)) {
            Log.d("TRX audioCapabilities", "AC4");
            ac3Format = true;
        } else if (audioCapabilities.supportsEncoding(AudioFormat.ENCODING_DOLBY_TRUEHD)) {
            Log.d("TRX audioCapabilities", "DOLBY");
            ac3Format = true;
        } else if (audioCapabilities.supportsEncoding(AudioFormat.ENCODING_DTS)) {
            Log.d("TRX audioCapabilities", "DTS");
            ac3Format = true;
        } else if (audioCapabilities.supportsEncoding(AudioFormat.ENCODING_E_AC3)) {
            Log.d("TRX audioCapabilities", "E AC3");
            ac3Format = true;
        }
        else {
            Log.d("TRX audioCapabilities: ", "AC3 not available");
        }

        List<FoMediaPlayerAudioTrack> audioTracks = new ArrayList<>();
        List<FoMediaPlayerSubtitle> subtitleTracks = new ArrayList<>();
        for (int i = 0; i < currentTracks.getGroups().size(); i++) {
            Tracks.Group trackGroup = currentTracks.getGroups().get(i);
            if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getTrackFormat(j);
                    Log.d("TRX", "Track " + j + ": " + format);

                    Locale audioLocale;
                    try {
                        // new Locale(null) throws NullPointerException, so this catch skips tracks
                        // whose format has no language.
                        audioLocale = new Locale(format.language);
                    } catch (NullPointerException n) {
                        Log.w("TRX", "Audio track " + j + " with null language!");
                        continue;
                    }

                    // For example the English track at index 0 of group 2 becomes name "eng" and
                    // id "2:0".
                    FoMediaPlayerAudioTrack track = new FoMediaPlayerAudioTrack(
                            audioLocale.getISO3Language(),
                            trackGroup.getTrackFormat(j).selectionFlags == 0,
                            i +":"+j,
                            trackGroup.getTrackFormat(j).id
                    );

                    logDebugData(track.toString());

                    // One track per language, across all groups. A later track of a listed
                    // language only replaces the entry when its codec string is exactly "ac-3"
                    // and the output supports one of the encodings above.
                    if(audioTracks.isEmpty()){
                        audioTracks.add(track);
                    } else {
                        // Example: group tracks eng/aac then eng/ac-3 on AC3-capable output give
                        // one "eng" entry holding the ac-3 track; in the reverse order the ac-3
                        // track stays, because a later non-ac-3 track never replaces an entry.
                        boolean listed = false;
                        for(int kp = 0; kp < audioTracks.size(); kp++) {
                            Log.d("TRX", "NAME: " + audioTracks.get(kp).getName() + " / " + trackGroup.getTrackFormat(j).language);
                            if(audioTracks.get(kp).getName().equals(track.getName())){ // Check if language is already on audiotracks list
                                listed = true;
                                if( "ac-3".equals(trackGroup.getTrackFormat(j).codecs) ) { // if so - replace it with the ac-3 track when supported
                                    if(ac3Format){
                                        Log.d("TRX", "Selecting AC-3");
                                        audioTracks.set(kp, track);
                                    }
                                }
                            }
                        }
                        if (!listed) {
                            audioTracks.add(track);
                        }
                    }
                    // Logging only; the list is rebuilt from scratch on every call.
                    for(int ff = 0; ff < audioTracks.size() ; ff++){
                        Log.d("TRX", "Audio Track " + ff + ": " + audioTracks.get(ff).toString());
                    }
                }
            } else if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getTrackFormat(j);
                    Log.d("TRX", "Track " + j + ": " + format);

                    Locale subLocale;
                    try {
                        subLocale = new Locale(format.language);
                    } catch (NullPointerException n) {
                        Log.w("TRX", "Subtitle track " + j + " with null language!");
                        continue;
                    }

                    FoMediaPlayerSubtitle.Kind kind = null;
                    // A track with the caption role flag is marked as captions; all others get a
                    // null kind.
                    if ((format.roleFlags & C.ROLE_FLAG_CAPTION) > 0) {
                        kind = FoMediaPlayerSubtitle.Kind.captions;
                    }

                    FoMediaPlayerSubtitle foMediaPlayerSubtitle = new FoMediaPlayerSubtitle(
                            subLocale.getISO3Language(),
                            trackGroup.getTrackFormat(j).selectionFlags == 0,
                            i + ":" + j,
                            trackGroup.getTrackFormat(j).id,
                            kind
                    );
                    logDebugData(foMediaPlayerSubtitle.toString());
                    subtitleTracks.add(foMediaPlayerSubtitle);
                }
            }
            else if (trackGroup.getType() == C.TRACK_TYPE_DEFAULT) {
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getTrackFormat(j);
                    Log.d("TRX", "Track " + j + ": " + format);

                    Locale audioLocale;
                    try {
                        audioLocale = new Locale(format.language);
                    } catch (NullPointerException n) {
                        Log.w("TRX", "Video track " + j + " with null language!");
                        continue;
                    }

                    FoMediaPlayerAudioTrack track = new FoMediaPlayerAudioTrack(
                            audioLocale.getISO3Language(),
                            trackGroup.getTrackFormat(j).selectionFlags == 0,
                            i + ":" + j,
                            trackGroup.getTrackFormat(j).id
                    );

                    logDebugData(track.toString());

                    audioTracks.add(track);
                }
            }
        }

        // The audio list is always replaced, and no callback reports audio changes; callers read
        // it through getAudioTracks.
        mAudioTracks = audioTracks;

        // The subtitle list counts as changed when the new list is empty but the old one is not,
        // or when the new list is non-empty and either has a subtitle missing from the old one (by
        // equals) or differs in size. Example: old [eng, swe], new [eng] differ in size, so the
        // callback fires; both empty means no callback.
        boolean isUpdated = false;
        // Always update if we don't have a set list of subs
        if (mSubtitles == null || (subtitleTracks.isEmpty() && !mSubtitles.isEmpty())) {
            isUpdated = true;
        }

        // Check if tracks are the same
        for (int i = 0; i < subtitleTracks.size(); i++) {
            FoMediaPlayerSubtitle subtitle = subtitleTracks.get(i);
            if ((mSubtitles != null && !mSubtitles.contains(subtitle)) || (mSubtitles.size() != subtitleTracks.size())) {
                isUpdated = true;
            }
        }

        // progressPlayback resets mSubtitles to an empty list, so the first non-empty set of text
        // tracks after a new play always counts as an update.
        if (isUpdated) {
            mSubtitles = subtitleTracks;
        }

        if (mFoMediaPlayerCallback != null && isUpdated) {
            mFoMediaPlayerCallback.onSubtitlesUpdated(mSubtitles, mSubtitlesSelectedIndex);
        }
    }

    /* DRM */
    private DrmSessionManager drmSessionManager;
    /**
     * At most one framework MediaDrm per fragment. releaseMediaDrm closes it before initDrm makes
     * a new one and when the player is released.
     */
    private FrameworkMediaDrm mMediaDrm;
    protected static final String DEFAULT_DRM_SCHEME = "widevine";

    private static final String HEADER_KEY_PREAUTH_TOKEN = "PreAuthorization";
    private static final String HEADER_KEY_MAC = "MAC";

    /**
     * Takes the device id from the callback's DRM info under "WIDEVINE" (or an empty string),
     * resolves the scheme's UUID, and builds the license URL through PlayerService. It adds the
     * MAC header when a callback exists and the pre-auth header when the token is non-empty; it
     * calls isEmpty on drmToken, so the token must not be null. An unknown scheme throws
     * UnsupportedDrmException before any MediaDrm is created.
     */
    protected DefaultDrmSessionManager initDrm(String licenseServer, String drmScheme, String drmToken) throws UnsupportedDrmException {

        // Drm info
        Map<String, String> drmInfo = mFoMediaPlayerCallback != null ? mFoMediaPlayerCallback.getDrmInfo() : null;
        String drmDeviceId;
        if (drmInfo != null && drmInfo.containsKey("WIDEVINE")) {
            drmDeviceId = drmInfo.get("WIDEVINE");
            logDebugData("Wv deviceid: " + drmDeviceId);
        } else {
            logDebugData("No WV device id");
            drmDeviceId = "";
        }

        UUID uuid = Util.getDrmUuid(drmScheme);
        if (uuid == null) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }

        // Generate license url with deviceId
        String licenseUrl = mPlayerService.generateLicenseUrl(licenseServer, drmDeviceId);

        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        Map<String, String> httpHeaders = new HashMap<>();
        // Add player MAC header if callback is present
        if (mFoMediaPlayerCallback != null) {
            httpHeaders.put(HEADER_KEY_MAC, mFoMediaPlayerCallback.getPlayerMac());
        }

        if (!drmToken.isEmpty()) {
            httpHeaders.put(HEADER_KEY_PREAUTH_TOKEN, drmToken);
        }
        httpDataSourceFactory.setDefaultRequestProperties(httpHeaders);

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory);
        // The previous MediaDrm is closed before its field is overwritten, so only one instance
        // stays open.
        releaseMediaDrm();
        mMediaDrm = FrameworkMediaDrm.newInstance(uuid);
        // Asks the framework MediaDrm for security level L3 before any session is opened on it.
        mMediaDrm.setPropertyString("securityLevel", "L3");

        // Provide our own media drm instance to the session manager
        ExoMediaDrm.Provider provider = new ExoMediaDrm.Provider() {
            @Override
            public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
                return mMediaDrm;
            }
        };

        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, provider).build(drmCallback);
    }

    /**
     * Safe to call repeatedly: with no MediaDrm it only logs.
     */
    private void releaseMediaDrm() {
        logDebugData("releaseMediaDrm");
        if (mMediaDrm != null) {
            mMediaDrm.release();
            mMediaDrm = null;
        }
    }

    /**
     * Clears isPlaying even when there is no player. The MediaDrm is released only together with
     * an existing player.
     */
    protected void releaseMediaPlayer() {
        logDebugData("releaseMediaPlayer");
        isPlaying = false;
        if (mExoMediaPlayer != null) {
            mExoMediaPlayer.release();
            mExoMediaPlayer = null;
            releaseMediaDrm();
        }
    }

    /**
     * Stops playback, detaches the video surface, then releases; without a player it does nothing
     * beyond logging.
     */
    protected void stopPlayer() {
        logDebugData("stopPlayer()");

        if (mExoMediaPlayer != null) {
            mExoMediaPlayer.stop();
            mExoMediaPlayer.clearVideoSurface();
            releaseMediaPlayer();
        }
    }

    /**
     * Listeners get stopped, error, then buffering-ended, all while the player still exists;
     * stopPlayer then tears it down. With no callback registered, only the stop happens.
     */
    protected void playerFailure(FoMediaPlayerError code, String description) {
        logDebugData("playerFailure(" + code + ", " + description + ")");

        if (mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onPlaybackStopped();
            mFoMediaPlayerCallback.onPlayerError(code, description);
            mFoMediaPlayerCallback.onPlayerBufferingEnded();
        }

        // Stop player on error
        stopPlayer();
    }


    /**
     * ----------------------------------------------------
     * FoMediaPlayer implementation
     * ----------------------------------------------------
     **/

    @Override
    public void fullscreen() {
        // Resets the rectangle to the screen origin and size, removes the container padding and
        // lets the player view fill its parent.
        logDebugData("fullscreen");
        mX = 0;
        mY = 0;
        int[] screenSize = mPlayerService.getScreenSize(getActivity());
        mWidth = screenSize[0];
        mHeight = screenSize[1];
        mContainerFrameLayoutView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPlayerView.setLayoutParams(params);
    }

    @Override
    public String getFoPlayerVersion() {
        // The version from the properties takes precedence; the fixed string is used only when
        // none is set.
        if (mFoMediaPlayerProperties != null && mFoMediaPlayerProperties.getFoPlayerVersion() != null) {
            return mFoMediaPlayerProperties.getFoPlayerVersion();
        }
        return "ANDROID_EXO_1.0.0";
    }

    @Override
    public String getIPTVNetworkID(Context context) {
        // Not used in ExoPlayer
        return "";
    }

    @Override
    public String getOttNetworkId(Context context) {
        // Returns the Widevine system UUID as text whatever context is passed in.
        String widevineUuid = C.WIDEVINE_UUID.toString();
        logDebugData("getOttNetworkId: " + widevineUuid);
        return widevineUuid;
    }

    @Override
    public boolean disableTeletext() { return false; }

   @Override
    public boolean enableTeletext() { return false; }

    @Override
    public FoMediaPlayerStreamingProfile getStreamingProfile() {
        // Not supported / not used
        return FoMediaPlayerStreamingProfile.AUTOMATIC;
    }

    @Override
    public String getPlayerVersion() {
        // A fixed string; nothing here checks it against the linked library.
        return "ExoPlayerLib/2.19.1";
    }

    @Override
    public boolean isClosedCaptionsSupported() {
        return false;
    }

    @Override
    public boolean isSubtitlesSupported() {
        return true;
    }

    @Override
    public boolean isAudioTracksSupported() {
        return true;
    }

    @Override
    public boolean isTeletextInStream() {
        return false;
    }

    @Override
    public boolean isTimeshiftSupported() {
        return false;
    }

    @Override
    public boolean pause() {
        mStateSeek = false;
        logDebugData("pause()");
        if (mExoMediaPlayer != null) {
            mExoMediaPlayer.setPlayWhenReady(false);
            if (mFoMediaPlayerCallback != null) {
                mFoMediaPlayerCallback.onPlaybackPaused();
            }
            return true;
        }
        return false;
    }

    @Override
    public void play(String videoUrl) {
        // Delegates with null metadata, so timeshift is off and the DRM token comes from
        // getDrmToken(null).
        mStateSeek = false;
        play(videoUrl, null);
    }

    @Override
    public void play(int localResource) {
        // Not used / supported
        Log.e(TAG, "Playing local resources not supported");
    }

    // Playback url and drm token of the current stream
    private String playbackUrl;
    private String drmToken;

    @Override
    public void play(String videoUrl, JSONObject metadata) {
        mStateSeek = false;
        playbackUrl = videoUrl;
        drmToken = mPlayerService.getDrmToken(metadata);
        mIsTimeShift = false; // Reset timeshift

        // If playtype is timeshift, then keep track of it so seeking can be corrected
        try {
            if (metadata != null && metadata.getJSONObject("metadata").optString("type", "").equals("TIMESHIFT")) {
                mIsTimeShift = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        progressPlayback(playbackUrl, drmToken);
    }

    @Override
    public void play(Download download) {
        if (download != null) {
            File rootDir = getActivity().getFilesDir();
            String playBackUrl = DTGUtilities.buildOfflineUrl(rootDir, download.getFolder());
            String fullUrl = "file://" + playBackUrl;
            play(fullUrl, new JSONObject());
        }
    }

    /**
     * Order matters: mute the old player, signal buffering 0, rebuild the player, apply the TV
     * format, build data sources and DRM, pick the source by stream type, then prepare. A null or
     * empty URL still rebuilds the player, then ends in playerFailure, which stops it again.
     */
    protected void progressPlayback(String playUrl, String drmToken) {
        logDebugData("Play (" + playUrl + ")");

        if (drmToken != null && !drmToken.equals("")) {
            logDebugData("Drm token: " + drmToken);
        }

        // Reset subtitle list when we start a new stream
        mSubtitles = new ArrayList<>();

        // Stop current playback and mute it, saving the volume
        if (mExoMediaPlayer != null) {
            mExoMediaPlayer.stop();
            if (mExoMediaPlayer.getVolume() != 0) {
                volume = mExoMediaPlayer.getVolume();
            }
            mExoMediaPlayer.setVolume(0);
        }

        if (mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onPlayerBuffering(0);
        }

        // Init mediaplayer
        initMediaPlayer(drmToken);
        setTvFormat(mTVFormat);

        // Preset datasource factory to use it globally
        String userAgent = Util.getUserAgent(getActivity(), "fokusOnExoPlayer");
        logDebugData("Useragent: " + userAgent);

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(userAgent);

        Map<String, String> httpHeaders = new HashMap<>();
        // getPlayerMac is called with no null check, so a callback must be registered before any
        // play.
        httpHeaders.put(HEADER_KEY_MAC, mFoMediaPlayerCallback.getPlayerMac());
        dataSourceFactory.setDefaultRequestProperties(httpHeaders);

        this.dataSourceFactory = new DefaultDataSource.Factory(getActivity(), dataSourceFactory);

        // Use player if there's a path to play
        if (playUrl != null && !playUrl.equals("")) {
            // This session manager replaces the one from initMediaPlayer and is the one the media
            // sources use. If initDrm throws, the field stays null.
            this.drmSessionManager = null;
            try {
                logDebugData("Drm cas url: " + mFoMediaPlayerProperties.getDrmCasUrl());
                if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().equals("")) {
                    this.drmSessionManager = initDrm(mFoMediaPlayerProperties.getDrmCasUrl(), DEFAULT_DRM_SCHEME, drmToken);
                }
            } catch (UnsupportedDrmException e) {
                Log.e(TAG, "Could not initalise drmSessionManager", e);
            }

            // Detect content type and build the media source
            BaseMediaSource mediaSourceOfPlayer;
            int contentType;

            // Detect stream type from the url
            String streamFormat;
            // The stream type comes from the URL through PlayerService. C.TYPE_OTHER and any
            // unrecognised value both fall back to a progressive source.
            contentType = mPlayerService.getStreamType(playUrl);

            Uri playUri = Uri.parse(playUrl);
            switch (contentType) {
                case C.TYPE_DASH:
                    streamFormat = "DASH";
                    DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(this.dataSourceFactory);
                    if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().isEmpty()) {
                        // The DRM provider is attached only when a CAS URL is configured; the same
                        // check repeats in every branch below.
                        dashMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> this.drmSessionManager);
                    }
                    mediaSourceOfPlayer = dashMediaSourceFactory
                            .setManifestParser(new CustomDashManifestParser())
                            .createMediaSource(MediaItem.fromUri(playUri));
                    break;
                case C.TYPE_HLS:
                    streamFormat = "HLS";
                    HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(this.dataSourceFactory);
                    if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().isEmpty()) {
                        hlsMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> this.drmSessionManager);
                    }
                    mediaSourceOfPlayer = hlsMediaSourceFactory
                            .createMediaSource(MediaItem.fromUri(playUri));
                    break;
                case C.TYPE_OTHER:
                    streamFormat = "Unknown";
                    ProgressiveMediaSource.Factory progMediaSourceFactory = new ProgressiveMediaSource.Factory(this.dataSourceFactory);
                    if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().isEmpty()) {
                        progMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> this.drmSessionManager);
                    }
                    mediaSourceOfPlayer = progMediaSourceFactory
                            .createMediaSource(MediaItem.fromUri(playUri));
                    break;
                case C.TYPE_SS:
                    streamFormat = "Smooth streaming";
                    SsMediaSource.Factory ssProgressiveMediaSourceFactory = new SsMediaSource.Factory(this.dataSourceFactory);
                    if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().isEmpty()) {
                        ssProgressiveMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> this.drmSessionManager);
                    }
                    mediaSourceOfPlayer = ssProgressiveMediaSourceFactory
                            .createMediaSource(MediaItem.fromUri(playUri));
                    break;
                default:
                    streamFormat = "Unknown";
                    ProgressiveMediaSource.Factory defaultProgMediaSourceFactory = new ProgressiveMediaSource.Factory(this.dataSourceFactory);
                    if (mFoMediaPlayerProperties.getDrmCasUrl() != null && !mFoMediaPlayerProperties.getDrmCasUrl().isEmpty()) {
                        defaultProgMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> this.drmSessionManager);
                    }
                    mediaSourceOfPlayer = defaultProgMediaSourceFactory
                            .createMediaSource(MediaItem.fromUri(playUri));
                    break;
            }
            logDebugData("Detected stream format: " + streamFormat + " (" + contentType + ")");

            // Start stream
            if (mediaSourceOfPlayer != null) {
                // playWhenReady is set before prepare so playback starts as soon as the player
                // reaches READY. onMediaPlayerReady fires right after prepare, before any media
                // has loaded, and hands the callback the raw ExoPlayer.
                mExoMediaPlayer.setPlayWhenReady(true);
                mExoMediaPlayer.setMediaSource(mediaSourceOfPlayer);
                mExoMediaPlayer.prepare();

                if (mFoMediaPlayerCallback != null) {
                    mFoMediaPlayerCallback.onMediaPlayerReady(mExoMediaPlayer);
                }
            }
        } else {
            playerFailure(FoMediaPlayerError.INTERNAL, "Could not start stream (Nullpointer)");
        }
    }

    @Override
    public void registerFoMediaPlayerCallbackListener(FoMediaPlayerCallback c) {
        this.mFoMediaPlayerCallback = c;
    }

    @Override
    public boolean isPlayerInitialized() {
        return mPlayerInitialized;
    }

    @Override
    public void resume() {
        mStateSeek = false;
        logDebugData("resume()");
        if (mExoMediaPlayer != null && mPlayerInitialized) {
            mExoMediaPlayer.setPlayWhenReady(true);
            if (mFoMediaPlayerCallback != null) {
                mFoMediaPlayerCallback.onPlaybackStarted();
            }
        }

    }

    @Override
    public boolean fastForward(final int aMilliSecsPerStride) {
        if (mExoMediaPlayer != null) {
            mFFRWPace = aMilliSecsPerStride;
            mStateSeek = true;
            mUpdateHandler.post(() -> {
                mExoMediaPlayer.setPlayWhenReady(false);
                seekStream();
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean rewind(int aMilliSecsPerStride) {
        if (mExoMediaPlayer != null) {
            // Same loop as fastForward with a negative step: from 30000 ms a stride of 10000 seeks
            // to 20000 ms.
            mFFRWPace = -aMilliSecsPerStride;
            mStateSeek = true;
            mUpdateHandler.post(() -> {
                mExoMediaPlayer.setPlayWhenReady(false);
                seekStream();
            });
            return true;
        }
        return false;
    }

    /**
     * Created when the fragment is constructed, so its steps run on the constructing thread's
     * looper.
     */
    private Handler mSeekStrideHandler = new Handler();

    /**
     * Schedules a single step one second later, and only when the player is READY. If the next
     * position would pass a known duration, stepping ends, playback resumes and onCompletion
     * fires; for example duration 60000, position 55000, step 10000 gives 65000, so it completes.
     * An unknown duration (C.TIME_UNSET) skips that check.
     */
    private void seekStream() {
        if (mStateSeek && (mExoMediaPlayer.getPlaybackState() == Player.STATE_READY)) {
            final Runnable r = new Runnable() {
                public void run() {
                    if (mExoMediaPlayer != null) {
                        if (mExoMediaPlayer.getDuration() != C.TIME_UNSET
                                && mExoMediaPlayer.getCurrentPosition() + mFFRWPace > mExoMediaPlayer.getDuration()) {
                            mStateSeek = false;
                            mExoMediaPlayer.setPlayWhenReady(true);
                            mFoMediaPlayerCallback.onCompletion();
                        }
                        else {
                            mExoMediaPlayer.seekTo(mExoMediaPlayer.getCurrentPosition() + mFFRWPace);
                        }
                    }
                }
            };
            mSeekStrideHandler.postDelayed(r, 1000); // Seek stride every second
        }
    }

    @Override
    public void setMetadata(FoMediaPlayerMetadata aMetadata, String jsonString) { }

    @Override
    public void setVideo(int x, int y, int width, int height) {
        logDebugData("setVideo()");
        if (width <= 1) {
            width = 2;
        }
        if (height <= 1) {
            height = 2;
        }
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        if (y == 0) {
            y = 1;
        }

        if (mContainerFrameLayoutView != null) {
            mContainerFrameLayoutView.setPadding(x, y, 0, 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            mPlayerView.setLayoutParams(params);
        }
    }

    @Override
    public Rect getVideoViewSize() {
        // Rect's constructor takes left, top, right, bottom, so right and bottom here hold the
        // stored width and height, not edge coordinates.
        return new Rect(mX, mY, mWidth, mHeight);
    }


    @Override
    public void stop() {
        mStateSeek = false;
        logDebugData("stop()");
        stopPlayer();

        if (mFoMediaPlayerCallback != null) {
            mFoMediaPlayerCallback.onPlaybackStop();
        }
    }

    @Override
    public void unregisterFoMediaPlayerCallbackListener() {
        mFoMediaPlayerCallback = null;
    }

    @Override
    public void setCustomPlayerProperties(JSONObject aJSON) { }

    @Override
    public void setStreamingProfile(FoMediaPlayerStreamingProfile aProfile) { }

    @Override
    public long getDuration() {
        if (mExoMediaPlayer != null && mPlayerInitialized) {
            return mDuration;
        }
        return -1;
    }

    @Override
    public long getPosition() {
        if (mExoMediaPlayer != null) {
            if(Thread.currentThread().getName().equals(MAIN_THREAD_NAME)) {
                return mExoMediaPlayer.getCurrentPosition();
            }
            return mPosition;
        }
        return -1;
    }

    @Override
    public void setPosition(final long mSec) {
        if (mExoMediaPlayer != null && mPlayerInitialized) {
            // Only seek if length of video is longer than seek pos
            if (getDuration() >= mSec) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        long seekTo = mSec;
                        if (mIsTimeShift) {
                            seekTo = mSec - mPauseLiveDescrepancyCorrection;
                        }
                        if (seekTo < 0) {
                            seekTo = 0;
                        }
                        mExoMediaPlayer.seekTo(seekTo);
                        // Store the new position
                        mPosition = seekTo;
                    }
                });
            }
            else {
                // Seek to the default position
                mExoMediaPlayer.seekTo(C.TIME_UNSET);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void debug(boolean enabled) {
        mDebugEnabled = enabled;
    }

    @Override
    public boolean setSubtitles(final FoMediaPlayerSubtitle aSubtitle) {
        Log.e("TRX", "setSubtitles called: "+aSubtitle.toString());
        for(int i=0; i < mSubtitles.size(); i++){
            Log.e("TRX", "Sub Track " + i + ": " + mSubtitles.get(i).toString());
        }
        Log.e("TRX", "!mSubtitles.contains(foMediaPlayerSubtitle): "+ !mSubtitles.contains(aSubtitle));
        Log.e("TRX", "mTrackSelector == null: "+(mTrackSelector == null));
        Log.e("TRX", "mTrackSelector.getCurrentMappedTrackInfo() == null: "+(mTrackSelector == null || mTrackSelector.getCurrentMappedTrackInfo() == null));
        // This sets the preferred text language. The parameters belong to the
        // current player, so they last until the next play builds a new one.
        if (mSubtitles.contains(aSubtitle) && (mExoMediaPlayer != null)) {
            Log.e("TRX", "NOT Returning");
            mExoMediaPlayer.setTrackSelectionParameters(
                    mExoMediaPlayer.getTrackSelectionParameters()
                            .buildUpon()
                            .setPreferredTextLanguage(aSubtitle.getName())
                            .build());
            return true;
        }
        Log.e("TRX", "Returning");
        return false;
    }

    @Override
    public List<FoMediaPlayerSubtitle> getSubtitles() {
        return mSubtitles;
    }

    @Override
    public List<FoMediaPlayerAudioTrack> getAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public void enableSubtitles(boolean enable) {
        if (mTrackSelector != null) {
            // Renderer index 2 is the text renderer
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setRendererDisabled(2, !enable).build());
        }
    }

    @Override
    public boolean toggleTeletext() { return false; }

    @Override
    public void setTvFormat(FoMediaPlayerTVFormat format){
        logDebugData("setTvFormat(" + format + ")");

        // Stored even when there is no view or player, so progressPlayback can apply it to the
        // next player.
        this.mTVFormat = format;

        if (format == null || mPlayerView == null || mExoMediaPlayer == null) return;

        // LETTERBOX fits the view and scales to fit; CENTER_CUT_OUT fits the view but crops the
        // decoded frame; STRETCHED fills the view. Any other value leaves both unchanged.
        switch (format) {
            case LETTERBOX:
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                mExoMediaPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
            case CENTER_CUT_OUT:
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                mExoMediaPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
            case STRETCHED:
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                mExoMediaPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
        }
    }

    @Override
    public void setExternalSubtitlePath(String uri) {
        Log.e(TAG, "setExternalSubtitlePath not supported");
    }

    @Override
    public boolean isPaused() {
        // Only READY with playWhenReady off counts; a player that is buffering while paused
        // reports false.
        return (mExoMediaPlayer != null && mPlayerInitialized && mExoMediaPlayer.getPlaybackState() == Player.STATE_READY && mExoMediaPlayer.getPlayWhenReady() == false);
    }

    @Override
    public boolean setAudioTrack(FoMediaPlayerAudioTrack aTrack) {
        Log.e("TRX", "setAudioTrack called: "+aTrack.toString());
        if ((mExoMediaPlayer != null) && (mTrackSelector != null)) {
            if (mExoMediaPlayer.getPlaybackState() != Player.STATE_READY) {
                Log.e("TRX", "Returning 1");
                return false;
            }

            if (mAudioTracks.contains(aTrack)) {
                if (mTrackSelector != null) {
                    // As with subtitles, this sets the preferred language on the current player.
                    mExoMediaPlayer.setTrackSelectionParameters(
                            mExoMediaPlayer.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setPreferredAudioLanguage(aTrack.getName())
                                    .build());
                    return true;
                }
                Log.e("TRX", "Returning 3");
                return false;
            }
            Log.e("TRX", "Returning 2");
            return false;
        }
        Log.e("TRX", "Returning 4");
        return false;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        if (mPlayerView != null) {
            mPlayerView.setOnTouchListener(onTouchListener);
        }
        else {
            Log.e(TAG, "ERROR! Could not add touch listener to player");
        }
    }

    @Override
    public float getFramerate() {
        if(mExoMediaPlayer != null && mExoMediaPlayer.getVideoFormat() != null){
            // The frame rate is cut to a whole number before being returned as a float: 29.97
            // becomes 29.0.
            return (int) mExoMediaPlayer.getVideoFormat().frameRate;
        }
        // If unknown
        return -1;
    }

    @Override
    public String getEncoding() {
        if(mExoMediaPlayer != null && mExoMediaPlayer.getVideoFormat() != null){
            // Turns the video format's codec string into readable text through the shared utility;
            // empty when no video format is known.
            return com.evlazo.android.fokusonlibrary.util.Util.getEncodingInReadableFormat(mExoMediaPlayer.getVideoFormat().codecs);
        }
        // If empty
        return "";
    }

    @Override
    public String getAspect() {
        if(mExoMediaPlayer != null && mExoMediaPlayer.getVideoFormat() != null){
            // Converts the video width and height to the nearest aspect-ratio fraction through the
            // shared utility; for example 1920x1080 is passed as those two numbers.
            return com.evlazo.android.fokusonlibrary.util.Util.getClosestAspectRatioFractionAsString(mExoMediaPlayer.getVideoFormat().width, mExoMediaPlayer.getVideoFormat().height);
        }
        // If empty
        return "";
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) { return false; }

    /**
     * Attached to each new player in initMediaPlayer; its events arrive on the player's
     * application thread.
     */
    protected class PlayerEventListener implements Player.Listener {
        // Called when the available tracks change
        @Override
        public void onTracksChanged(Tracks currentTrackInfo) {
            Log.d(TAG, "onTracksChanged: " + currentTrackInfo.getGroups().size());

            updateTrackData(currentTrackInfo);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
            logDebugData("onPlayerStateChanged(" + playWhenReady + ", " +reason + ")");
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            logDebugData("onPlayerStateChanged(" + playbackState + ")");
            switch (playbackState) {
                case Player.STATE_IDLE:
                    logDebugData("Playerstate IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    if (mFoMediaPlayerCallback != null) {
                        logDebugData("Playerstate BUFFERING");
                        if (mExoMediaPlayer != null) {
                            mFoMediaPlayerCallback.onPlayerBuffering(mExoMediaPlayer.getBufferedPercentage());
                        }
                    }
                    break;
                case Player.STATE_READY: {
                    if (mFoMediaPlayerCallback != null) {
                        if (mExoMediaPlayer.getPlayWhenReady()) {
                            logDebugData("Playerstate READY");
                            updatePlayerStatus();
                            mFoMediaPlayerCallback.onStreamOpened();
                            mFoMediaPlayerCallback.onPlaybackStarted();
                            mFoMediaPlayerCallback.onPlayerBufferingEnded();

                            // Reset volume
                            if (volume > 0) {
	                            mExoMediaPlayer.setVolume(volume);
                            }
                        }
                        else if (mStateSeek && mExoMediaPlayer != null) {
                            seekStream();
                        }
                    }
                    break;
                }
                case Player.STATE_ENDED:
                    // Listeners get buffering-ended, stopped, then completion; the player is kept
                    // so it can be replayed or stopped.
                    if (mFoMediaPlayerCallback != null) {
                        logDebugData("Playerstate Player.STATE_ENDED");
                        mFoMediaPlayerCallback.onPlayerBufferingEnded();
                        mFoMediaPlayerCallback.onPlaybackStopped();
                        mFoMediaPlayerCallback.onCompletion();
                    }
                    break;
                default:
                    logDebugData("Playerstate id: ( " + playbackState + " )");
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

        @Override
        public void onPlayerError(PlaybackException error) {
            logDebugData("onPlayerError(" + error + ")");

            Log.e(TAG, "onPlayerError", error);
            // Check valid error code types
            if (error.errorCode > 999 && error.errorCode < 1999) {
                if(error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    playerFailure(FoMediaPlayerError.BEHIND_LIVE_WINDOW_EXCEPTION, "Error: " + error.getLocalizedMessage());
                } else {
                    playerFailure(FoMediaPlayerError.INTERNAL, "Error: " + error.getLocalizedMessage());
                }
            } else if (error.errorCode > 1999 && error.errorCode < 2999) {
                playerFailure(FoMediaPlayerError.IO_EXCEPTION, "Error: " + error.getLocalizedMessage());
            } else if (error.errorCode > 2999 && error.errorCode < 3999) {
                playerFailure(FoMediaPlayerError.INTERNAL, "Error: " + error.getLocalizedMessage());
            } else if (error.errorCode > 3999 && error.errorCode < 4999) {
                playerFailure(FoMediaPlayerError.INTERNAL, "Error: " + error.getLocalizedMessage());
            } else if (error.errorCode > 4999 && error.errorCode < 5999) {
                playerFailure(FoMediaPlayerError.INTERNAL, "Error: " + error.getLocalizedMessage());
            } else if (error.errorCode > 5999 && error.errorCode < 6999) {
                playerFailure(FoMediaPlayerError.ENCRYPTION_ERROR, "Error: " + error.getLocalizedMessage());
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

        @Override
        public void onRepeatModeChanged(int repeatMode) { }
    }
}
