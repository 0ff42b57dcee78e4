/*
 * Forwards ExoPlayer playback, seek and cast events from the app to the Monitor SDK through one
 * process-wide instance. enableLannebexAnalytics validates its inputs and queues a login on a
 * lazily created single-thread executor; most event methods queue their work on that same
 * executor, so each runs in submission order after the login. A successful login attaches an
 * ExoExportListener to the player, sets mInitialized and replays any playback request that arrived
 * earlier. Each playback holds a stream handle in PlaybackSession: a request obtains it, start,
 * pause, progress and stop report against it, and stop or logout frees it.
 */
package lannebex.analytics;

import android.app.Application;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that forwards player events to the Lannebex Monitor SDK. Most Monitor
 * calls go through one single-thread executor so they run in submission order.
 */
public class LannebexAnalyticsService {

    /**
     * JSON key read from the system properties; a true value stops enableLannebexAnalytics before
     * any executor or login work.
     */
    private static final String LANNEBEX_ANALYTICS_DISABLED = "lannebexAnalyticsDisabled";

    /**
     * User type sent at login when the tenant id is empty.
     */
    private static final String USER_TYPE = "standard";

    private static final String TYPE = "type";

    private static final String METADATA = "metadata";

    /**
     * Metadata type value for which getPosition reports wall-clock seconds instead of the player
     * position.
     */
    private static final String LIVE = "LIVE";

    private static final LannebexAnalyticsService sInstance = new LannebexAnalyticsService();

    private static final String TAG = LannebexAnalyticsService.class.getSimpleName();

    /**
     * Per-playback state: stream handle, metadata, media id and type, started flags, view size and
     * last tracked position. It lives for the whole process and is cleared, never replaced.
     */
    private final PlaybackSession mPlaybackSession = new PlaybackSession();

    private String mCustomerId;

    private String mTenantId;

    /**
     * Records whether ACTIVE was last reported for the cast area, so repeated connect or
     * disconnect events report only on a change.
     */
    private boolean mChromeCastActive;

    /**
     * Set after a successful login and reset by doLogout. Most handlers do nothing while it is
     * false.
     */
    private boolean mInitialized;

    private String mPlaybackType;

    /**
     * Latest playback request received before login finished. A newer request overwrites it, and
     * initialization replays it once.
     */
    private JSONObject mStoredPlaybackJson;

    /**
     * Periodic progress timer created on the first start of a playback. Its ticks only queue work
     * on the executor and do not touch the session themselves.
     */
    private Timer mPlaybackProgressTimer;

    private ExecutorService mAnalyticsExecutorService;

    private ExoExportListener mExoExportListener;

    private ExoPlayer mPlayer;

    private FoMediaPlayer mFoMediaPlayer;

    private LannebexAnalyticsService() {
    }

    /**
     * Enables Lannebex Analytics adapter
     *
     * @param application      - Application instance
     * @param appVersion       - app version
     * @param mirimonUrl       - the Mirimon backend URL
     * @param operatorCode     - Operator code relevant to the authentication method
     * @param appId            - Application identifier
     * @param foMediaPlayer    - FoMediaPlayer instance
     * @param player           - ExoPlayer object
     * @param systemProperties - system properties JSON
     * @param customerId       - Customer identifier
     * @param tenantId         - Tenant identifier
     */
    public synchronized void enableLannebexAnalytics(Application application, String appVersion,
                                                       String mirimonUrl, String operatorCode,
                                                       String appId, FoMediaPlayer foMediaPlayer, Object player,
                                                       String systemProperties, String customerId, String tenantId) {

        // The instanceof check in this validation is what keeps the later (ExoPlayer) cast from
        // throwing.
        if (!isValidInputForEnableAdapter(application, appVersion, mirimonUrl, operatorCode, appId, foMediaPlayer, player, customerId, tenantId)) {
            return;
        }

        // Malformed properties JSON or a missing key counts as enabled (see
        // isLannebexAnalyticsDisabled).
        if (isLannebexAnalyticsDisabled(systemProperties)) {
            Log.i(TAG, "Lannebex Analytics is disabled by system properties");
            return;
        }

        // The executor is reused across repeated enable calls, so a second enable queues behind
        // any earlier login or events.
        if (mAnalyticsExecutorService == null) {
            mAnalyticsExecutorService = Executors.newSingleThreadExecutor();
        }

        initializeLannebexAnalytics(application, appVersion, mirimonUrl, operatorCode,
                appId, foMediaPlayer, (ExoPlayer) player, customerId, tenantId);
    }

