/*
 * Tracks one media playback session for a monitored stream and turns player callbacks into queued
 * monitoring events. A session opens with playbackRequest, which resets per-session state, derives
 * the content id and dispatches a request event by media type. The audio and video start callbacks
 * then combine into one start through needSendPlaybackStarted and the private playbackStarted.
 * Progress, pause, resume, seek, rate and track callbacks update shared timing fields (media
 * position, pause and stall time, replay rate) and a settle timer; while that timer runs, stall
 * detection and error forwarding are suppressed. playbackStopped computes watched time from those
 * fields, queues the closing events, resets session state and frees the stream.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

final class StreamPlayback {
    /**
     * contentId starts at CONTENT_ID_PENDING and becomes CONTENT_ID_UNKNOWN when
     * sendPendingPvrEvent flushes a held start event. Other values are FNV hashes from
     * setIdentifier or detectIdByUrl.
     */
    static final long CONTENT_ID_UNKNOWN = -1;
    static final long CONTENT_ID_PENDING = -2;
    private static final String UNKNOWN = "UNKNOWN";
    private static final String TAG = StreamPlayback.class.getSimpleName();

    /**
     * True from a start until playbackStopped or resetVariables. Most mid-session callbacks
     * (progress, pause, resume, resolution, language) do nothing or return ERROR while it is
     * false.
     */
    boolean playing = false;
    /**
     * Set once playback has actually started. playbackStopped only computes watched time and sends
     * the error summary events when it is set.
     */
    boolean playbackWasStarted = false;
    long lastTime = 0;
    String mediaUrl = UNKNOWN;
    Monitor.DeliveryType method = Monitor.DeliveryType.UNKNOWN;
    Monitor.StreamType streamType = Monitor.StreamType.AUDIO;
    Monitor.StreamType lastStreamType = null;
    Monitor.IdentifiedType identifiedType = Monitor.IdentifiedType.UNKNOWN;
    String referenceCode = null;
    boolean audioExpected = true;
    boolean videoExpected = true;
    /**
     * True while a settle delay is pending. It is written from caller threads and cleared by
     * SettleTimerRunnable on the shared settle thread, hence volatile. While it is true,
     * playbackProgress neither enters nor leaves the stalled state, and playbackErrorReport drops
     * reports.
     */
    volatile boolean playbackSettleTimerStarted = false;
    Monitor.MediaType mediaType = Monitor.MediaType.UNKNOWN;
    int indicated = 0;
    int observed = 0;
    /**
     * Running rate aggregates fed by playbackProgress. playbackStopped clears them and
     * resetVariables replaces them.
     */
    Rate indicatedAudioBitAverageRate = new Rate();
    Rate observedAudioBitAverageRate = new Rate();
    Rate indicatedVideoBitAverageRate = new Rate();
    Rate observedVideoBitAverageRate = new Rate();
    Rate indicatedFrameAverageRate = new Rate();
    Rate observedFrameAverageRate = new Rate();
    /**
     * Timestamp of the last media offset event; set by sendMediaOffsetEvent and reset to 0 on
     * stop.
     */
    long lastMediaOffsetCheckTime = 0;
    /**
     * Last rate accepted by playbackAccelerated, where 1.0 is normal speed. A call with rate 1.0
     * right after a stop or reset is therefore skipped as a duplicate.
     */
    float lastReplayRate = 1.0f;
    /**
     * Start event built for network PVR, or PVR without a recording id, and held until
     * sendPendingPvrEvent queues it. Each new request clears it.
     */
    SendEvent pendingPvrStartEvent = null;
    String identifier = UNKNOWN;
    /**
     * Latest expected play time from progress; -1 means none has been reported in this session.
     */
    long expectedPlayTime = -1;

    /**
     * Two values produced by MonitorUtils.parseLanguage, sent as the second and third event
     * parameters.
     */
    private long[] audioLanguage = new long[]{0, 0};
    /**
     * Set by playbackProgress when the position stops moving. If it is still set at stop,
     * playbackStopped counts the time since the last moving sample as paused.
     */
    private boolean isStalled = false;
    /**
     * True between an accepted pause and its resume or a stop; it keeps repeated pause calls from
     * adding events.
     */
    private boolean isPause = false;
    private boolean audioStarted = false;
    private boolean videoStarted = false;
    private boolean audioResumed = false;
    private boolean videoResumed = false;
    private boolean assetisedSessionActive = false;
    private long lastPlaybackTime = 0;
    private long lastPlaybackProgressCall = 0;
    /**
     * Wall time of the pause in progress, or 0 when not paused. playbackErrorReport and the stall
     * check also read it as the paused flag.
     */
    private long lastPauseTimeMills = 0;
    /**
     * Paused and stalled milliseconds accumulated since playback started, subtracted from the
     * watched time reported on stop.
     */
    private long timeInPause = 0;
    /**
     * Time of the last progress sample that saw the position move while not stalled. If playback
     * stops while stalled, the time since this point counts as paused.
     */
    private long lastKnownProgressPlayingTime = 0;
    /**
     * Track start times with the offset removed, used for waiting times and the restored value.
     */
    private long audioStartedTime = 0;
    private long videoStartedTime = 0;
    private long playbackStartedTime = 0;
    /**
     * Wall time of the last accepted resume; per-track resume delays are measured from it.
     */
    private long playbackResumedTime = 0;
    /**
     * Request time minus its offset; all start waiting times are measured from this value.
     */
    private long startRequestTime = 0;
    private Monitor.StartCause startCause = Monitor.StartCause.UNKNOWN;
    private long contentId = CONTENT_ID_PENDING;
    /**
     * Last position sent in a media offset event, used to suppress repeats.
     */
    private long lastMediaOffset = 0;
    private Handler settleHandler;
    /**
     * Static, so all instances share one looper thread; it is created lazily in the constructor.
     */
    private static HandlerThread settleThread;

    private SettleTimerRunnable settleTimerRunnable;
    private Stream stream;
    private Context context;

    StreamPlayback(final Context context, final Stream stream) {
        this.context = context;
        this.stream = stream;
        // All instances share one thread for settle callbacks, so they never run on the
        // caller's thread.
        synchronized (StreamPlayback.class) {
            if (settleThread == null) {
                settleThread = new HandlerThread("SettleHandlerThread");
                settleThread.start();
            }
        }
        // Each instance has its own Handler on the shared looper, so removeCallbacks in
        // cancelPlaybackSettleTimer only touches runnables posted by this instance.
        settleHandler = new Handler(settleThread.getLooper());
    }

    /**
     * Sends the request-side events for the current mediaType and returns OK. It is shared by
     * playbackRequest and playbackStartRequested, which must set mediaType and, for network PVR,
     * contentId before calling. It also marks the session active, queues a consumption-method
     * event when one is given, and forwards generic attributes to the stream.
     */
    private Monitor.Status getPlaybackRequest(long timeMs, long offset, Monitor.IdentifiedType identifiedType,
                                         String identifier, String recordingId, String consumptionMethod,
                                         Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        setAssetisedSessionActive(true);

        switch (mediaType) {
            case ON_DEMAND:
                // Video on demand may inspect the URL host first; see sendVideoOnDemandEvent.
                sendVideoOnDemandEvent(timeMs, offset, identifiedType, identifier);
                break;
            case BROADCAST_CHANNEL:
            case LINEAR_CHANNEL:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        160, timeMs, null, stream.getRegisters(), offset));
                break;
            // With a recording id, the start event carries the id's FNV hash and is queued at
            // once. Without one, control falls through to the NETWORK_PVR case.
            case PVR:
                if (recordingId != null) {
                    long hashRecordingId = MonitorUtils.getFNVHashByModule(recordingId);
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            304, timeMs, new long[]{hashRecordingId, 0, 0, 0},
                            stream.getRegisters(), offset));
                    break;
                }
            case NETWORK_PVR:
                // The event is built now and captures the current contentId in its parameters, but
                // it is only queued later by sendPendingPvrEvent.
                pendingPvrStartEvent = EventsFactory.create(context, stream.configuration,
                        304, timeMs, new long[]{contentId, 0, 0, 0},
                        stream.getRegisters(), offset);
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(consumptionMethod)) {
            addConsumptionMethodEventToQueue(consumptionMethod, offset);
        }

        if (genericAttributes != null) {
            stream.genericAttributesChange(genericAttributes);
        }

        return Monitor.Status.OK;
    }

    /**
     * Validates and rate-limits a progress sample, then, while playing, runs a stall state machine
     * on the media position. An unchanged position outside a pause enters the stalled state; a
     * moved position leaves it and adds the stall length to timeInPause. Samples are then averaged
     * into the Rate fields, and the position and call time are stored for the next comparison.
     * Returns OK also when the sample is skipped or playback is not running.
     */
    Monitor.Status playbackProgress(final long timeMs, long timeInMs, long expectedPlayTime, long indicatedAudioRate, long observedAudioRate, long indicatedVideoRate, long observedVideoRate, Monitor.StreamType streamType, long nominal, long observed, final long offset) {
        if (!InputValidator.playbackProgress(timeInMs, expectedPlayTime, indicatedAudioRate, observedAudioRate, indicatedVideoRate, observedVideoRate, streamType, nominal, observed)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeInMs, "expectedPlayTime:" + expectedPlayTime, "indicatedAudioRate:" + indicatedAudioRate, "observedAudioRate:" + observedAudioRate, "indicatedVideoRate:" + indicatedVideoRate, "observedVideoRate:" + observedVideoRate, "streamType:" + streamType, "nominal:" + nominal, "observed:" + observed, "offset:" + offset);
            return Monitor.Status.ERROR;
        }

        // Sampling guard: with a stall_sampling_period of 1000, a last accepted call at 5000 and
        // this call at 5600, the difference of 600 is below the period, so the sample is dropped
        // with OK.
        if (timeMs - lastPlaybackProgressCall < stream.configuration.getLong("stall_sampling_period")) {
            MonitorLog.info(context, stream.configuration, "Event playback_progress skipped: by STALL_SAMPLING_PERIOD");
            return Monitor.Status.OK;
        }

        // Conversion happens after validation, so InputValidator sees the raw values.
        expectedPlayTime = MonitorUtils.toUnsignedInteger(expectedPlayTime);
        indicatedAudioRate = MonitorUtils.toUnsignedInteger(indicatedAudioRate);
        observedAudioRate = MonitorUtils.toUnsignedInteger(observedAudioRate);
        indicatedVideoRate = MonitorUtils.toUnsignedInteger(indicatedVideoRate);
        observedVideoRate = MonitorUtils.toUnsignedInteger(observedVideoRate);
        nominal = MonitorUtils.toUnsignedInteger(nominal);
        observed = MonitorUtils.toUnsignedInteger(observed);

        if (playing) {
            this.expectedPlayTime = expectedPlayTime;
            // True when the position is unchanged since the last stored one and no pause is open.
            // resetVariables sets the stored position to -1, so after a reset a first sample at
            // position 0 does not count as unchanged.
            boolean refPointNotReceived = lastPauseTimeMills == 0 && getLastPlaybackTime() == timeInMs;
            // Stall entry and exit both wait for the settle timer, so a position that stops moving
            // right after a start, resume, seek or rate change is not reported as a stall.
            boolean justBecameStalled = refPointNotReceived && !isStalled && !playbackSettleTimerStarted;
            boolean justBecameResumed = !refPointNotReceived && isStalled && !playbackSettleTimerStarted;
            // Position moved and not stalled, which is normal playback.
            boolean stalledRefStartError = !refPointNotReceived && !isStalled;
            if (justBecameStalled) {
                isStalled = true;
                // stallTime is the wall time the stall began; the resume branch measures from it.
                stream.errorHandler.stallTime = timeMs;
                MonitorLog.info(context, stream.configuration, "Event add: playback_progress [stalled]", "time_ms=" + timeInMs, "expected_play_time=" + expectedPlayTime);
                // The event is stamped with the wall clock rather than timeMs and carries the
                // unchanged media position.
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        187, System.currentTimeMillis(), new long[]{timeInMs},
                        stream.getRegisters(), offset));
            } else if (justBecameResumed) {
                isStalled = false;
                // Example: a stall recorded at 10000 and a moving sample at 13500 add 3500 ms to
                // timeInPause and send 3500 as the stall length.
                timeInPause += timeMs - stream.errorHandler.stallTime;
                Log.d(TAG, "[pause] added to timeInPause " + (timeMs - stream.errorHandler.stallTime));
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        188, System.currentTimeMillis(),
                        new long[]{timeInMs, timeMs - stream.errorHandler.stallTime},
                        stream.getRegisters(), offset));
                stream.errorHandler.stallTime = 0;
                // Cleared after a resume; the next normal sample sets it again.
                lastKnownProgressPlayingTime = 0;
            } else if (stalledRefStartError) {
                // Remember when progress was last seen while playing
                lastKnownProgressPlayingTime = timeMs;
            }

            // Rates are only sampled while playing, after the stall check.
            indicatedAudioBitAverageRate.addNewRate(indicatedAudioRate);
            observedAudioBitAverageRate.addNewRate(observedAudioRate);
            indicatedVideoBitAverageRate.addNewRate(indicatedVideoRate);
            observedVideoBitAverageRate.addNewRate(observedVideoRate);
            indicatedFrameAverageRate.addNewRate(nominal);
            observedFrameAverageRate.addNewRate(observed);
            sendMediaOffsetEventIfDrift(timeMs, timeInMs);
            setLastPlaybackTime(timeInMs);
            // Stored only for samples accepted while playing, so the sampling guard measures from
            // the last sample that counted.
            lastPlaybackProgressCall = timeMs;
            lastTime = timeMs;
        }
        return Monitor.Status.OK;
    }

    /**
     * Legacy form with no rates or offset. It passes zeros for the rates, the nominal value and
     * the offset, together with the current streamType field.
     */
    @Deprecated
    Monitor.Status playbackProgress(final long timeMs, long timeInMs, long expectedPlayTime) {
        return playbackProgress(timeMs, timeInMs, expectedPlayTime, 0, 0, 0, 0, streamType, 0, observed, 0);
    }

    /**
     * Opens a new session. It validates the input, closes any active session with
     * TERMINATED_BY_START at the last known media position, and resets per-session error counters,
     * metadata and timing. It then stores the request parameters, derives contentId and the
     * expected tracks, and dispatches the request events through getPlaybackRequest. Returns ERROR
     * only on failed validation; otherwise it returns the result of getPlaybackRequest.
     */
    Monitor.Status playbackRequest(final long timeMs, Monitor.IdentifiedType identifiedType, String identifier,
                                   Monitor.DeliveryType method, Monitor.MediaType mediaType,
                                   Monitor.StreamType streamType, Monitor.StartCause startCause,
                                   String recordingId, String consumptionMethod,
                                   Map<Monitor.GenericAttributeKey, String> genericAttributes,
                                   Map<String, String> localMetadata, long offset) {
        if (!InputValidator.playbackRequest(identifiedType, identifier, method, mediaType, streamType,
                startCause, recordingId, consumptionMethod, genericAttributes, localMetadata)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "identifiedType:" + identifiedType,
                    "identifier:" + identifier, "method:" + method, "mediaType:" + mediaType,
                    "streamType:" + streamType, "startCause:" + startCause);
            return Monitor.Status.ERROR;
        }

        if (isAssetisedSessionActive()) {
            // The old session must be closed first because playbackStopped clears session state
            // and calls setAssetisedSessionActive(false); the active flag is set again right
            // after.
            playbackStopped(timeMs, getLastPlaybackTime(), Monitor.EndCause.TERMINATED_BY_START, offset);
        }
        setAssetisedSessionActive(true);

        // Example: a request at timeMs 1200 with offset 200 stores 1000, and every later waiting
        // time subtracts this value.
        startRequestTime = timeMs - offset;
        // The slow-start timer is stopped again by the private playbackStarted or by
        // playbackStopped.
        if (!playing) {
            stream.errorHandler.startSlowStartTimer();
        }

        mediaUrl = UNKNOWN;
        stream.dataLoad.recordingId = recordingId;
        stream.errorHandler.noServiceErrorSent = false;
        expectedPlayTime = -1;
        stream.errorHandler.frameErrorCount = 0;
        stream.errorHandler.totalErrorCount = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.continueErrorCount = 0;
        stream.errorHandler.continueSecondsInError = 0;
        // Fresh tables replace the previous session's metadata before updateMetadataRequest fills
        // in the local part.
        stream.metadata.localMetadata = new Hashtable<>();
        stream.metadata.serverMetadata = new Hashtable<>();

        MonitorLog.info(context, stream.configuration, "Event add: playback_request", "");
        stream.offset = offset;

        this.startCause = startCause;
        this.streamType = streamType;
        this.mediaType = mediaType;
        // method must be stored before setIdentifier, which reads it to choose between plain
        // hashing and detectIdByUrl.
        this.method = method;
        setIdentifier(identifier, identifiedType);

        // An unknown stream type leaves the previous audio and video expectations in place.
        switch (streamType) {
            case AUDIO:
                audioExpected = true;
                videoExpected = false;
                break;
            case VIDEO:
                audioExpected = false;
                videoExpected = true;
                break;
            case AUDIO_VIDEO:
                audioExpected = videoExpected = true;
                break;
            default:
                break;
        }

        // Drops any held PVR start event from an earlier session before getPlaybackRequest may
        // build a new one.
        pendingPvrStartEvent = null;

        stream.metadata.updateMetadataRequest(localMetadata, mediaType);
        return getPlaybackRequest(timeMs, offset, identifiedType, identifier, recordingId,
                consumptionMethod, genericAttributes);
    }

    /**
     * Stores the identifier and, when assets_user_id is configured, writes it once to the user
     * profile under its FNV hash. It also derives contentId: a URL identifier becomes mediaUrl and
     * goes through detectIdByUrl for FILE delivery; any other URL delivery and REFERENCE use the
     * hash directly. Other identified types leave contentId as it was.
     */
    void setIdentifier(String identifier, Monitor.IdentifiedType identifiedType) {
        this.identifier = identifier;
        this.identifiedType = identifiedType;
        referenceCode = identifier;
        long hash = MonitorUtils.getFNVHashByModule(identifier);
        String id = stream.configuration.get("assets_user_id");
        if (!TextUtils.isEmpty(id)) {
            stream.profile.set(String.valueOf(hash), identifier, Monitor.ProfileSetType.WRITE_ONCE, Monitor.ProfileDataType.STRING, Monitor.ProfilePrivacyType.PRIVATE, id);
        }
        if (identifiedType == Monitor.IdentifiedType.URL) {
            mediaUrl = identifier;
            if (Monitor.DeliveryType.FILE == method) {
                detectIdByUrl(mediaUrl, hash);
            } else {
                setContentId(hash);
            }
        } else if (identifiedType == Monitor.IdentifiedType.REFERENCE) {
            setContentId(hash);
        }

    }

    /**
     * Reruns the request dispatch without validation and without resetting state. It uses a
     * REFERENCE type, an empty identifier, zero offset and no recording id, so PVR falls through
     * to the held network PVR event built from the current contentId.
     */
    Monitor.Status playbackStartRequested(final long timeMs) {
        if (!playing) {
            stream.errorHandler.startSlowStartTimer();
        }
        return getPlaybackRequest(timeMs, 0, Monitor.IdentifiedType.REFERENCE, "", null, null, null);
    }

    /**
     * Validates, stores timeMs as the last playback time and queues a consumption-method event.
     */
    Monitor.Status playbackConsumptionMethodChange(long timeMs, String consumptionMethod, long offset) {
        if (!InputValidator.playbackConsumptionMethodChange(timeMs, consumptionMethod)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeMs,
                    "consumptionMethod:" + consumptionMethod);
            return Monitor.Status.ERROR;
        }
        setLastPlaybackTime(timeMs);
        addConsumptionMethodEventToQueue(consumptionMethod, offset);
        return Monitor.Status.OK;
    }

    /**
     * Records the audio start of a pending session and queues its start event with the waiting
     * time since the request. This is only accepted while a session is active and not yet playing;
     * otherwise it returns ERROR without queuing anything. For AUDIO streams this call completes
     * the start; for AUDIO_VIDEO the video start is also needed.
     */
    Monitor.Status playbackStartedAudio(final long timeMs, long timeInMs, String language, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: playback_started_audio", "time_ms=" + timeInMs, "start_cause=" + startCause, "language=" + language);

        Monitor.Status result = Monitor.Status.OK;
        if (isAssetisedSessionActive() && !playing) {
            // Example: a startRequestTime of 1000 and an audio start at timeMs 3500 with offset
            // 300 give an audioStartedTime of 3200 and a waiting time of 2200.
            audioStartedTime = timeMs - offset;
            audioLanguage = MonitorUtils.parseLanguage(language);
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 128,
                    timeMs, new long[]{audioStartedTime - startRequestTime, audioLanguage[0], audioLanguage[1]},
                    stream.getRegisters(), offset));
            audioStarted = true;
            // needSendPlaybackStarted(false) is true for AUDIO and, for AUDIO_VIDEO, only once
            // both the audio and video flags are set.
            if (needSendPlaybackStarted(false)) {
                result = playbackStarted(timeMs, timeInMs, offset);
            }
        } else {
            result = Monitor.Status.ERROR;
        }
        return result;
    }

    /**
     * Video counterpart of playbackStartedAudio. It validates and converts the dimensions, queues
     * the video start event, and completes the start when the stream type allows.
     */
    Monitor.Status playbackStartedVideo(final long timeMs, long timeInMs, long playbackWidth, final long playbackHeight, long offset) {
        if (!InputValidator.playbackStartedVideo(timeInMs, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeInMs,
                    "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
            return Monitor.Status.ERROR;
        }

        playbackWidth = MonitorUtils.toUnsignedInteger(playbackWidth);
        final long playbackHeight1 = MonitorUtils.toUnsignedInteger(playbackHeight);

        MonitorLog.info(context, stream.configuration, "Event add: playback_started_video", "time_ms="
                + timeInMs, "start_cause=" + startCause, "playback_width=" + playbackWidth, "playback_height=" + playbackHeight1);

        Monitor.Status result = Monitor.Status.OK;
        if (isAssetisedSessionActive() && !playing) {
            videoStartedTime = timeMs - offset;
            // timeMs - startRequestTime - offset equals videoStartedTime - startRequestTime, the
            // same waiting-time rule used for audio.
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 127,
                    timeMs, new long[]{timeMs - startRequestTime - offset, playbackWidth, playbackHeight1},
                    stream.getRegisters(), offset));

            videoStarted = true;
            if (needSendPlaybackStarted(true)) {
                result = playbackStarted(timeMs, timeInMs, offset);
            }
        } else {
            result = Monitor.Status.ERROR;
        }
        return result;
    }

    /**
     * Legacy single-call start. It marks the session active and queues the audio, video and
     * type-specific start events with one waiting time taken from timeMs without any offset, then
     * enters the playing state. Unlike the private playbackStarted, it starts no settle timer and
     * stores playbackStartedTime without subtracting an offset.
     */
    @Deprecated
    Monitor.Status playbackStarted(final long timeMs, long timeInMs, Monitor.StartCause startCause,
                                   int playbackWidth, final int playbackHeight, String language) {
        if (!InputValidator.playbackStarted(timeInMs, startCause, playbackWidth, playbackHeight, language)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeInMs,
                    "startCause:" + startCause, "playbackHeight:" + playbackHeight,
                    "playbackWidth:" + playbackWidth, "audioLanguage:" + language);
            return Monitor.Status.ERROR;
        }

        setAssetisedSessionActive(true);
        audioLanguage = MonitorUtils.parseLanguage(language);
        MonitorLog.info(context, stream.configuration, "Event add: playback_started", "time_ms=" + timeInMs, "start_cause=" + startCause,
                "playback_width=" + playbackWidth, "playback_height=" + playbackHeight, "language=" + language);

        stream.errorHandler.stopSlowStartTimer();
        // Example: a startRequestTime of 1000 and timeMs 3400 give a waiting time of 2400 for all
        // three events.
        long waitingTime = timeMs - startRequestTime;
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                128, timeMs, new long[]{waitingTime, audioLanguage[0], audioLanguage[1]},
                stream.getRegisters()));


        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                127, timeMs, new long[]{waitingTime, playbackWidth, playbackHeight},
                stream.getRegisters()));


        // PVR and NETWORK_PVR share one event code; LINEAR_CHANNEL, BROADCAST_CHANNEL and any
        // other type share another.
        switch (mediaType) {
            case PVR:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        307, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
            case NETWORK_PVR:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        307, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
            case ON_DEMAND:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        254, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
            case LINEAR_CHANNEL:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        162, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
            case BROADCAST_CHANNEL:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        162, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
            default:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        162, timeMs, new long[]{waitingTime, 0, 0, startCause.getValue()},
                        stream.getRegisters()));
                break;
        }

        playbackWasStarted = true;
        stream.errorHandler.stallTime = 0;
        setLastPlaybackTime(timeInMs);
        lastTime = timeMs;
        playbackStartedTime = timeMs;
        timeInPause = 0;
        playing = true;
        return Monitor.Status.OK;
    }

    /**
     * Validates the map and hands it, with the current mediaType, to the stream's metadata.
     */
    Monitor.Status playbackMetadataChange(long timeMs, Map<String, String> metadata) {
        if (!InputValidator.playbackMetadataChange(timeMs, metadata)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeMs, "metadata: null");
            return Monitor.Status.ERROR;
        }
        return stream.metadata.updateMetadataRequest(metadata, mediaType);
    }

    /**
     * Completes a start once needSendPlaybackStarted agrees. It starts the settle timer and
     * attaches the battery, headset and volume listeners. If the slow-start timer is still
     * running, it stops it and sends the start event; otherwise it sends a restored event measured
     * from the stored no-service time and clears that state. It then sends the media offset and
     * records the start.
     */
    private Monitor.Status playbackStarted(final long timeMs, long timeInMs, final long offset) {
        setAssetisedSessionActive(true);
        startPlaybackSettleTimer();
        stream.addBatteryHeadsetAndVolumeListeners();

        MonitorLog.info(context, stream.configuration, "Event add: playback_started", "time_ms=" + timeInMs, "start_cause=" + startCause);

        if (stream.errorHandler.slowStartTimersStarted) {
            stream.errorHandler.stopSlowStartTimer();
            sendStartedEvent();
        } else {
            // Example: a noServiceTime of 5000, an audio start at 7000 and a video start at 7600
            // give a restored value of max(2000, 2600) = 2600.
            sendPlaybackRestoredEvent(timeMs, Math.max((audioStartedTime - stream.errorHandler.noServiceTime), (videoStartedTime - stream.errorHandler.noServiceTime)));
            stream.errorHandler.noServiceErrorSent = false;
            stream.errorHandler.noServiceTime = 0;
        }

        sendMediaOffsetEvent(timeMs, timeInMs);

        setLastPlaybackTime(timeInMs);
        playbackWasStarted = true;
        stream.errorHandler.stallTime = 0;
        lastTime = timeMs;
        // playbackStopped subtracts this value from its own stop time, which also has the offset
        // removed.
        playbackStartedTime = timeMs - offset;
        timeInPause = 0;
        playing = true;
        // Clearing the track flags makes a later session wait for both tracks again.
        audioStarted = videoStarted = false;
        return Monitor.Status.OK;
    }

    /**
     * Accepts the call but only logs it.
     */
    Monitor.Status playbackStopRequested(final long offset) {
        MonitorLog.info(context, stream.configuration, "playback_stop_requested (not currently supported)", "");
        return Monitor.Status.OK;
    }

    /**
     * Ends the session. It validates, leaves the playing and paused states, ends any persistent
     * error state, restarts the settle timer, stops the slow-start timer and removes listeners. If
     * a session is active, it queues a stop event with the watched time in seconds and, when
     * playback had started, two error summary events. It then resets session fields, clears the
     * rate aggregates and frees the stream.
     */
    Monitor.Status playbackStopped(final long timeMs, long timeInMs, Monitor.EndCause cause, final long offset) {
        if (!InputValidator.playbackStopped(timeInMs, cause)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeInMs, "endCause:" + cause);
            return Monitor.Status.ERROR;
        }

        // Stop time with the offset removed, compared with playbackStartedTime, which also has the
        // offset removed.
        final long timeInMilliseconds = timeMs - offset;

        playing = false;
        isPause = false;

        stream.errorHandler.checkTotalAndContinueCounters();

        // The counters are read after checkTotalAndContinueCounters runs and before they are
        // zeroed further down.
        int errorFrames = stream.errorHandler.totalErrorCount;
        int errorFramesSeconds = stream.errorHandler.totalSecondsInError;

        if (stream.errorHandler.isInErrorPersist) {
            stream.errorHandler.cancelExitErrorTimer();
            stream.errorHandler.stopErrorPersist();
        }

        startPlaybackSettleTimer();
        stream.errorHandler.stopSlowStartTimer();
        stream.removeBatteryAndVolumeListeners();

        if (isAssetisedSessionActive() && mediaType != null) {
            MonitorLog.info(context, stream.configuration, "Event add: playback_stopped", "time_ms=" + timeInMs, "end_cause=" + cause);
            long totalTime = 0;
            if (playbackWasStarted) {
                // An open pause or stall still counts as paused up to the stop time.
                if (0 < lastPauseTimeMills) {
                    timeInPause += timeInMilliseconds - lastPauseTimeMills;
                }
                if (isStalled && lastKnownProgressPlayingTime != 0) {
                    timeInPause += timeInMilliseconds - lastKnownProgressPlayingTime;
                }
                // Example: started at 1000, stopped at 61000, with 5000 ms already paused and a
                // pause open since 55000. timeInPause becomes 11000 and totalTime is 49000 ms
                // before conversion to seconds. Without a real start, totalTime stays 0.
                totalTime = timeInMilliseconds - playbackStartedTime - timeInPause;
            }

            lastPauseTimeMills = 0;
            Log.d(TAG, "[pause/seek] Time in pause = " + timeInPause);

            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            252, timeMs, new long[]{MonitorUtils.millisecondsToSeconds(totalTime), 0, 0, cause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        // The follow-up events use timeMs + 1 and timeMs + 2, giving the three
                        // events distinct, increasing timestamps.
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                255, timeMs + 1, new long[]{errorFramesSeconds},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                256, timeMs + 2, new long[]{errorFrames}, stream.getRegisters(), offset));
                    }
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            400, timeMs, new long[]{MonitorUtils.millisecondsToSeconds(totalTime), 0, 0, cause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                401, timeMs + 1, new long[]{errorFramesSeconds},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                402, timeMs + 2, new long[]{errorFrames}, stream.getRegisters(), offset));
                    }
                    break;
                default:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            161, timeMs,
                            new long[]{MonitorUtils.millisecondsToSeconds(totalTime), 0, 0, cause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                164, timeMs + 1, new long[]{errorFramesSeconds},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                165, timeMs + 2, new long[]{errorFrames}, stream.getRegisters(), offset));
                    }
                    break;
            }
            sendMediaOffsetEventIfDrift(timeMs, timeInMs);
            setLastPlaybackTime(timeInMs);
        } else {
            MonitorLog.info(context, stream.configuration, "Event playback_stopped skipped: playback request was not called");
        }

        // These resets run whether or not a stop event was sent, so the next request starts from
        // cleared state.
        isStalled = false;
        playbackWasStarted = false;
        stream.errorHandler.stallTime = 0;
        lastReplayRate = 1;
        lastTime = timeMs;
        setAssetisedSessionActive(false);
        stream.errorHandler.lastErrorStart = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.totalErrorCount = 0;
        lastKnownProgressPlayingTime = 0;
        mediaUrl = null;
        lastMediaOffsetCheckTime = 0;

        indicatedAudioBitAverageRate.clear();
        observedAudioBitAverageRate.clear();
        indicatedVideoBitAverageRate.clear();
        observedVideoBitAverageRate.clear();
        indicatedFrameAverageRate.clear();
        observedFrameAverageRate.clear();

        stream.freeStream();
        return Monitor.Status.OK;
    }

    /**
     * Forwards a playback error to the stream's error handler only when no pause is open and the
     * settle timer is not running. Otherwise the report is dropped, but the call still returns OK.
     */
    Monitor.Status playbackErrorReport(final int errorCode, final Monitor.StreamType streamType, final Monitor.PlaybackErrorType type, final int framesErrored, final long timeFrameCaptured) {

        if (!InputValidator.playbackErrorReport(errorCode, streamType, type, framesErrored)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "reason:" + errorCode,
                    "streamType:" + streamType, "playbackErrorType:" + type, "count:" + framesErrored, "offset:" + timeFrameCaptured);
            return Monitor.Status.ERROR;
        }

        if (lastPauseTimeMills == 0 && !playbackSettleTimerStarted) {
            stream.errorHandler.playbackError(errorCode, streamType, type, framesErrored, timeFrameCaptured);
        }
        return Monitor.Status.OK;
    }

    /**
     * Reports a playback rate change. It rejects a negative media time or a zero timeMs, skips a
     * rate equal to the last one, and returns ERROR for rate 0 without storing it. A non-zero rate
     * restarts the settle timer and queues one of two events, chosen by sign, with the absolute
     * rate in hundredths.
     */
    Monitor.Status playbackAccelerated(final long timeMs, long timeInMs, float rate, long offset) {
        if (timeInMs < 0 || timeMs == 0) {
            return Monitor.Status.ERROR;
        }

        if (lastReplayRate == rate) {
            MonitorLog.methodCall(context, stream.configuration, MonitorLog.getMethodName(), "skip duplicated call");
            return Monitor.Status.OK;
        }

        if (rate != 0) {
            startPlaybackSettleTimer();
            // Example: a rate of -2.5 gives a simpleRate of 250 and takes the negative-rate event;
            // a rate of 0.5 gives 50.
            long simpleRate = Math.abs((long) (rate * 100));
            if (rate > 0) {
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        374, timeMs, new long[]{simpleRate}, stream.getRegisters(), offset));
            } else {
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        375, timeMs, new long[]{simpleRate}, stream.getRegisters(), offset));
            }
            sendMediaOffsetEventIfDrift(timeMs, timeInMs);
            setLastPlaybackTime(timeInMs);
            lastReplayRate = rate;
        }
        return rate == 0 ? Monitor.Status.ERROR : Monitor.Status.OK;
    }

    /**
     * Opens a pause only once. A repeated pause while paused, or a pause when not playing, does
     * nothing but still returns OK. lastPauseTimeMills holds wall time so that resume and stop can
     * measure the pause.
     */
    Monitor.Status playbackPaused(final long timeMs, long timeInMs, final long offset) {
        if (playing && (!isPause)) {
            MonitorLog.info(context, stream.configuration, "Event add: playback_paused", "time_ms=" + timeInMs);

            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    369, timeMs, new long[]{0, timeInMs}, stream.getRegisters(), offset));

            sendMediaOffsetEventIfDrift(timeMs, timeInMs);
            setLastPlaybackTime(timeInMs);

            isPause = true;
            lastPauseTimeMills = timeMs;
        }
        return Monitor.Status.OK;
    }

    /**
     * Closes an open pause: it adds the pause length to timeInPause, clears the per-track resume
     * flags, records the resume time, restarts the settle timer, and queues the resume and media
     * offset events. Ignored unless playing and paused.
     */
    Monitor.Status playbackResumed(final long timeMs, long timeInMs, final long offset) {
        if (playing && isPause) {
            if (0 < lastPauseTimeMills) {
                // Example: a pause at 20000 and a resume at 26000 add 6000 ms.
                timeInPause += timeMs - lastPauseTimeMills;
                Log.d(TAG, "[pause/seek] added to timeInPause " + (timeMs - lastPauseTimeMills));
            }
            lastPauseTimeMills = 0;
            lastTime = timeMs;
            isPause = false;
            playbackResumedTime = timeMs;
            audioResumed = videoResumed = false;

            startPlaybackSettleTimer();

            MonitorLog.info(context, stream.configuration, "Event add: playback_resumed", "time_ms=" + timeInMs);

            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    373, timeMs, new long[]{0, timeInMs}, stream.getRegisters(), offset));

            sendMediaOffsetEvent(timeMs, timeInMs);
            setLastPlaybackTime(timeInMs);
        }
        return Monitor.Status.OK;
    }

    /**
     * Marks the audio track resumed and queues an audio restored event with the time since
     * playbackResumedTime, clamped to 0. The overall restored and offset events are sent here for
     * AUDIO streams, or for AUDIO_VIDEO only once video has already resumed, so whichever track
     * arrives second sends them. The paused state is not checked.
     */
    Monitor.Status playbackResumedAudio(final long timeMs, long timeInMs, final long offset) {
        if (playing) {
            audioResumed = true;
            // Example: a resume at 26000 and audio back at 26400 give 400.
            long timeAfterResume = timeMs - playbackResumedTime;
            if (timeAfterResume < 0) {
                timeAfterResume = 0;
            }
            if (streamType != null) {
                switch (streamType) {
                    case AUDIO:
                        sendRestoredAudioEvent(timeAfterResume, offset);
                        sendPlaybackRestoredEvent(timeMs, timeAfterResume);
                        sendMediaOffsetEvent(timeMs, timeInMs);
                        setLastPlaybackTime(timeInMs);
                        break;
                    case VIDEO:
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredAudioEvent(timeAfterResume, offset);
                        if (videoResumed) {
                            sendPlaybackRestoredEvent(timeMs, timeAfterResume);
                            sendMediaOffsetEvent(timeMs, timeInMs);
                            setLastPlaybackTime(timeInMs);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return Monitor.Status.OK;
    }

    /**
     * Mirror of playbackResumedAudio for the video track. VIDEO streams finish the restore here,
     * AUDIO_VIDEO streams only after audio has resumed, and AUDIO streams only set the flag.
     */
    Monitor.Status playbackResumedVideo(final long timeMs, long timeInMs, final long offset) {
        if (playing) {
            videoResumed = true;
            long timeAfterResume = timeMs - playbackResumedTime;
            if (timeAfterResume < 0) {
                timeAfterResume = 0;
            }
            if (streamType != null) {
                switch (streamType) {
                    case AUDIO:
                        break;
                    case VIDEO:
                        sendRestoredVideoEvent(timeAfterResume, offset);
                        sendPlaybackRestoredEvent(timeMs, timeAfterResume);
                        sendMediaOffsetEvent(timeMs, timeInMs);
                        setLastPlaybackTime(timeInMs);
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredVideoEvent(timeAfterResume, offset);
                        if (audioResumed) {
                            sendPlaybackRestoredEvent(timeMs, timeAfterResume);
                            sendMediaOffsetEvent(timeMs, timeInMs);
                            setLastPlaybackTime(timeInMs);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
        return Monitor.Status.OK;
    }

    /**
     * Reports a seek unless the position equals the last stored one. It restarts the settle timer,
     * so a position that holds still right after the seek is not read as a stall, then queues the
     * seek event stamped with the current wall clock and a media offset event.
     */
    Monitor.Status playbackSeek(final long timeMs, long timeInMs, final long offset) {
        if (getLastPlaybackTime() == timeInMs) {
            MonitorLog.methodCall(context, stream.configuration, MonitorLog.getMethodName(), "skip duplicated call");
            return Monitor.Status.OK;
        }
        Log.i(TAG, "[pause/seek] seek " + timeInMs);
        lastTime = timeMs;
        startPlaybackSettleTimer();
        MonitorLog.info(context, stream.configuration, "Event add: playback_seek", "time_ms=" + timeInMs);

        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                376, System.currentTimeMillis(), new long[]{0, timeInMs},
                stream.getRegisters(), offset));

        sendMediaOffsetEvent(timeMs, timeInMs);
        setLastPlaybackTime(timeInMs);

        return Monitor.Status.OK;
    }

    /**
     * Validates and converts the dimensions, then, while playing, queues a resolution event
     * stamped with the wall clock and stores timeInMs. Returns ERROR when not playing.
     */
    Monitor.Status playbackResolutionChange(long timeInMs, long playbackWidth, long playbackHeight, long offset) {
        if (!InputValidator.playbackResolutionChange(timeInMs, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeInMs,
                    "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
            return Monitor.Status.ERROR;
        }

        playbackWidth = MonitorUtils.toUnsignedInteger(playbackWidth);
        playbackHeight = MonitorUtils.toUnsignedInteger(playbackHeight);

        Monitor.Status result = Monitor.Status.ERROR;
        if (playing) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    129, System.currentTimeMillis(), new long[]{0, playbackWidth, playbackHeight},
                    stream.getRegisters(), offset));

            setLastPlaybackTime(timeInMs);
            result = Monitor.Status.OK;
        }

        return result;
    }

    /**
     * While playing, stores the position, parses the language into two values and queues a
     * language event. Returns ERROR when not playing; the language string is not validated here.
     */
    Monitor.Status playbackLanguageChange(long timeInMs, String language, long offset) {
        Monitor.Status status = Monitor.Status.ERROR;
        if (playing) {
            setLastPlaybackTime(timeInMs);

            audioLanguage = MonitorUtils.parseLanguage(language);
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    130, System.currentTimeMillis(),
                    new long[]{0, audioLanguage[0], audioLanguage[1]}, stream.getRegisters(), offset));
            status = Monitor.Status.OK;
        }
        return status;
    }

    /**
     * Audio restored event, stamped with the wall clock and carrying the time since the resume.
     */
    private void sendRestoredAudioEvent(long timeAfterResume, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: audio_restored", "time_after_resume="
                + timeAfterResume);
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                292, System.currentTimeMillis(),
                new long[]{timeAfterResume}, stream.getRegisters(), offset));
    }

    private void sendRestoredVideoEvent(long timeAfterResume, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: video_restored", "time_after_resume="
                + timeAfterResume);
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                291, System.currentTimeMillis(),
                new long[]{timeAfterResume}, stream.getRegisters(), offset));
    }


    /**
     * Queues the restored event for the current media type, but only while a session is active.
     * PVR kinds share one code; live, broadcast and any other type share another. No offset is
     * passed, unlike the track events.
     */
    private void sendPlaybackRestoredEvent(final long timeMs, long timeAfterResume) {
        if (isAssetisedSessionActive() && mediaType != null) {
            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            295, timeMs, new long[]{timeAfterResume},
                            stream.getRegisters()));
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            308, timeMs, new long[]{timeAfterResume},
                            stream.getRegisters()));
                    break;
                case LINEAR_CHANNEL:
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            293, timeMs, new long[]{timeAfterResume},
                            stream.getRegisters()));
                    break;
                default:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            293, timeMs, new long[]{timeAfterResume},
                            stream.getRegisters()));
                    break;
            }
        }
    }

    /**
     * Sends the deferred start event when the slow-start timer was still running at start. The
     * timestamp is one after the later of the two track start times, and the waiting time runs
     * from startRequestTime. Example: audio at 3200, video at 3400 and a request at 1000 give a
     * timestamp of 3401 and a waiting time of 2400.
     */
    private void sendStartedEvent() {
        final long timeMs = Math.max(audioStartedTime, videoStartedTime);
        final long waitingTime = timeMs - startRequestTime;
        final long newTime = timeMs + 1;

        if (mediaType != null) {
            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            254, newTime, new long[]{waitingTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            307, newTime, new long[]{waitingTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            162, newTime, new long[]{waitingTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            162, newTime, new long[]{waitingTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                default:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            162, newTime, new long[]{waitingTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
            }
        }
    }

    /**
     * Decides whether a track start completes the playback start. AUDIO needs the audio call,
     * VIDEO the video call and AUDIO_VIDEO both flags; a null or other type never completes.
     */
    private boolean needSendPlaybackStarted(boolean isVideo) {
        if (streamType != null) {
            switch (streamType) {
                case AUDIO:
                    return !isVideo;
                case VIDEO:
                    return isVideo;
                case AUDIO_VIDEO:
                    return audioStarted && videoStarted;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Replaces any pending settle run with a new one after delay_playback_settle ms. A delay of 0
     * or less leaves no timer and the flag false, so stall detection and error forwarding stay
     * active. It is synchronized with cancelPlaybackSettleTimer and SettleTimerRunnable so that
     * the flag and the current runnable change together.
     */
    private synchronized void startPlaybackSettleTimer() {
        cancelPlaybackSettleTimer();
        playbackSettleTimerStarted = false;
        long settleDelay = stream.configuration.getLong("delay_playback_settle");
        Log.d(TAG, "PlaybackSettleTimer: startPlaybackSettleTimer() called (" + settleDelay + ")");
        if (0 < settleDelay) {
            playbackSettleTimerStarted = true;
            settleTimerRunnable = new SettleTimerRunnable();
            settleHandler.postDelayed(settleTimerRunnable, settleDelay);
        } else {
            Log.d(TAG, "PlaybackSettleTimer: PlaybackSettleTimer does not started: error delay");
        }

    }

    /**
     * Removes a queued run of the current runnable, if any, and clears the flag; the runnable
     * reference itself is kept.
     */
    private synchronized void cancelPlaybackSettleTimer() {
        Log.d(TAG, "PlaybackSettleTimer: cancelPlaybackSettleTimer() called (cancel)");
        if (settleTimerRunnable != null) {
            settleHandler.removeCallbacks(settleTimerRunnable);
        }
        playbackSettleTimerStarted = false;
    }

    long getLastPlaybackTime() {
        return lastPlaybackTime;
    }

    void setLastPlaybackTime(long timeInMilliseconds) {
        lastPlaybackTime = timeInMilliseconds;
    }

    /**
     * Writes only on change; the visible effect is the same as a plain assignment.
     */
    void setAssetisedSessionActive(boolean assetisedSessionActive) {
        if (this.assetisedSessionActive != assetisedSessionActive) {
            this.assetisedSessionActive = assetisedSessionActive;
        }
    }

    boolean isAssetisedSessionActive() {
        return assetisedSessionActive;
    }

    /**
     * Queues the consumption-method event with its FNV hash, stamped with the wall clock, and
     * sends the hash and the text through NetworkManager.sendContent.
     */
    private void addConsumptionMethodEventToQueue(String consumptionMethod, long offset) {
        final long FNVHash = MonitorUtils.getFNVHashByModule(consumptionMethod);
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                125, System.currentTimeMillis(), new long[]{FNVHash}, stream.getRegisters(), offset));
        NetworkManager.sendContent(context, 2, FNVHash, consumptionMethod);
    }

    /**
     * Milliseconds since playbackStartedTime; a start at 1000 and a timeMs of 31000 give 30000.
     * Pause time is not subtracted.
     */
    long getCurrentPlaybackPosition(long timeMs) {
        return timeMs - playbackStartedTime;
    }

    /**
     * For URL identifiers the host is inspected first, and the plain request event is sent only
     * when sendVideoOnDemandEventWithIpAddress returns true.
     */
    private void sendVideoOnDemandEvent(final long timeMs, final long offset, Monitor.IdentifiedType identifiedType, String identifier) {
        boolean canEventBeSend = true;
        if (Monitor.IdentifiedType.URL == identifiedType) {
            canEventBeSend = sendVideoOnDemandEventWithIpAddress(timeMs, offset, identifier);
        }

        if (canEventBeSend) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    251, timeMs, null, stream.getRegisters(), offset));
        }
    }

    // Returns true when the caller still has to send the plain stream request event
    private boolean sendVideoOnDemandEventWithIpAddress(final long timeMs, final long offset, String identifier) {
        boolean canEventBeSend = true;
        try {
            URI uri = new URI(identifier);
            final String domain = uri.getHost();

            // A URI with no host, such as a relative or opaque one, leaves canEventBeSend true, so
            // the caller sends the plain event.
            if (domain != null) {
                // URI.getPort returns -1 when the URI has no explicit port, and that value is sent
                // as is.
                final long port = uri.getPort();
                // An IP literal needs no lookup. The request event carries the address at once, or
                // no parameters if the address converts to 0, and the caller skips its own event.
                if (MonitorUtils.isIpAddress(domain)) {
                    canEventBeSend = false;
                    long[] params = null;
                    long ip = MonitorUtils.ipAddressToLong(domain);
                    if (ip != 0) {
                        params = new long[]{-1, ip, port};
                    }

                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 251, timeMs, params, stream.getRegisters(), offset));
                } else {
                    // A host name is resolved asynchronously, and the reply arrives on this
                    // Handler, which binds to the calling thread's Looper. The method returns true
                    // before the reply, so the plain event is queued now and the resolved event
                    // later.
                    NetworkManager.loadIpAddressFromDomain(context, domain, new Messenger(new Handler() {
                        @Override
                        public void handleMessage(Message messageComeWithIpAddress) {
                            if (messageComeWithIpAddress.obj != null) {
                                // A reply of any other type, or one with a null obj, is ignored.
                                if (messageComeWithIpAddress.obj instanceof LongParcelable || messageComeWithIpAddress.obj instanceof Long) {
                                    long ip = 0;

                                    if (messageComeWithIpAddress.obj instanceof LongParcelable) {
                                        ip = ((LongParcelable) messageComeWithIpAddress.obj).getDataLongParcelable();
                                    } else if (messageComeWithIpAddress.obj instanceof Long) {
                                        ip = (Long) messageComeWithIpAddress.obj;
                                    }

                                    long[] params = null;
                                    if (ip != 0) {
                                        params = new long[]{0, 0, ip, port};
                                    }

                                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 258, timeMs, params, stream.getRegisters(), offset));
                                }
                            }
                        }
                    }));
                }
            }
        } catch (URISyntaxException e) {
            // An unparsable identifier still produces the request event, without parameters, and
            // tells the caller not to send another.
            Log.e(TAG, "Can not get domain from url", e);
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    251, timeMs, null, stream.getRegisters(), offset));
            canEventBeSend = false;
        }

        return canEventBeSend;
    }

    long getContentId() {
        return contentId;
    }

    /**
     * Uses the given fallback id for an empty or local-file URL; otherwise the content id is the
     * FNV hash of the URL.
     */
    void detectIdByUrl(String urlString, long contentId) {
        if (TextUtils.isEmpty(urlString) || MonitorUtils.isLocalFile(urlString)) {
            setContentId(contentId);
        } else {
            long hashIdByURL = MonitorUtils.getFNVHashByModule(urlString);
            Log.d(TAG, "ContentId: " + hashIdByURL);
            setContentId(hashIdByURL);
        }
    }

    void setContentId(long id) {
        Log.d(TAG, "[content_id] setContentId(long) called with value " + id);
        this.contentId = id;
    }

    /**
     * Queues a media offset event only when the position differs from the last one sent, splitting
     * milliseconds into seconds and remainder: 83456 becomes 83 and 456. lastMediaOffset and
     * lastMediaOffsetCheckTime are updated only when an event is sent.
     */
    private void sendMediaOffsetEvent(final long timeMs, long mediaOffset) {
        if (lastMediaOffset != mediaOffset) {
            final long seconds = mediaOffset / 1000;
            final long milliseconds = mediaOffset % 1000;

            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    551, System.currentTimeMillis(), new long[]{seconds, milliseconds}, stream.getRegisters()));
            lastMediaOffset = mediaOffset;
            lastMediaOffsetCheckTime = timeMs;
        }
    }

    private void sendMediaOffsetEventIfDrift(final long timeMs, long mediaOffset) {
        if (getLastPlaybackTime() != mediaOffset) {
            if (playing && (!isPause)) {
                long timePassed = timeMs - lastMediaOffsetCheckTime;
                long driftAbsolute = Math.abs((timePassed * ((long) (lastReplayRate * 100)) / 100) - (mediaOffset - lastMediaOffset));
                float maxDrift = Math.abs(stream.configuration.getLong("offsetdrift").floatValue() * lastReplayRate);
            }
        }
    }

    /**
     * Flushes the held PVR start event of stream.playback, which may be a different instance than
     * this one, sets its contentId to CONTENT_ID_UNKNOWN and clears the slot. The queued event
     * keeps the content id captured when it was built.
     */
    void sendPendingPvrEvent() {
        if (stream.playback.pendingPvrStartEvent != null) {
            stream.playback.setContentId(CONTENT_ID_UNKNOWN);
            EventQueue.getInstance().add(stream.playback.pendingPvrStartEvent);
            stream.playback.pendingPvrStartEvent = null;
        }
    }

    /**
     * Returns every field to its start value, replacing rather than clearing the Rate objects, and
     * cancels the settle timer. lastPlaybackTime becomes -1 here, not 0 as at construction.
     */
    void resetVariables() {
        playing = false;
        playbackWasStarted = false;
        lastTime = 0;
        mediaUrl = UNKNOWN;
        method = Monitor.DeliveryType.UNKNOWN;
        streamType = Monitor.StreamType.AUDIO;
        lastStreamType = null;
        identifiedType = Monitor.IdentifiedType.UNKNOWN;
        referenceCode = null;
        audioExpected = true;
        videoExpected = true;
        playbackSettleTimerStarted = false;
        mediaType = Monitor.MediaType.UNKNOWN;
        identifier = UNKNOWN;
        indicated = 0;
        observed = 0;
        indicatedAudioBitAverageRate = new Rate();
        observedAudioBitAverageRate = new Rate();
        indicatedVideoBitAverageRate = new Rate();
        observedVideoBitAverageRate = new Rate();
        indicatedFrameAverageRate = new Rate();
        observedFrameAverageRate = new Rate();
        lastReplayRate = 1;
        pendingPvrStartEvent = null;
        expectedPlayTime = -1;
        audioLanguage = new long[]{0, 0};

        isStalled = false;
        isPause = false;
        audioStarted = false;
        videoStarted = false;
        audioResumed = false;
        videoResumed = false;
        assetisedSessionActive = false;
        lastPlaybackTime = -1;
        lastPlaybackProgressCall = 0;
        lastPauseTimeMills = 0;
        timeInPause = 0;
        lastKnownProgressPlayingTime = 0;
        audioStartedTime = 0;
        videoStartedTime = 0;
        playbackStartedTime = 0;
        playbackResumedTime = 0;
        startRequestTime = 0;
        startCause = Monitor.StartCause.UNKNOWN;
        contentId = CONTENT_ID_PENDING;
        playbackWasStarted = false;
        setAssetisedSessionActive(false);
        playbackSettleTimerStarted = false;
        cancelPlaybackSettleTimer();
    }

    /**
     * Clears the settle flag when the delay ends, but only if this is still the current runnable.
     * A run superseded by a later startPlaybackSettleTimer leaves the newer timer's flag
     * untouched.
     */
    private class SettleTimerRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "PlaybackSettleTimer: settle time finished");
            synchronized (StreamPlayback.this) {
                if (settleTimerRunnable == this) {
                    playbackSettleTimerStarted = false;
                }
            }
        }
    }
}
