package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.Monitor.DeliveryType;
import com.lannebex.vdc.Monitor.EndCause;
import com.lannebex.vdc.Monitor.GenericAttributeKey;
import com.lannebex.vdc.Monitor.IdentifiedType;
import com.lannebex.vdc.Monitor.LoadErrorType;
import com.lannebex.vdc.Monitor.MediaType;
import com.lannebex.vdc.Monitor.PlaybackErrorType;
import com.lannebex.vdc.Monitor.Severity;
import com.lannebex.vdc.Monitor.StartCause;
import com.lannebex.vdc.Monitor.Status;
import com.lannebex.vdc.Monitor.StreamType;

import java.util.Map;

import static com.lannebex.vdc.EventsFactory.create;
import static com.lannebex.vdc.Monitor.MediaType.IDLE;
import static com.lannebex.vdc.Monitor.Status.OK;
import static com.lannebex.vdc.MonitorLog.getMethodName;
import static com.lannebex.vdc.MonitorLog.methodErrorCall;
import static com.lannebex.vdc.MonitorUtils.getFNVHashByModule;
import static com.lannebex.vdc.MonitorUtils.toUnsignedInteger;

/**
 * Per-handle stream state that forwards application events to its playback, data load, metadata
 * and error components, and builds the register values attached to each queued event.
 */
final class Stream {
    private static final String TAG = Stream.class.getSimpleName();
    private Context context;
    protected Configuration configuration;
    protected Profile profile;
    protected final int streamHandle;
    protected Monitor.StreamFunction streamFunction;
    protected Boolean downloading;
    /**
     * Timeline offset used by genericAttributesChange, which takes no offset of its own. It is
     * reset to 0 by setAgentDefaultValues.
     */
    long offset = 0;
    private String deviceId;

    protected StreamPlayback playback;
    protected StreamMetadata metadata;
    protected StreamDataLoad dataLoad;
    protected StreamErrorHandler errorHandler;
    protected Heartbeat heartbeat;

    /**
     * create a stream for Monitor agent
     *
     * @param context  context
     * @param streamHandle  streamHandle
     * @param streamFunction  Live/Offline
     * @param configuration  config
     * @param profile profile
     */
    public Stream(Context context, int streamHandle, Monitor.StreamFunction streamFunction, Configuration configuration, Profile profile) {
        // These fields are assigned before the sub-components below receive this, so they are
        // already set when those constructors run.
        this.context = context;
        this.streamHandle = streamHandle;
        this.downloading = false;
        this.streamFunction = streamFunction;
        this.configuration = configuration;
        this.profile = profile;

        this.playback = new StreamPlayback(context, this);
        this.dataLoad = new StreamDataLoad(context, this);
        this.metadata = new StreamMetadata(context, this);
        this.errorHandler = new StreamErrorHandler(context, this);
        this.heartbeat = new Heartbeat(context, this);
    }

    /**
     * Runs the heartbeat for this stream. Handles -1 and 0 always run it; other streams only
     * while an assetised session is active.
     *
     * @return false if the heartbeat was skipped
     */
    boolean heartbeatUpdate() {
        // Handles -1 and 0 always run the heartbeat in live mode. Any other handle gets a
        // heartbeat only after contentReadyToPlay has made its assetised session active.
        if (streamHandle == -1 || streamHandle == 0) {
            callHeartbeat(true);
        } else {
            if (!playback.isAssetisedSessionActive()) {
                return false;
            }
            callHeartbeat(false);
        }
        return true;
    }

