package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

/**
 * Reports data load lifecycle events for one Stream. recordingId lives from dataLoadStarting until
 * dataLoadComplete or resetVariables.
 */
final class StreamDataLoad {

    private final static String TAG = "StreamDataLoad";

    private Context context = null;
    String recordingId = null;
    private Stream stream;

    StreamDataLoad(Context context, Stream stream){
        this.context = context;
        this.stream = stream;
    }

    /**
     * For internal use only.
     */
    @Deprecated
    Monitor.Status dataLoadStarting(String mediaUrl, Monitor.DeliveryType method, long timeFromEventStart) {
        if (!stream.playback.isAssetisedSessionActive() || !InputValidator.dataStarting(mediaUrl, method)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "url:" + mediaUrl, "method:" + method);
            return Monitor.Status.ERROR;
        }

        // set variables for data loading
        stream.playback.mediaUrl = mediaUrl;

        // send the pending PVR event before the data loading start event
        stream.playback.sendPendingPvrEvent();

        // Per-load playback state is reset here so values from a previous load do not carry into
        // this one.
        stream.playback.setLastPlaybackTime(0);
        stream.playback.method = method;
        stream.errorHandler.stallTime = 0;
        stream.playback.lastReplayRate = 1;
        stream.playback.lastTime = System.currentTimeMillis();
        stream.playback.lastMediaOffsetCheckTime = 0;

        if (stream.playback.mediaType != Monitor.MediaType.PVR) {
            // if reference code is set use that, don't parse url
            if (!TextUtils.isEmpty(stream.playback.referenceCode)) {
                // A reference code takes precedence over whatever ID the URL would yield.
                long contentId = MonitorUtils.getFNVHashByModule(stream.playback.referenceCode);
                stream.playback.setContentId(contentId);
            } else {
                // try to detect content id from media URL
                stream.playback.detectIdByUrl(mediaUrl, -1);
            }
        }
        else {
            // in case of PVR set content_id to -1
            stream.playback.setContentId(-1L);
        }

        long deliveryMethod = method.getValue();