    private void initializeLannebexAnalytics(Application application, String appVersion,
                                               String mirimonUrl, String operatorCode, String appId,
                                               FoMediaPlayer foMediaPlayer, ExoPlayer player, String customerId, String tenantId) {

        // Everything below runs on the executor thread, so it happens before any event queued
        // after this call.
        mAnalyticsExecutorService.execute(() -> {
            try {
                // Looper.prepare throws if the thread already has a Looper, and the executor
                // reuses one thread across repeated enables, so it runs only once.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                mCustomerId = customerId;
                mTenantId = tenantId;
                // On a re-enable, the listener is removed from the previous player before the
                // fields are overwritten, because detachExportListener reads mPlayer and
                // mExoExportListener.
                if (mPlayer != null && mExoExportListener != null) {
                    detachExportListener();
                }
                mPlayer = player;
                mFoMediaPlayer = foMediaPlayer;

                if (application != null && customerId != null) {
                    MonitorAgent.getInstance().init(application);

                    LannebexAnalyticsConf lannebexAnalyticsConf = new LannebexAnalyticsConf()
                            .withAppID(appId)
                            .withGDOperatorCode(operatorCode)
                            .withMirimonUrl(mirimonUrl)
                            .withSubscriberID(mCustomerId)
                            .withUserID(mCustomerId)
                            .withUserType(TextUtils.isEmpty(mTenantId) ? USER_TYPE : mTenantId)
                            .withAppVersion(appVersion)
                            .withPlayerType("ExoPlayer")
                            .withPlayerVersion("2.17.0");


                    Monitor.Status status = MonitorAgent.getInstance().login(lannebexAnalyticsConf.getLoginAttributes());

                    if (status == Monitor.Status.OK) {
                        ExoExportListener exoExportListener = new ExoExportListener(mPlayer);
                        mExoExportListener = exoExportListener;

                        // The listener is attached only after a successful login. On failure no
                        // listener is attached and mInitialized stays false.
                        mPlayer.addAnalyticsListener(exoExportListener);
                        // The lock is shared with onPlaybackStart, so a request arriving during
                        // this block is either stored and replayed here or, once mInitialized is
                        // true, queued directly.
                        synchronized (this) {
                            mInitialized = true;

                            if (mStoredPlaybackJson != null) {
                                // Because mInitialized is now true, this reentrant call queues the
                                // stored request behind the current task instead of storing it
                                // again.
                                onPlaybackStart(mStoredPlaybackJson);
                                mStoredPlaybackJson = null;
                            }
                        }
                    } else {
                        Log.e(TAG, "Unable to perform Lannebex Analytics login. Error state: " + status.name());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error occurred while initializing Lannebex Analytics: ", e);
            }
        });

    }

    /**
     * Checks the login attributes before the player and application, and logs only the first null
     * or invalid argument found.
     */
    private boolean isValidInputForEnableAdapter(Application application, String appVersion, String mirimonUrl,
                                                 String operatorCode, String appId, FoMediaPlayer mFoMediaPlayer,
                                                 Object player, String customerId, String tenantId) {
        if (!isValidLoginAttributes(appVersion, mirimonUrl, operatorCode, appId, customerId, tenantId)) {
            return false;
        }

        return isValidPlayerAndApp(application, mFoMediaPlayer, player);
    }

    private boolean isValidPlayerAndApp(Application application, FoMediaPlayer mFoMediaPlayer, Object player) {
        if (application == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'application' is null");
            return false;
        }

        if (mFoMediaPlayer == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'mFoMediaPlayer' is null");
            return false;
        }

        if (!(player instanceof ExoPlayer)) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'player' is not an instance of ExoPlayer");
            return false;
        }

        return true;
    }

    private boolean isValidLoginAttributes(String appVersion, String mirimonUrl, String operatorCode, String appId, String customerId, String tenantId) {
        if (appVersion == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'appVersion' is null");
            return false;
        }

        if (mirimonUrl == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'mirimonUrl' is null");
            return false;
        }

        if (operatorCode == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'operatorCode' is null");
            return false;
        }

        if (appId == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'appId' is null");
            return false;
        }

        if (customerId == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'customerId' is null");
            return false;
        }

        if (tenantId == null) {
            Log.e(TAG, "Unable to initialize Lannebex Analytics as provided 'tenantId' is null");
            return false;
        }
        return true;
    }

    public static LannebexAnalyticsService getInstance() {
        return sInstance;
    }

    /**
     * optBoolean gives false for a missing or non-boolean key. A parse failure is logged and also
     * gives false, so analytics stays enabled.
     */
    private boolean isLannebexAnalyticsDisabled(String systemProperties) {
        try {
            JSONObject propertyObject = new JSONObject(systemProperties);
            return propertyObject.optBoolean(LANNEBEX_ANALYTICS_DISABLED);
        } catch (JSONException e) {
            Log.e(TAG, "Error occurred while unmarshalling system properties: ", e);
        }
        return false;
    }

    /**
     * Before login completes, only the latest request is kept. After login, each request is queued
     * and opens a new stream on the executor.
     */
    public synchronized void onPlaybackStart(JSONObject playbackJson) {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                mPlaybackSession.setMetaDataJson(playbackJson);
                handlePlaybackRequested();
            });
        } else {
            mStoredPlaybackJson = playbackJson;
        }

        // mPlaybackType is updated at once on the calling thread even when the request is only
        // stored. It needs metadata.type, and without it the previous type is kept.
        if (playbackJson != null) {
            try {
                mPlaybackType = playbackJson.getJSONObject(METADATA).getString(TYPE);
            } catch (JSONException e) {
                Log.e(TAG, "Error getting playback type from json: ", e);
            }
        }
    }

    /**
     * Does nothing without login or a stream handle. Otherwise it frees the handle with the SDK
     * and then resets the session and the listener's counters for the next playback.
     */
    private void clearSession() {
        if (mInitialized && mPlaybackSession.getStreamHandle() != null) {
            MonitorAgent.getInstance().freeStreamHandle(mPlaybackSession.getStreamHandle());
            mPlaybackSession.clear();
            mExoExportListener.clear();
        }
    }

    /**
     * Logout is queued, so events submitted before it are reported first.
     */
    public void logout() {
        if (mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                try {
                    doLogout();
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while logging out of Lannebex Analytics: ", e);
                }
            });
        }
    }

    /**
     * Order matters: the timer is stopped and the stream handle freed while still logged in, and
     * the listener is detached before mPlayer is nulled, since detachExportListener reads it.
     */
    private void doLogout() {
        if (mInitialized) {
            cancelPlaybackProgressTimer();
            clearSession();
            Monitor.Status status = MonitorAgent.getInstance().logout();
            checkVDCAPIReturnCode(status);
            detachExportListener();

            // reset internal state
            mCustomerId = null;
            mTenantId = null;
            mPlayer = null;
            mFoMediaPlayer = null;
            mInitialized = false;
            // clearSession only clears when a handle exists, so this clears the session
            // unconditionally.
            mPlaybackSession.clear();
        }
    }

    /**
     * The player may only be touched on its application thread, so the listener is removed there.
     */
    private void detachExportListener() {
        // Local copies keep the posted removal bound to this player and listener even if the
        // fields are reassigned before the handler runs.
        ExoPlayer player = mPlayer;
        ExoExportListener listener = mExoExportListener;
        new Handler(player.getApplicationLooper()).post(() -> player.removeAnalyticsListener(listener));
        // The listener's player reference is dropped immediately, even though the removal itself
        // runs later on the player's looper.
        listener.setExoPlayer(null);
    }

    /**
     * Queued from onPlayerSetPosition. getPosition also refreshes the last tracked position as a
     * side effect.
     */
    public void handlePlaybackPaused() {
        if (mInitialized) {
            long pausePosition = getPosition();

            if (mPlaybackSession.getStreamHandle() != null) {
                Monitor.Status status = MonitorAgent.getInstance().playbackPausedWithStreamHandle(mPlaybackSession.getStreamHandle(), pausePosition);
                checkVDCAPIReturnCode(status);
            }
        }
    }

    public void handlePlaybackStopped() {
        if (mInitialized) {
            long endPosition = getPosition();

            Monitor.EndCause endCause;
            // The end cause follows the session's played-to-end flag. Otherwise the stop is
            // reported as a user termination.
            if (mPlaybackSession.isPlayedToEnd()) {
                endCause = Monitor.EndCause.END_OF_ASSET;
            } else {
                endCause = Monitor.EndCause.TERMINATED_BY_USER;
            }

            if (mPlaybackSession.getStreamHandle() != null) {
                Monitor.Status status = MonitorAgent.getInstance().playbackStoppedWithStreamHandle(mPlaybackSession.getStreamHandle(), endPosition, endCause);
                checkVDCAPIReturnCode(status);
            }

            // The session is cleared only after the stop report, because clearing frees the stream
            // handle that the report uses.
            clearSession();
            cancelPlaybackProgressTimer();
        }
    }

    /**
     * Any previous stream is freed first, so a new request never leaves an earlier handle
     * allocated.
     */
    public void handlePlaybackRequested() {
        clearSession();

        JSONObject metaDataJson = mPlaybackSession.getMetaDataJson();

        String mediaId = MetaDataUtil.getMediaId(metaDataJson);
        String consumptionMethod = MetaDataUtil.getConsumptionMethod(metaDataJson);
        Monitor.MediaType mediaType = MetaDataUtil.getMediaType(consumptionMethod);

        // If the SDK returns no handle, no request is sent. The later handlers then skip
        // reporting, because each of them checks the handle.
        Integer streamHandle = MonitorAgent.getInstance().getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        mPlaybackSession.setStreamHandle(streamHandle);
        mPlaybackSession.setMediaType(mediaType);
        mPlaybackSession.setMediaId(mediaId);

        if (mPlaybackSession.getStreamHandle() != null) {
            Monitor.Status status = MonitorAgent.getInstance().
                    playbackRequestWithStreamHandle(
                            Monitor.IdentifiedType.REFERENCE,
                            mediaId,
                            mPlaybackSession.getStreamHandle(),
                            MetaDataUtil.getDeliveryType(consumptionMethod),
                            mediaType,
                            Monitor.StreamType.AUDIO_VIDEO,
                            Monitor.StartCause.APP_USER_INPUT,
                            null,
                            consumptionMethod,
                            null,
                            MetaDataUtil.getMediaMetaData(metaDataJson, mediaType)
                    );
            checkVDCAPIReturnCode(status);
        }
    }

    /**
     * The first start of a playback reports both video and audio start and starts the progress
     * timer. Any later start takes the resume branch because audioStarted stays true.
     */
    public void playbackStarted() {
        if (mInitialized && mPlaybackSession.getStreamHandle() != null) {

            if (!mPlaybackSession.isAudioStarted()) {
                long startPosition = getPosition();

                mPlaybackSession.setVideoViewSize(mFoMediaPlayer.getVideoViewSize());
                // Negative view dimensions are clamped to zero before reporting.
                int height = Math.max(mPlaybackSession.getVideoViewSize().height(), 0);
                int width = Math.max(mPlaybackSession.getVideoViewSize().width(), 0);

                checkVDCAPIReturnCode(MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(
                        mPlaybackSession.getStreamHandle(), startPosition, width, height, 0));

                checkVDCAPIReturnCode(MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(
                        mPlaybackSession.getStreamHandle(), startPosition, "", 0));

                // Any earlier timer is cancelled first, so only one progress schedule runs per
                // service.
                cancelPlaybackProgressTimer();
                mPlaybackProgressTimer = new Timer();

                // The first tick comes after 1000 ms, then every 2000 ms. Each tick queues one
                // handlePlaybackProgress(2000) call, so progress is reported in order with other
                // events.
                mPlaybackProgressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mAnalyticsExecutorService.execute(() -> handlePlaybackProgress(2000));
                    }
                }, 1000, 2000);
            } else {
                // A start after a pause or seek is a resume. Monitor ignores it when not paused.
                checkVDCAPIReturnCode(MonitorAgent.getInstance().playbackResumedWithStreamHandle(
                        mPlaybackSession.getStreamHandle(), getPosition()));
            }
            mPlaybackSession.setAudioStarted(true);
        }
    }

    /**
     * A tick after stop or logout finds no handle or no login and cancels the timer, so the timer
     * stops itself.
     */
    private void handlePlaybackProgress(int playbackProgressInterval) {
        try {
            if (mPlaybackSession.getStreamHandle() != null && mInitialized) {
                int fps = mExoExportListener.getFps();
                int fpsOut = fps;

                int droppedFrames = mExoExportListener.pullDroppedFrames();
                if (droppedFrames > 0) {
                    Monitor.Status status2 = MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(
                            mPlaybackSession.getStreamHandle(), 0, Monitor.StreamType.AUDIO_VIDEO,
                            Monitor.PlaybackErrorType.FRAME_LOSS, droppedFrames);
                    checkVDCAPIReturnCode(status2);

                    // Update fpsOut to account for reported dropped frames
                    fpsOut = Math.max(fps - (droppedFrames / (Math.max(playbackProgressInterval, 1000) / 1000)), 0);
                }

                int totalFrameErrorCount = mExoExportListener.pullFrameErrors();
                if (totalFrameErrorCount > 0) {
                    Monitor.Status status3 = MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(
                            mPlaybackSession.getStreamHandle(), 0, Monitor.StreamType.AUDIO_VIDEO,
                            Monitor.PlaybackErrorType.FRAME_ERROR, totalFrameErrorCount);
                    checkVDCAPIReturnCode(status3);
                }

                long lastPosition = getPosition();
                // Duration and the three bit rates from the listener are each divided by 1000
                // before being sent. The last frame argument is the output fps adjusted for
                // dropped frames.
                Monitor.Status status = MonitorAgent.getInstance().playbackProgressWithStreamHandle(mPlaybackSession.getStreamHandle(),
                        lastPosition,
                        mFoMediaPlayer.getDuration() / 1000L,
                        true,
                        0,
                        mExoExportListener.getAudioBitRate() / 1000,
                        mExoExportListener.getIndicatedBitRate() / 1000,
                        mExoExportListener.getVideoBitRate() / 1000,
                        Monitor.StreamType.AUDIO_VIDEO,
                        fps,
                        fpsOut);
                checkVDCAPIReturnCode(status);

                Rect currentVideoViewSize = mFoMediaPlayer.getVideoViewSize();
                // A resolution change is reported only once a stored size exists, and only when
                // the new size differs from it.
                if (mPlaybackSession.getVideoViewSize() != null && ((mPlaybackSession.getVideoViewSize().width() != currentVideoViewSize.width()) ||
                        mPlaybackSession.getVideoViewSize().height() != currentVideoViewSize.height())) {
                    // A size with a zero dimension is not stored. A later real size is then still
                    // compared against the old one, for example 1280x720 then 0x0 then 1920x1080
                    // gives a single report.
                    if (currentVideoViewSize.height() > 0 && currentVideoViewSize.width() > 0) {
                        mPlaybackSession.setVideoViewSize(currentVideoViewSize);

                        checkVDCAPIReturnCode(MonitorAgent.getInstance().playbackResolutionChangeWithStreamHandle(mPlaybackSession.getStreamHandle(),
                                lastPosition, mPlaybackSession.getVideoViewSize().width(),
                                mPlaybackSession.getVideoViewSize().height()));
                    }
                }
            } else {
                cancelPlaybackProgressTimer();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while reporting playback progress: ", e);
        }
    }

    /**
     * Cancelling discards any ticks not yet run, and purge removes the cancelled tasks from the
     * timer's queue. Ticks already queued on the executor still run and see the session state.
     */
    private void cancelPlaybackProgressTimer() {
        if (mPlaybackProgressTimer != null) {
            mPlaybackProgressTimer.cancel();
            mPlaybackProgressTimer.purge();
            mPlaybackProgressTimer = null;
        }
    }

    private long getPosition() {
        long position;
        // Live playback reports the current epoch time in seconds, since the player position has
        // no fixed meaning in a live stream.
        if (LIVE.equals(mPlaybackType)) {
            position = (System.currentTimeMillis() / 1000);
        } else {
            position = mFoMediaPlayer.getPosition();
        }

        // Only positive positions are stored. A zero or negative reading returns the last tracked
        // value instead, for example 42 then 0 both return 42.
        if (position > 0) {
            mPlaybackSession.setLastTrackedPosition(position);
        }

        return mPlaybackSession.getLastTrackedPosition();
    }

    /**
     * Failures are only logged, so callers continue with their next SDK calls whatever the status.
     */
    private void checkVDCAPIReturnCode(Monitor.Status status) {
        if (status != Monitor.Status.OK) {
            Log.e(TAG, "Lannebex Analytics Monitor.Status returned error " + status);
        }
    }

    /**
     * A seek marks the playback as started, so the next playbackStarted is reported as a resume.
     * It also reports a pause at the current position.
     */
    public void onPlayerSetPosition() {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                try {
                    // Checked again inside the task, because logout or stop may have run between
                    // queuing and execution.
                    if (mInitialized && mPlaybackSession.getStreamHandle() != null) {
                        if (!mPlaybackSession.isAudioStarted() || !mPlaybackSession.isVideoStarted()) {
                            mPlaybackSession.setAudioStarted(true);
                            mPlaybackSession.setVideoStarted(true);
                        }

                        mPlaybackSession.setSeeking(true);
                        handlePlaybackPaused();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while setting player position: ", e);
                }
            });
        }
    }

    /**
     * Tasks submitted before login completes, or after logout, are dropped without running.
     */
    public void processInAnalyticsQueue(Runnable task) {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(task);
        }
    }

    /**
     * ACTIVE is reported only when the flag shows the cast area inactive. Two connects in a row
     * give one report.
     */
    public void onCastDeviceConnected() {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                try {
                    if (!mChromeCastActive) {
                        Monitor.Status status = MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.ACTIVE, 0);
                        checkVDCAPIReturnCode(status);
                        mChromeCastActive = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while setting applicationStatus: ", e);
                }
            });
        }
    }

    /**
     * INACTIVE is reported only after an ACTIVE report. A disconnect without a prior connect sends
     * nothing.
     */
    public void onCastDeviceDisconnected() {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                try {
                    if (mChromeCastActive) {
                        Monitor.Status status = MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.INACTIVE, 0);
                        checkVDCAPIReturnCode(status);
                        mChromeCastActive = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while setting applicationStatus: ", e);
                }
            });
        }
    }

    /**
     * Unlike connect and disconnect, ERROR is reported on every call and leaves mChromeCastActive
     * unchanged.
     */
    public void onChromecastPlaybackError() {
        if (mInitialized && mAnalyticsExecutorService != null) {
            mAnalyticsExecutorService.execute(() -> {
                try {
                    Monitor.Status status = MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.ERROR, 0);
                    checkVDCAPIReturnCode(status);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while setting applicationStatus: ", e);
                }
            });
        }
    }
}