    /**
     * Sends the heartbeat, then, only while playing, queues the error count and the averaged rate
     * events gathered since the previous heartbeat.
     */
    private void callHeartbeat(final boolean amInLiveMode) {
        heartbeat.heartbeatUpdate(context, amInLiveMode);
        if (playback.playing) {
            // The error event is queued only when at least one error was counted and the media
            // type is known. The count is not cleared here, so every heartbeat repeats the running
            // total.
            if (errorHandler.totalErrorCount > 0 && playback.mediaType != null) {
                // Code 402 is used for PVR, 256 for ON_DEMAND and NETWORK_PVR, and 165 for
                // LINEAR_CHANNEL, BROADCAST_CHANNEL and any other type.
                switch (playback.mediaType) {
                    case PVR:
                        EventQueue.getInstance().add(create(context, configuration, 402, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case ON_DEMAND:
                        EventQueue.getInstance().add(create(context, configuration, 256, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case NETWORK_PVR:
                        EventQueue.getInstance().add(create(context, configuration, 256, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case LINEAR_CHANNEL:
                        EventQueue.getInstance().add(create(context, configuration, 165, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case BROADCAST_CHANNEL:
                        EventQueue.getInstance().add(create(context, configuration, 165, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    default:
                        EventQueue.getInstance().add(create(context, configuration, 165, System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                }
            }
            if (!Rate.isEmpty(playback.indicatedAudioBitAverageRate
                    , playback.observedAudioBitAverageRate
                    , playback.indicatedVideoBitAverageRate
                    , playback.observedVideoBitAverageRate
            )) {

                // All four averages must be read before any is cleared; clearing first would
                // report zeros. Bitrates use getAverageTimesThou, while frame rates below use
                // getAverage.
                final long indicatedAudioBitRate = playback.indicatedAudioBitAverageRate.getAverageTimesThou();
                final long observedAudioBitRate = playback.observedAudioBitAverageRate.getAverageTimesThou();
                final long indicatedVideoBitRate = playback.indicatedVideoBitAverageRate.getAverageTimesThou();
                final long observedVideoBitRate = playback.observedVideoBitAverageRate.getAverageTimesThou();

                // Clearing after each report makes every heartbeat carry only the samples
                // collected since the last one.
                playback.indicatedAudioBitAverageRate.clear();
                playback.observedAudioBitAverageRate.clear();
                playback.indicatedVideoBitAverageRate.clear();
                playback.observedVideoBitAverageRate.clear();
                EventQueue.getInstance().add(create(context, configuration, 326, System.currentTimeMillis(),
                        new long[]{indicatedAudioBitRate, observedAudioBitRate, indicatedVideoBitRate, observedVideoBitRate},
                        getRegisters()));
            }
            if (!Rate.isEmpty(playback.indicatedFrameAverageRate, playback.observedFrameAverageRate)) {
                final long indicatedFrameRate = playback.indicatedFrameAverageRate.getAverage();
                final long observedFrameRate = playback.observedFrameAverageRate.getAverage();
                playback.indicatedFrameAverageRate.clear();
                playback.observedFrameAverageRate.clear();
                // The frame payload puts the observed rate first and the indicated rate second,
                // the reverse of the bitrate payload above.
                EventQueue.getInstance().add(create(context, configuration, 327, System.currentTimeMillis(),
                        new long[]{observedFrameRate, indicatedFrameRate}, getRegisters()));
            }
        }
    }

    //*********************************************************************************************
    //data load events
    //*********************************************************************************************
    /**
     * Event EID_DATA_LOAD_STARTED - generated by the application to indicate to the agent that
     * a data load has started (this is a {@link StreamFunction#LIVE live} or {@link StreamFunction#OFFLINE offline} stream dataLoadFile) .
     *
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #dataLoadStarting(IdentifiedType, String, MediaType, String, Map, long)}
     */
    @Deprecated
    Monitor.Status dataLoadStarting(final long offset) {
        // Reuses the URL and delivery method already stored on playback.
        return dataLoad.dataLoadStarting(playback.mediaUrl, playback.method, offset);
    }

    /**
     * Event EID_DATA_LOAD_STARTED - generated by the application to indicate to the agent that
     * a data load has started (this is a {@link StreamFunction#LIVE live} or {@link StreamFunction#OFFLINE offline} stream dataLoadFile) .
     *
     * @param url      url of the media file.
     * @param method   delivery method of the media file.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #dataLoadStarting(IdentifiedType, String, MediaType, String, Map, long)}
     */
    @Deprecated
    Monitor.Status dataLoadStarting(final String url, final DeliveryType method, final long offset) {
        return dataLoad.dataLoadStarting(url, method, offset);
    }


    /**
     * Event EID_DATA_LOAD_STARTED - generated by the application to indicate to the agent that
     * a data load has started (this is a {@link StreamFunction#LIVE live} or {@link StreamFunction#OFFLINE offline} stream dataLoadFile) .
     *
     * @param ct   identified type of the media file. {@link #MEDIA_URL}, {@link #MEDIA_SHA256}
     * @param id   identification of the media file.
     * @param mt   media type of the media file.
     * @param ri   recording ID of the media file.
     * @param ga   generic attributes.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status dataLoadStarting(IdentifiedType ct, String id, MediaType mt, String ri, Map<GenericAttributeKey, String> ga, final long offset)  {
        return  dataLoad.dataLoadStarting(ct, id, mt, ri, ga, offset);
    }




    /**
     * Event EID_DATA_UNDERRUN - generated by the application to indicate to the agent that
     * a data underrun has occurred (this is a {@link StreamFunction#LIVE live} stream dataLoadFile)
     *
     * @param method   delivery method of the media file.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated
     */
    @Deprecated
    public Monitor.Status dataUnderrun(final DeliveryType method, final long offset) {
        return dataLoad.dataUnderrun(method, offset);
    }

    /**
     * Event EID_DATA_LOAD_COMPLETE - generated by the application to indicate to the agent that
     * a data load has completed.
     *
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status dataLoadComplete(final long offset) {
        return dataLoad.dataLoadComplete(offset);
    }

    /**
     * Event EID_DATA_COMPLETE - generated by the application to indicate to the agent that
     * this is the last dataLoadFile for the stream. Use the value CONTENT_METHOD_LIVE to indicate that the complete
     * stream encompassing this dataLoadFile has ended.  For a dataLoadFile involved in a static (i.e. non-live streaming)
     * asset, this event may be used to indicate completion of the final dataLoadFile.
     *
     * @param method   delivery method of the media file.
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #dataLoadComplete(long)}
     */
    @Deprecated
    Monitor.Status dataComplete (final Monitor.DeliveryType method) {
        return dataLoad.dataComplete(method);
    }

    /**
     * Event EID_DATA_OVERRUN - generated by the application to indicate to the agent that
     * a data overrun has occurred (this is a {@link StreamFunction#LIVE live} stream dataLoadFile)
     *
     * @param method   delivery method of the media file.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated
     */
    @Deprecated
    public Monitor.Status dataOverrun(final DeliveryType method, final long offset) {
        return dataLoad.dataOverrun(method, offset);
    }

    /**
     * Event EID_DATA_LOAD_SERVER - generated by the application to indicate to the
     * agent that a data load has occurred. It is useful for reporting on
     * load balancing if the gateway url and host URL are different.
     *
     * @param gateway  the URL that was used to request the dataLoadFile.
     * @param server   the server from which the dataLoadFile was loaded.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return {@link Status#OK OK} if the operation succeeds
     * or {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status dataLoadServer(final String gateway, final String server, final long offset) {
        return dataLoad.dataLoadServer(gateway, server, offset);
    }

    /**
     * Event EID_DATA_LOAD_ERROR - generated by the application to indicate to the agent that
     * the dataLoadFile was not loaded correctly.
     *
     * @param let      The error type reported with this dataLoadFile.
     * @param err      The error numbers reported with this dataLoadFile.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status dataLoadError(final LoadErrorType let, final long err, final long offset) {
        return dataLoad.dataLoadError(let, err, offset);
    }


    /**
     * Event EID_DATA_ERROR - generated by the application to indicate to the agent that
     * a data error has occurred
     *
     * @param err      what type of an underrun has occurred.
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #dataLoadError(LoadErrorType, long, long)}
     */
    @Deprecated
    public Monitor.Status dataError(final int err) {
        return dataLoad.dataError(err);
    }

    //*********************************************************************************************
    // Playback events
    //*********************************************************************************************

    /**
     * Event EID_PLAYBACK_PROGRESS - generated by the application
     *
     * @param act  API call time in milliseconds.
     * @param cpt  current playback time of the presented content.
     * @param ept  expected playback time.
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #playbackProgress(long, long, long, long, long, long, long, StreamType, long, long, long)}
     */
    @Deprecated
    Monitor.Status playbackProgress(final long act, final long cpt, final long ept) {
        // Every optional metric is passed as zero except the tenth argument, which takes the value
        // last stored by statisticsBitrate. The offset is always 0.
        return playback.playbackProgress(act, cpt, ept, 0, 0, 0, 0, playback.streamType, 0, playback.observed, 0);
    }

    /**
     * Event EID_PLAYBACK_PROGRESS - generated by the application
     *
     * @param act  API call time in milliseconds.
     * @param cpt  current playback time of the presented content.
     * @param ept  expected playback time.
     * @param iar  indicated audio bitrate.
     * @param oar  observed audio bitrate.
     * @param ivr  indicated video bitrate.
     * @param ovr  observed video bitrate.
     * @param st   observed streams.
     * @param ifr  indicated framerate.
     * @param ofr  observed framerate.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackProgress(final long act, final long cpt, final long ept, final long iar, final long oar,
                                final long ivr, final long ovr, final StreamType st, final long ifr, final long ofr, final long offset) {
         return playback.playbackProgress(act,cpt,ept,iar,oar,ivr,ovr,st,ifr,ofr,offset);
    }

    /**
     * Event EID_PLAYBACK_REQUEST - generated by the application to indicate that it has requested a playback.
     *
     * @param act  API call time in milliseconds.
     * @param ct   identified type of the media file.
     * @param id   identification of the media file.
     * @param dm   delivery methods.
     * @param mt   Type of the media (BROADCAST_CHANNEL, LINEAR_CHANNEL, NETWORK_PVR, ON_DEMAND, PVR).
     * @param st   observed streams.
     * @param sc   the reason for starting the playback.
     * @param ri   recording ID of the media file.
     * @param cm   consumption method.
     * @param ga   generic attributes.
     * @param sm   start metadata.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackRequest(final long act, final IdentifiedType ct, final String id, final DeliveryType dm, final MediaType mt, final StreamType st, final StartCause sc,
                               final String ri, final String cm, Map<GenericAttributeKey, String> ga, Map<String, String> sm, final long offset) {
        return playback.playbackRequest(act, ct , id, dm,mt, st, sc, ri, cm, ga, sm, offset);
    }


    /**
     * Event EID_PLAYBACK_START_REQUESTED - generated by the application to indicate that it has started to launching the media.
     *
     * @param act API call time in milliseconds.
     * @return {@link Status#OK OK} if the operation succeeds
     * or {@link Status#ERROR ERROR} if an incorrect argument value was supplied
     */
    public Monitor.Status playbackStartRequested(final long act) {
        return playback.playbackStartRequested(act);
    }

    /**
     * Reports a change of the consumption method of the media, such as from streaming to download.
     *
     * @param ct the time within the content at which the consumption method has changed
     * @param cm indicates the consumption mode of the media (stream/download)
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    public Monitor.Status playbackConsumptionMethodChange(final long ct, final String cm, final long offset) {
        return playback.playbackConsumptionMethodChange(ct, cm, offset);
    }

    /**
     * Event EID_PLAYBACK_STARTED_AUDIO - generated by the application to indicate that audio streaming has started.
     *
     * @param act   API call time in milliseconds.
     * @param cpt   the planar time within the content of the current playback.
     * @param aln   audio language.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackStartedAudio(final long act, final long cpt, final String aln, final long offset) {
        return playback.playbackStartedAudio(act, cpt, aln, offset);
    }
    /**
     * Event EID_PLAYBACK_STARTED_VIDEO - generated by the application to indicate that video playback of the content has started.
     *
     * @param act   API call time in milliseconds.
     * @param cpt   the planar time within the content of the current playback.
     * @param pvw   player resolution width.
     * @param pvh   player resolution height.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackStartedVideo(final long act, final long cpt, final int pvw, final int pvh, final long offset) {
        return playback.playbackStartedVideo(act, cpt, pvw, pvh, offset);
    }

    /**
     * Event EID_PLAYBACK_STARTED - generated by the application to indicate that playback has started.
     *
     * @param act   API call time in milliseconds.
     * @param cpt   the planar time within the content of the current playback.
     * @param sc    cause of the playback start.
     * @param pvw   player resolution width.
     * @param pvh   player resolution height.
     * @param aln   audio language.
     * @return {@link Status#OK OK} if the operation succeeds
     *         or {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #playbackStartedAudio}
     */
    @Deprecated
    Monitor.Status playbackStarted(final long act, final long cpt, final StartCause sc, final int pvw, final int pvh, final String aln) {
        return playback.playbackStarted(act, cpt, sc, pvw, pvh, aln);
    }

    /**
     * Event EID_PLAYBACK_METADATA_CHANGE - generated by the application to indicate that content metadata in the playback session has changed.
     *
     * @param ct    the time within the content at which the metadata has changed.
     * @param md    content metadata.
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackMetadataChange (final long ct, final Map<String, String> md) {
        return playback.playbackMetadataChange(ct, md);
    }

    /**
     * Event EID_PLAYBACK_STOP_REQUESTED - generated by the application to indicate that the playback has been stop-requested.
     *
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackStopRequested (final long offset) {
        return playback.playbackStopRequested(offset);
    }

    /**
     * Event EID_PLAYBACK_STOPPED - generated by the application to indicate that playback has been stopped.
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content of the last displayed content.
     * @param sc   reason for the playback stop.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackStopped(final long act, final long cpt, final EndCause sc, final long offset) {
        return playback.playbackStopped(act, cpt, sc, offset);
    }

    /**
     * Event EID_PLAYBACK_ERROR_REPORT - generated by the playback to indicate that it has reported a playback error.
     *
     * @param ro    reason of the error being reported.
     * @param st    observed streams
     * @param ct    error code type
     * @param ec    error count reported.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return      Returns {@link Status#OK OK} if the operation succeeds
     *              Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackErrorReport (final int ro, final StreamType st, final PlaybackErrorType ct, final int ec, final long offset) {
        return playback.playbackErrorReport(ro, st, ct, ec, offset);
    }

    /**
     * Event EID_PLAYBACK_ACCELERATED - generated by the application to indicate that the rendering rate has been accelerated (e.g. fast-forward or rewind).
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content.
     * @param rr   the playback rate requested.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackAccelerated(final long act, final long cpt, final float rr, final long offset) {
        return playback.playbackAccelerated(act, cpt, rr, offset);
    }

    /**
     * Event EID_PLAYBACK_PAUSED - Playback has been stopped at the current rendering location.
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content, at which the pause occurred.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackPaused(final long act, final long cpt, final long offset) {
        return playback.playbackPaused(act, cpt, offset);
    }

    /**
     * Event EID_PLAYBACK_RESUMED - generated by the application to indicate that playback has been resumed.
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content, from which playback has resumed.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackResumed(final long act, final long cpt, final long offset) {
        return playback.playbackResumed(act, cpt, offset);
    }

    /**
     * Event EID_PLAYBACK_RESUMED_AUDIO - generated by the application to indicate that audio playback has been resumed.
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content, from which playback has resumed.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackResumedAudio(final long act, final long cpt, final long offset) {
        return playback.playbackResumedAudio(act, cpt, offset);
    }

    /**
     * Event EID_PLAYBACK_RESUMED_VIDEO - generated by the application to indicate that video playback has been resumed.
     *
     * @param act  API call time in milliseconds.
     * @param cpt  the planar time within the content, from which playback has resumed.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackResumedVideo(final long act, final long cpt, final long offset) {
        return playback.playbackResumedVideo(act, cpt, offset);
    }

    /**
     * Event EID_PLAYBACK_SEEK - generated by the application to indicate that the playback has finished seeking.
     *
     * @param act  API call time in milliseconds.
     * @param ocpt  the planar time within the content from which the seek has finished.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackSeek(final long act, final long ocpt, final long offset) {
        return playback.playbackSeek(act, ocpt, offset);
    }

    /**
     * Event EID_PLAYBACK_RESOLUTION_CHANGE - generated by the application to indicate that media is being rendered at a different
     * resolution than previously.
     *
     * @param cpt  the planar time within the content when the resolution change starts to occur.
     * @param pvw  new player resolution width.
     * @param pvh  new player resolution height.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return     Returns {@link Status#OK OK} if the operation succeeds
     *             Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackResolutionChange(final long cpt, final int pvw, final int pvh, final long offset) {
        return playback.playbackResolutionChange(cpt, pvw, pvh, offset);
    }

    /**
     * Event EID_PLAYBACK_LANGUAGE_CHANGE - generated by the application to indicate that there has been a change in the audio stream language.
     *
     * @param cpt   playback time of the presented content.
     * @param aln   new audio language.
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     * @return      Returns {@link Status#OK OK} if the operation succeeds
     *              Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status playbackLanguageChange (final long cpt, final String aln, final long offset) {
        // This entry point validates before forwarding. A negative position or a null language
        // returns ERROR without touching playback.
        if(cpt < 0 || aln == null){
            return Status.ERROR;
        }
        return playback.playbackLanguageChange(cpt,aln,offset);
    }

    /**
     * Marks the assetised session as active and, if playback has not started yet,
     * reports content_ready_to_play.
     *
     * @param expiryTimeSecs Unix timestamp in seconds until which the asset is valid
     * @param offset   difference in milliseconds to align reported timeline to underlying media
     *
     * @return status
     */
    Monitor.Status contentReadyToPlay(long expiryTimeSecs, final long offset) {
        // An invalid expiry is logged and rejected before any state changes.
        if(!InputValidator.contentReadyToPlay(expiryTimeSecs)){
            methodErrorCall(getMethodName(), "expiryTimeSecs:" + expiryTimeSecs);
            return Status.ERROR;
        }

        // The expiry is converted by toUnsignedInteger only after validation, and the converted
        // value is both logged and sent.
        final long uExpiryTimeSecs = toUnsignedInteger(expiryTimeSecs);
        // The session is marked active even when playback is already running. From now on
        // getRegisters reports content registers, and heartbeatUpdate runs for handles other than
        // -1 and 0.
        playback.setAssetisedSessionActive(true);

        // The ready event is queued only before playback starts. A later call still keeps the
        // session active but sends nothing.
        if (!playback.playing) {
            MonitorLog.info(context, configuration, "Event add: content_ready_to_play", new String[]{"expiry_time_secs=" + uExpiryTimeSecs});
            EventQueue.getInstance().add(create(context, configuration, 480, System.currentTimeMillis(), new long[]{
                    playback.getLastPlaybackTime(),
                    uExpiryTimeSecs,
                    dataLoad.getRecordingIdHash()
            }, getRegisters(), offset));
        }

        return Status.OK;
    }

    //*********************************************************************************************
    // Statistics
    //*********************************************************************************************
    /**
     * Event EID_STATISTICS_BITRATE - generated by the application to inform the agent of the
     * bitrate characteristics of the content. Used to inform the agent of the indicated (from
     * manifest) versus observed (from download sizes) bit-rates

     * @param indicated   indicated bitrate (bits per second).
     * @param observed    observed bitrate (bits per second).
     * @return            Returns {@link Status#OK OK} if the operation succeeds
     *                    Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated
     */
    @Deprecated
    Monitor.Status statisticsBitrate(final int indicated, final int observed) {
        // Only stores the values and queues nothing. The stored observed value is read later by
        // the three-argument playbackProgress.
        playback.indicated = indicated;
        playback.observed = observed;
        return OK;
    }

    /**
     * Event EID_STATISTICS_FRAME_ERRORS - generated by the application to indicate to the agent that
     * one or more video frame errors have occurred (e.g. H264 CABAC errors etc...).

     * @param numberOfFrames number of damaged video frames.
     * @return Returns {@link Status#OK OK} if the operation succeeds
     *         Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #playbackErrorReport(int, StreamType, PlaybackErrorType, int, long)}
     */
    @Deprecated
    Monitor.Status statisticsFrameErrors (final int numberOfFrames) {
        // Rejected unless playing. Frame errors are only added to the local counter here, and no
        // event is queued.
        if (!playback.playing) {
            return Status.ERROR;
        }

        MonitorLog.info(context, configuration, "statistics_frame_errors (local)", new String[]{"number_of_frames=" + numberOfFrames});

        errorHandler.frameErrorCount += numberOfFrames;

        return Status.OK;
    }

    //*********************************************************************************************
    // Metadata
    //*********************************************************************************************
    /**
     * Event EID_ID_METADATA_DETAILS - generated by the application to send key details
     * for the content after the {@link #metadataIdentity}
     *
     * @param url          content url
     * @param reference    content reference
     * @param description  content description
     * @param title        content title
     * @param episode      episode
     * @param season       season
     * @param category     category
     * @param language     language
     * @return           Returns {@link Status#OK OK} if the operation succeeds
     *                   Returns {@link Status#ERROR ERROR} if an error was detected
     * @deprecated use {@link #playbackRequest}
     */
    @Deprecated
    Monitor.Status metadataDetails(final String url, final String reference, final String description, final String title, final String episode, final String season, final String category, final String language) {
        return metadata.metadataDetails(url, reference, description, title, episode, season, category, language);
    }

    /**
     * Event EID_ID_METADATA_DIMENSIONS - generated by the application to send stream details
     * (if detectable) for the content after the {@link #metadataIdentity}
     *
     * @param width           the full screen width of the content.
     * @param height          the full screen height of the content.
     * @return                Returns {@link Status#OK OK} if the operation succeeds
     *                        Returns {@link Status#ERROR ERROR} if an error was detected
     */
    @Deprecated
    Monitor.Status metadataDimensions(final int width, final int height) {
        return metadata.metadataDimensions(width, height);
    }

    /**
     * Event EID_ID_METADATA_DURATION - generated by the application to send the duration
     * of the content after the {@link #metadataIdentity}
     *
     * @param duration full time length of the content.
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected
     */
    @Deprecated
    Monitor.Status metadataDuration(final long duration) {
        return metadata.metadataDuration(duration);
    }

    /**
     * Reports the identity of the content.
     *
     * @param acc      content reference code.
     * @param cc       media type of the content.
     * @param exaudio  Expect audio (is audio expected).
     * @param exvideo  Expect video (is video expected).
     * @return         Returns {@link Status#OK OK} if the operation succeeds
     *                 Returns {@link Status#ERROR ERROR} if an error was detected.
     */
    @Deprecated
    Monitor.Status metadataIdentity(final String acc, final MediaType cc, final boolean exaudio, final boolean exvideo) {
        return metadata.metadataIdentity(acc, cc, exaudio, exvideo);
    }

    @Deprecated
    void metadataInitialise() {
       metadata.metadataInitialise();
    }

    //*********************************************************************************************
    // Individual Events
    //*********************************************************************************************
    /**
     * Report any Monitor Event by its ID number with up to
     * four data items.
     *
     * @param eventCode  EventId.
     * @param data0      EventDataNum0 (this is a bitfield of up to 32bits!).
     * @param data1      EventDataNum1 (this is a bitfield of up to 32bits!).
     * @param data2      EventDataNum2 (this is a bitfield of up to 32bits!).
     * @param data3      EventDataNum3 (this is a bitfield of up to 32bits!).
     * @param severity   severity of the event, UNKNOWN if null.
     * @param offset    difference in milliseconds to align reported timeline to underlying media
     * @return           Returns {@link Status#OK OK} if the operation succeeds
     *                   Returns {@link Status#ERROR ERROR} if an error was detected
     */
    Monitor.Status directEvent(int eventCode, long data0, long data1, long data2, long data3, final Severity severity, final long offset) {
        // Validation runs on the raw signed values before conversion, and a rejected call queues
        // nothing.
        if(!InputValidator.directEvent(eventCode, data0, data1, data2, data3, severity)) {
            methodErrorCall(getMethodName(), "code:" + eventCode, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity);
            return Status.ERROR;
        }

        // Each data item is converted by toUnsignedInteger before queuing, because the fields are
        // carried as bitfields of up to 32 bits.
        long uData0 = toUnsignedInteger(data0);
        long uData1 = toUnsignedInteger(data1);
        long uData2 = toUnsignedInteger(data2);
        long uData3 = toUnsignedInteger(data3);
        // A null severity is sent as UNKNOWN, never as null.
        Severity sv = severity==null? Severity.UNKNOWN : severity;

        EventQueue.getInstance().add(create(context, configuration, eventCode, System.currentTimeMillis(), new long[]{uData0, uData1, uData2, uData3}, getRegisters(),sv, offset));
        return OK;
    }

    Monitor.Status genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes) {
        // The status stays ERROR only when validation fails. Once it passes the result is OK, even
        // if some keys are skipped below.
        Monitor.Status status = Status.ERROR;

        if(!InputValidator.genericAttributesChange(genericAttributes)){
            methodErrorCall(getMethodName(), "genericAttributes: null or has wrong key");
        }else{
            status = Status.OK;

            // Keys are visited in enum declaration order, not map order, so events are queued in
            // that order. Each key is looked up both as the enum and as its string form, and the
            // enum entry wins when both are present.
            for(GenericAttributeKey key: GenericAttributeKey.values()){
                String keyName = String.valueOf(key);

                if(genericAttributes.containsKey(key) || genericAttributes.containsKey(keyName)){
                    String val;
                    if (genericAttributes.containsKey(key)) {
                        // A null map value becomes the text "null" through String.valueOf, and
                        // that text is what gets hashed and sent.
                        val = String.valueOf(genericAttributes.get(key));
                    } else {
                        val = String.valueOf(genericAttributes.get(keyName));
                    }


                    try{
                        // The name is re-resolved from the toString text, so a constant whose
                        // toString differs from its declared name throws IllegalArgumentException
                        // here and is skipped with a warning, while the method still returns OK.
                        key = GenericAttributeKey.valueOf(String.valueOf(keyName));

                        int keyValue = key.getValue();
                        long encodedVal = getFNVHashByModule(val);

                        // There is no offset parameter here, so the stream's offset field is used.
                        EventQueue.getInstance().add(create(context, configuration, 420, System.currentTimeMillis(), new long[]{encodedVal, keyValue},getRegisters(), offset));

                        // The raw value is sent together with its hash, so the hash in the queued
                        // event can be matched to the text.
                        NetworkManager.sendContent(context, 1, encodedVal, val);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "genericAttribute has unsupported key");
                    }
                }
            }
        }

        return status;
    }

    /**
     * Returns an empty string for null or empty input. The AES key and IV are read as hex from the
     * configuration entries "encrypt_key" and "encrypt_iv".
     */
    String encode(String webvttStr) {
        if (!TextUtils.isEmpty(webvttStr)) {
            byte[] key  = AESCryptoUtils.hexStringToByteArray(configuration.get("encrypt_key"));
            byte[] iv   = AESCryptoUtils.hexStringToByteArray(configuration.get("encrypt_iv"));
            String encodedString = "";
            try {
                encodedString = new AESCryptoUtils(key, iv).encode(webvttStr);
            } catch (Exception e) {
                Log.e(TAG, "Error constructing AESCryptoUtils");
            }
            MonitorLog.info(context, configuration, "encode", new String[]{"input=" + webvttStr, "encoded_string=" + encodedString});
            return encodedString;
        }

        return "";
    }


    private String getDeviceId() {
        return MonitorUtils.getDeviceId(context);
    }

    /**
     * Stream reset: playback, error handler, metadata and data load state.
     */
    void setAgentDefaultValues() {
        // Clears per-playback state only. The handle is final and keeps its value, and the
        // heartbeat, configuration and profile are left as they are.
        playback.resetVariables();
        errorHandler.resetVariables();
        metadata.resetVariables();
        dataLoad.resetVariables();

        // A null stream function must be set again before the stream is reused for a new function.
        streamFunction = null;
        offset = 0;
        deviceId = null;
    }


    /**
     * @return map of metadata details event have previously been sent for.
     */
    Map<Long, Boolean> getSentMetadataMap() {
        // Exposes the metadata component's record of which metadata detail events were already
        // sent, keyed by a long value.
        return metadata.getSentMetadataMap();
    }

    /**
     * Builds the four register values attached to every event. The first two slots hold the
     * content id or -1 depending on media type, the third holds the media type value, and the
     * fourth holds the stream handle.
     */
    long[] getRegisters() {
        long[] r;
        // With no active assetised session, even the handle slot is -1 and the type is IDLE.
        if (!playback.isAssetisedSessionActive()) {
            r = new long[]{-1,-1,IDLE.getValue(),-1};
        } else if (playback.mediaType != null) {
            switch (playback.mediaType) {
                // PVR, NETWORK_PVR and LINEAR_CHANNEL put the content id in the first slot,
                // ON_DEMAND in the second, BROADCAST_CHANNEL in both, and IDLE in neither.
                case PVR:
                    r = new long[]{playback.getContentId(),-1, playback.mediaType.getValue(), streamHandle};
                    break;
                case ON_DEMAND:
                    r = new long[]{-1, playback.getContentId(), playback.mediaType.getValue(), streamHandle};
                    break;
                case NETWORK_PVR:
                    r = new long[]{playback.getContentId(), -1, playback.mediaType.getValue(), streamHandle};
                    break;
                case LINEAR_CHANNEL:
                    r = new long[]{playback.getContentId(), -1, playback.mediaType.getValue(), streamHandle};
                    break;
                case BROADCAST_CHANNEL:
                    r = new long[]{playback.getContentId(), playback.getContentId(), playback.mediaType.getValue(), streamHandle};
                    break;
                case IDLE:
                    r = new long[]{-1,-1, playback.mediaType.getValue(), streamHandle};
                    break;
                default:
                    r = new long[]{-1, -1, IDLE.getValue(), streamHandle};
            }
        }else r = new long[]{playback.getContentId(),playback.getContentId(),IDLE.getValue(),streamHandle};
        return r;
    }


    /**
     * Every listener ignores its argument and triggers the same device status event with false, so
     * any battery, headset, Bluetooth headset or volume change produces one identical report.
     */
    void addBatteryHeadsetAndVolumeListeners() {
        BatteryUtils.getInstance().getBatteryLevelChanges(context, new BatteryUtils.OnChangeBatteryLevelListener() {
            @Override
            public void onLevelChanged(int percent) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, false);

        HeadsetUtils.getInstance().getHeadsetStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(boolean statusOn) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, false);

        HeadsetUtils.getInstance().getHeadsetBluetoothStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(boolean statusOn) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, false);

        VolumeUtils.getInstance().getVolumeLevelChanges(context, new VolumeUtils.OnChangeVolumeLevelListener() {
            @Override
            public void onLevelChanged(int level) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        });
    }

    /**
     * Also unregisters the headset listeners, both wired and Bluetooth, through HeadsetUtils.
     */
    void removeBatteryAndVolumeListeners() {
        BatteryUtils.getInstance().unregisterListener(context);
        HeadsetUtils.getInstance().unregisterListeners(context);
        VolumeUtils.getInstance().unregisterListener(context);
    }

    /**
     * Releases the handle in the agent only. This object's own state is not reset here.
     */
    void freeStream() {
        MonitorAgent.getInstance().freeStreamHandle(streamHandle);
    }
}