        // adding Data loading start event to the event queue
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                141, System.currentTimeMillis(), new long[]{deliveryMethod, 0, getRecordingIdHash()}, stream.getRegisters(), timeFromEventStart));

        // dataLoadComplete and dataLoadError return ERROR unless this flag is set.
        stream.downloading = true;

        return Monitor.Status.OK;
    }

    /**
     * Notifies the Monitor that data loading has started.
     *
     * @param recordingId   Recording ID
     * @param timeFromEventStart The difference between moment when data loading started and moment the event has started.
     *                           This value is represented as positive value.
     *                           It serves for better synchronization of data load events in case of offline playback.
     * @return The status of the Monitor API method call.
     */
    Monitor.Status dataLoadStarting(Monitor.IdentifiedType identifiedType, String identifier, Monitor.MediaType mediaType, String recordingId, Map<Monitor.GenericAttributeKey, String> genericAttributes, long timeFromEventStart) {
        if (!InputValidator.dataLoadStarting(identifiedType, identifier, mediaType, recordingId, genericAttributes)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "identifiedType:" + identifiedType, "identifier:" + identifier, "mediaType:" + mediaType, "recordingId:" + recordingId, "offset:" + timeFromEventStart);
            return Monitor.Status.ERROR;
        }

        // Stored before delegating so the PVR check in the other overload sees the new media type.
        stream.playback.mediaType = mediaType;
        stream.metadata.updateMetadataRequest(mediaType);

        stream.playback.setIdentifier(identifier, identifiedType);
        // Set before any event is queued so the 141 event sent through the delegated call carries
        // its hash.
        this.recordingId = recordingId;

        if (recordingId != null) {
            // Only broadcast and linear channels get the extra recording events; other media types
            // fall through with none.
            switch (stream.playback.mediaType) {
                case BROADCAST_CHANNEL:
                    // These start events pair with the 394 event queued in dataLoadComplete.
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            392, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));

                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            393, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));
                    break;
                case LINEAR_CHANNEL:
                    // These start events pair with the 311 event queued in dataLoadComplete.
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            309, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));

                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            310, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));
            }
        }

        // A null map leaves the current generic attributes unchanged.
        if (genericAttributes != null) {
            stream.genericAttributesChange(genericAttributes);
        }

        stream.downloading = true;

        // Delegates with the media URL and method already stored on the playback. If that call
        // returns ERROR (assetised session inactive or stored values rejected), the media type,
        // identifier, recording ID, generic attributes, downloading flag and any recording events
        // set above stay in place.
        return dataLoadStarting(stream.playback.mediaUrl, stream.playback.method, timeFromEventStart);
    }

    /**
     * Notifies Monitor that data loading has stalled.
     * If the stall was part of some other error, use the data_load_error method.
     *
     * @param method Delivery method if known.
     * @param timeFromEventStart The difference between moment when data loading started and moment the event has started.
     *                           This value is represented as positive value.
     *                           It serves for better synchronization of data load events in case of offline playback.
     * @return The status of the Monitor API method call.
     */
    @Deprecated
    Monitor.Status dataUnderrun(Monitor.DeliveryType method, long timeFromEventStart) {

        // Underrun reports are dropped while the playback settle timer runs.
        if (!stream.playback.playbackSettleTimerStarted) {
            MonitorLog.info(context, stream.configuration, "Event add: " + "data_underrun", new String[]{"method=" + method});

            // A null method is sent as 0.
            long methodLong = 0;
            if (method != null)
                methodLong = method.getValue();

            // adding Data underrun event to the events queue
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    143, System.currentTimeMillis(), new long[]{methodLong, 0, getRecordingIdHash()}, stream.getRegisters(), timeFromEventStart));
        }

        return Monitor.Status.OK;
    }

    /**
     * Notifies the Monitor that data loading has finished.
     *
     * @param timeFromEventStart The difference between moment when data loading started and moment the event has started.
     *                           This value is represented as positive value.
     *                           It serves for better synchronization of data load events in case of offline playback.
     * @return The status of the Monitor API method call.
     */
    Monitor.Status dataLoadComplete(long timeFromEventStart) {

        // Completion without a preceding start is rejected and queues nothing.
        if (!stream.downloading) {
            return Monitor.Status.ERROR;
        }

        MonitorLog.info(context, stream.configuration, "data_complete", new String[]{"method=" + stream.playback.method});

        // A null stored method is sent as 0.
        long deliveryMethod = 0;
        if (stream.playback.method != null) {
            deliveryMethod = stream.playback.method.getValue();
        }

        if (recordingId != null) {
            switch (stream.playback.mediaType) {
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            394, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));
                    break;
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                            311, System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), timeFromEventStart));
            }
        }

        // adding Data complete event to the event queue
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                142, System.currentTimeMillis(), new long[]{deliveryMethod, 0, getRecordingIdHash()}, stream.getRegisters(), timeFromEventStart));

        // Cleared only after the 142 event is queued, because getRecordingIdHash reads it for that
        // event's payload.
        recordingId = null;
        stream.downloading = false;

        return Monitor.Status.OK;
    }

    /**
     * For internal use only.
     */
    @Deprecated
    Monitor.Status dataComplete(Monitor.DeliveryType method) {

        long deliveryMethod = 0;
        if (method != null) {
            deliveryMethod = method.getValue();
        }

        // adding Data complete event to the event queue
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                142, System.currentTimeMillis(), new long[]{deliveryMethod, 0, getRecordingIdHash()}, stream.getRegisters()));

        // Unlike dataLoadComplete, this keeps recordingId, so a later event can still carry its
        // hash.
        stream.downloading = false;

        return Monitor.Status.OK;
    }

    /**
     * For internal use only.
     */
    @Deprecated
    Monitor.Status dataOverrun(Monitor.DeliveryType method, long timeFromEventStart) {
        long deliveryMethod = 0;
        if (method != null) {
            deliveryMethod = method.getValue();
        }

        // adding Data loading overrun event to the event queue
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                144, System.currentTimeMillis(), new long[]{deliveryMethod, 0, getRecordingIdHash()}, stream.getRegisters(), timeFromEventStart));
        return Monitor.Status.OK;
    }

    /**
     * Called to post streaming server information.
     * If more streaming servers are used, only server URL whom player connects first should be sent.
     *
     *
     * @param gateway (optional, can be null) Gateway server that is used to connect to streaming servers if it is used.
     *                           This information must be in format: IP_address:port. It can be null if gateway is not used.
     * @param stream (optional)  Streaming server IP address and port in format IP_address:port.
     * @param timeFromEventStart The difference between moment when streaming server has been detected and moment the event has started.
     *                           This value is represented as positive value.
     * @return The status of the Monitor API method call.
     */
    Monitor.Status dataLoadServer(String gateway, String stream, long timeFromEventStart) {
        // A missing or empty gateway or stream is reported as 0 for both its address and port.
        long gatewayIP = 0;
        long gatewayPort = 0;
        long streamIP = 0;
        long streamPort = 0;

        if (!TextUtils.isEmpty(gateway)) {
            // Expects IP_address:port; only the first two colon-separated parts are used, and a
            // missing port is reported as 0.
            String[] tokens = gateway.split(":");
            String gatewayIpStr = tokens[0];
            String gatewayPortStr = tokens.length > 1 ? tokens[1] : null;
            gatewayIP = MonitorUtils.ipAddressToLong(gatewayIpStr);
            gatewayPort = gatewayPortStr != null ? MonitorUtils.portToLong(gatewayPortStr) : 0;
        }

        if (!TextUtils.isEmpty(stream)) {
            String[] tokens = stream.split(":");
            String streamIpStr = tokens[0];
            String streamPortStr = tokens.length > 1 ? tokens[1] : null;
            streamIP = MonitorUtils.ipAddressToLong(streamIpStr);
            streamPort = streamPortStr != null ? MonitorUtils.portToLong(streamPortStr) : 0;
        }

        // The parameter named stream shadows the field here, so this.stream is required for the
        // configuration and registers; the string parameter is only parsed above.
        EventQueue.getInstance().add(EventsFactory.create(context, this.stream.configuration,
                258, System.currentTimeMillis(), new long[]{gatewayIP, gatewayPort, streamIP, streamPort},
                this.stream.getRegisters(), timeFromEventStart));

        return Monitor.Status.OK;
    }

    /**
     * Notifies the Monitor that data loading has stopped due to an error.
     * Data isn't available locally, and there is no more playable data.
     *
     * @param type   Type of error.
     * @param reason Reason of error.
     * @param timeFromEventStart The difference between moment when data loading started and moment the event has started.
     *                           This value is represented as positive value.
     * @return The status of the Monitor API method call.
     */
    Monitor.Status dataLoadError(Monitor.LoadErrorType type, long reason, long timeFromEventStart) {

            // Checked before validation, so a call outside a load returns ERROR even for valid
            // input; the flag is not cleared on error.
            if (!this.stream.downloading) {
                return Monitor.Status.ERROR;
            }

        if (!InputValidator.dataLoadError(type, reason)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "type:" + type, "reason:" + reason);
            return Monitor.Status.ERROR;
        }

            long convertedReason = MonitorUtils.toUnsignedInteger(reason);

            // these types are reported as a data load error event
            if (type == Monitor.LoadErrorType.SERVER_RESPONSE
                    || type == Monitor.LoadErrorType.NO_CONNECTION
                    || type == Monitor.LoadErrorType.USER_ABORT
                    || type == Monitor.LoadErrorType.SYSTEM_RESOURCE
                    || type == Monitor.LoadErrorType.OTHER) {

                // Error events are suppressed while the playback settle timer runs, though the
                // call still returns OK.
                if (!this.stream.playback.playbackSettleTimerStarted) {
                    MonitorLog.info(context, this.stream.configuration, "Event add: " + "data_load_error", new String[]{"type=" + type + "reason=" + convertedReason});

                    // adding Data load error event to the events queue
                    EventQueue.getInstance().add(EventsFactory.create(context, this.stream.configuration,
                            145, System.currentTimeMillis(),
                            new long[]{convertedReason, type.getValue(), getRecordingIdHash()},
                            this.stream.getRegisters(), timeFromEventStart));
                }
            } else if (type == Monitor.LoadErrorType.DATA_OVERRUN) {
                // Overrun and underrun go through the deprecated methods using the stored delivery
                // method; only underrun is also suppressed by the settle timer.
                dataOverrun(stream.playback.method, timeFromEventStart);
            } else if (type == Monitor.LoadErrorType.DATA_UNDERRUN) {
                dataUnderrun(stream.playback.method, timeFromEventStart);
            }

        // Types not handled above queue nothing but still return OK.
        return Monitor.Status.OK;
    }

    /**
     * For internal use only.
     */
    @Deprecated
    Monitor.Status dataError(int reason) {

        // Suppressed while the playback settle timer runs, like dataLoadError.
        if (!this.stream.playback.playbackSettleTimerStarted) {
            MonitorLog.info(context, this.stream.configuration, "Event add: " + "data_error", new String[]{"reason=" + reason});

            // adding Data load error event to the events queue
            EventQueue.getInstance().add(EventsFactory.create(context, this.stream.configuration,
                    145, System.currentTimeMillis(),
                    new long[]{reason, 0, getRecordingIdHash()},
                    this.stream.getRegisters()));
        }

        return Monitor.Status.OK;
    }

    /**
     * Returns 0 when no recording ID is set, so events outside a recording carry 0 in that slot.
     */
    long getRecordingIdHash(){
        if(recordingId!=null)
            return MonitorUtils.getFNVHashByModule(recordingId);
        else
            return 0;
    }

    /**
     * Only the recording ID is cleared; the stream's downloading flag keeps its value.
     */
    void resetVariables(){
        recordingId = null;
    }
}
