/*
 * Builds SendEvent objects from an integer event id, a timestamp and up to four data and four
 * attribute values, and decides whether each one may go out. create fills the timing and data
 * fields first. A switch on the id then sets the event's name, severity flags, filter category and
 * attribute handling. Every id except TEST is kept only if a category key ending in _active is on
 * in the Configuration and skipEventBySeverityFilter does not reject it. logEvent records the
 * outcome through MonitorLog either way. A rejected event comes back as null, so callers must
 * check for null before using the result.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Holder for static factory methods and id constants only; the private constructor below stops
 * anyone creating an instance.
 */
public final class EventsFactory {

    /**
     * Event ids matched by the switch in create. Each constant here has its own case there. Java
     * rejects duplicate case labels, so a new id must not reuse a value already in this list or
     * the class will not compile. Ids that are not listed are still accepted: they fall to the
     * default case and are treated as direct events.
     */
    public final static int TEST = -1;
    public final static int CHECKPOINT = 21;
    public final static int APPLICATION_STATUS = 24;
    public final static int CRASH_RESET = 25;
    public final static int HEARTBEAT_SECONDARY = 70;
    public final static int CPU_LOAD = 80;
    public final static int HEARTBEAT = 82;
    public final static int CONFIG_LOADED = 83;
    public final static int LOCATION = 90;
    public final static int MEMORY_USE = 116;
    public final static int CONSUMPTION_METHOD = 125;
    /**
     * Listed out of numeric order among the media ids; its case near the end of create treats it
     * as an INFO session event with attributes.
     */
    public final static int MEDIA_OFFSET_UPDATE = 551;
    public final static int VIDEO_STARTED = 127;
    public final static int AUDIO_STARTED = 128;
    public final static int VIDEO_RESOLUTION = 129;
    public final static int AUDIO_LANGUAGE_CHANGE = 130;
    public final static int CHANNEL_START = 160;
    public final static int CHANNEL_STOP = 161;
    public final static int CHANNEL_STARTED = 162;
    public final static int CHANNEL_START_SLOW = 163;
    public final static int CHANNEL_QUALITY = 164;
    public final static int CHANNEL_ERRORS = 165;
    public final static int AV_STALLED = 187;
    public final static int AV_RESUMED = 188;
    public final static int NETWORK_STATS_RX = 190;
    public final static int NETWORK_STATS_TX = 194;
    public final static int STREAM_INFO = 325;
    public final static int STREAM_INFO2 = 326;
    public final static int STREAM_INFO3 = 327;
    public final static int NIC_ACTIVE = 418;
    public final static int DEVICE_STATUS1 = 419;
    public final static int GENERIC_ATTRIBUTE = 420;
    /**
     * Playback control and service error ids; the numbers are not in the same order as the names,
     * so search by value when adding one.
     */
    public final static int PLATFORM_SOFTWARE_VERSION = 377;
    public final static int SVR_FASTBACK = 375;
    public final static int SVR_FASTFORWARD = 374;
    public final static int SVR_RESUME = 373;
    public final static int SVR_PAUSE = 369;
    public final static int SVR_SEEK = 376;
    public final static int CHANNEL_RESTORED = 293;
    public final static int SVR_ERROR_SINGLE = 396;
    public final static int SVR_ERROR_PERSIST = 397;
    public final static int SVR_ERROR_CLEARED = 398;
    public final static int VIDEO_RESTORED = 291;
    public final static int AUDIO_RESTORED = 292;
    public final static int NO_SERVICE = 294;
    public final static int PVR_RESTORED = 308;
    public final static int MCAST_REC_SER_SETUP = 309;
    public final static int MCAST_REC_STARTED = 310;
    public final static int MCAST_REC_STOP = 311;
    public final static int PVR_START = 304;
    public final static int PVR_STARTED = 307;
    public final static int PVR_STOP = 400;
    public final static int PVR_QUALITY = 401;
    public final static int PVR_ERRORS = 402;
    public final static int PVR_START_SLOW = 391;
    public final static int DVB_REC_STARTED = 393;
    public final static int DVB_REC_STOP = 394;
    public final static int DVB_REC_SER_SETUP = 392;

    /**
     * VOD ids: VOD_SERVER is filed under the data category, VOD_QUALITY and VOD_ERRORS under qos,
     * and the remaining five under session.
     */
    public final static int VOD_START = 251;
    public final static int VOD_STOP = 252;
    public final static int VOD_STARTED = 254;
    public final static int VOD_START_SLOW = 253;
    public final static int VOD_QUALITY = 255;
    public final static int VOD_ERRORS = 256;
    public final static int VOD_SERVER = 258;
    public final static int VOD_RESTORED = 295;

    /**
     * Data ids all use the data_active gate and the data_severity threshold; DATA_UNDERRUN,
     * DATA_OVER and DATA_ERROR carry ERROR severity, the other three INFO.
     */
    public final static int DATA_STARTED = 141;
    public final static int DATA_COMPLETE = 142;
    public final static int DATA_UNDERRUN = 143;
    public final static int DATA_OVER = 144;
    public final static int DATA_ERROR = 145;
    public final static int DATA_LOAD_COMPLETE = 147;

    /**
     * Filed under the data category with NOTICE severity, not under session.
     */
    public final static int READY_TO_PLAY = 480;

    /**
     * Private so the class can only be used through its static methods.
     */
    private EventsFactory() {

    }

    /**
     * Shortest form: no severity and a zero time offset, so dt becomes the timestamp in whole
     * seconds and no offset line is logged.
     */
    static SendEvent create(Context context, Configuration configuration,
                            int eventId, long timestamp, long[] data, long[] attributes) {
        // Delegates with a null severity and a time offset of 0.
        return create(context, configuration, eventId, timestamp, data, attributes, null, 0);
    }

    /**
     * Passes a null severity. For every id with its own case the switch sets the flags anyway, so
     * the missing severity only shows on ids that reach the default case.
     */
    static SendEvent create(Context context, Configuration configuration,
                            int eventId, long timestamp, long[] data, long[] attributes, long timeOffset) {
        return create(context, configuration, eventId, timestamp, data, attributes, null, timeOffset);
    }

    /**
     * Full form. Returns the filled event, or null when its category is switched off or the
     * severity or code filter rejects it; both outcomes are logged. data fills d0-d3 for every id,
     * while attributes reach r0-r3 only for ids marked assetised in their case.
     */
    static SendEvent create(Context context, Configuration configuration,
                            int eventId, long timestamp, long[] data, long[] attributes, Monitor.Severity severity, long timeOffset) {
        SendEvent event = new SendEvent(context, configuration);
        event.setEventId(eventId);
        event.setTimestamp(timestamp);
        // A caller severity is stored first, but each named case overwrites flags through the
        // six-argument fillEventData. Only the default case keeps it. For those direct events the
        // skip filter tests the code list rather than flags.
        if (severity != null) {
            event.setFlags(severity.getId());
        }
        // dt counts whole seconds from timeOffset, truncated by integer division. Example:
        // timestamp 125750 with timeOffset 5000 gives offsetMillis 120750 and dt 120.
        long offsetMillis = timestamp - timeOffset;
        long offsetSeconds = offsetMillis / 1000;
        // Only a positive offset is logged; zero or negative offsets pass silently, and a negative
        // one makes dt larger than the timestamp alone would give.
        if (timeOffset > 0) {
            MonitorLog.info(context, configuration, "offset",
                    new String[]{"eventId=" + eventId, "timestamp=" + timestamp, "offset=" + timeOffset, "dt_millis=" + offsetMillis});
        }
        event.setDt(offsetSeconds);
        // dms is the timestamp's own millisecond remainder, not the remainder of offsetMillis.
        // With timestamp 125750 and timeOffset 5300, offsetMillis is 120450 and dt 120, while dms
        // is still 750.
        event.setDms(timestamp % 1000);
        // Data fields are set before the switch so that every logEvent call, on the skip path as
        // well, prints the real d0-d3 values.
        setD(event, data);
        // Each case follows one pattern. fillEventData sets name, severity, filter category and
        // r-fields. The event is kept only if the case's _active key is on and the skip filter
        // passes. The gate key and the filter category are chosen separately, so an event can be
        // switched by one category's _active key and thresholded by another's _severity key.
        switch (eventId) {
            // TEST has no gate and no log call, so it is returned whatever the configuration says;
            // it keeps its attributes.
            case TEST:
                fillEventData(event, "test", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.NONE, attributes, true);
                break;

            // Checkpoint belongs to the none category: gated by none_active and thresholded by
            // none_severity. It is not assetised, so its attributes are ignored and r0-r3 get the
            // defaults.
            case CHECKPOINT:
                fillEventData(event, "checkpoint", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.NONE, attributes, false);
                // Both conditions must hold; because of the && the skip filter is only consulted
                // when the category is switched on.
                if (configuration.is("none_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    // A skipped event is still logged, with the category label as the reason,
                    // before null tells the caller it was dropped.
                    logEvent(context, configuration, event, "none", event.isAssetised());
                    return null;
                }
                break;

            // The only id in the app category: app_active gates it and app_severity limits it, and
            // it ignores attributes.
            case APPLICATION_STATUS:
                fillEventData(event, "application_status", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.APP, attributes, false);
                if (configuration.is("app_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "app", event.isAssetised());
                    return null;
                }
                break;

            // Gated by session_active but thresholded with none_severity, because its filter flag
            // is NONE. It carries CRITICAL severity, no attributes, and the session label when
            // skipped.
            case CRASH_RESET:
                fillEventData(event, "crash_reset", Monitor.Severity.CRITICAL.getId(),
                        SendEvent.FilterFlag.NONE, attributes, false);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // The heartbeat gate, label and threshold apply here; unlike most INFO events outside
            // the session group, this one keeps its attributes.
            case HEARTBEAT:
                fillEventData(event, "heartbeat", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.HEARTBEAT, attributes, true);
                if (configuration.is("heartbeat_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "heartbeat", event.isAssetised());
                    return null;
                }
                break;

            // Handled exactly like HEARTBEAT, with the same gate, threshold and skip label; only
            // the event name differs.
            case HEARTBEAT_SECONDARY:
                fillEventData(event, "secondary_heartbeat", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.HEARTBEAT, attributes, true);
                if (configuration.is("heartbeat_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "heartbeat", event.isAssetised());
                    return null;
                }
                break;

            // Same none-category handling as CHECKPOINT, with NOTICE severity and no attributes.
            case CONFIG_LOADED:
                fillEventData(event, "config_loaded", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.NONE, attributes, false);
                if (configuration.is("none_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "none", event.isAssetised());
                    return null;
                }
                break;

            // location_active gate and location_severity threshold; the event is not assetised, so
            // any attributes passed are dropped.
            case LOCATION:
                fillEventData(event, "location_info", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.LOCATION, attributes, false);
                if (configuration.is("location_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "location", event.isAssetised());
                    return null;
                }
                break;

            // Gated by memory_active and thresholded by memory_severity; when skipped, the label
            // written to the log is network.
            case MEMORY_USE:
                fillEventData(event, "dev_mem_util", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.MEMORY, attributes, false);
                if (configuration.is("memory_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "network", event.isAssetised());
                    return null;
                }
                break;

            // From here the media session ids use the session_active gate and the session_severity
            // threshold, and copy attributes into r0-r3.
            case VIDEO_STARTED:
                fillEventData(event, "video_started", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same handling as VIDEO_STARTED, with INFO severity and the session label on skip.
            case AUDIO_STARTED:
                fillEventData(event, "audio_started", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Session event like the two above; any resolution values travel in data or
            // attributes, since the case itself adds none.
            case VIDEO_RESOLUTION:
                fillEventData(event, "video_resolution", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event with attributes, gated and thresholded like the other started and
            // change events.
            case AUDIO_LANGUAGE_CHANGE:
                fillEventData(event, "audio_language_change", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // The channel lifecycle ids (start, started, start slow and stop) are all session
            // events. Only the slow start carries ERROR; the others carry NOTICE.
            case CHANNEL_START:
                fillEventData(event, "channel_start", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event; kept only when session_active is on and its flags value does
            // not exceed session_severity.
            case CHANNEL_STARTED:
                fillEventData(event, "channel_started", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Carries ERROR instead of NOTICE, so whether it survives session_severity depends on
            // a different flags value than its sibling channel ids.
            case CHANNEL_START_SLOW:
                fillEventData(event, "channel_start_slow", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Session event like CHANNEL_START, with NOTICE severity and attributes kept.
            case CHANNEL_STOP:
                fillEventData(event, "channel_stop", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Quality and error counts go to the qos category: qos_active gate, qos_severity
            // threshold and qos skip label, with attributes kept.
            case CHANNEL_QUALITY:
                fillEventData(event, "channel_quality", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Same qos handling as CHANNEL_QUALITY.
            case CHANNEL_ERRORS:
                fillEventData(event, "channel_errors", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // The VOD lifecycle ids follow the channel pattern: NOTICE session events, except the
            // slow start, which is ERROR.
            case VOD_STARTED:
                fillEventData(event, "vod_started", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // ERROR severity like CHANNEL_START_SLOW; gated by session_active.
            case VOD_START_SLOW:
                fillEventData(event, "vod_start_slow", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // VOD quality goes to qos like CHANNEL_QUALITY, not to session.
            case VOD_QUALITY:
                fillEventData(event, "vod_quality", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Unlike the other VOD ids, this one is filed under data, so data_active and
            // data_severity decide it.
            case VOD_SERVER:
                fillEventData(event, "vod_server", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // qos category, NOTICE severity, attributes kept.
            case VOD_ERRORS:
                fillEventData(event, "vod_errors", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event, handled like VOD_STARTED.
            case VOD_START:
                fillEventData(event, "vod_start", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event; the skip label is session.
            case VOD_STOP:
                fillEventData(event, "vod_stop", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Gated by session_active, yet thresholded by qos_severity because its filter flag is
            // QOS. When skipped it is logged as qos. It carries ERROR severity.
            case AV_STALLED:
                fillEventData(event, "av_stalled", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Same gate, threshold and label as AV_STALLED, also with ERROR severity; the name set
            // here is av_resume.
            case AV_RESUMED:
                fillEventData(event, "av_resume", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // The data ids share the data_active gate, data_severity threshold and data skip
            // label, and all keep attributes.
            case DATA_STARTED:
                fillEventData(event, "data_started", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // INFO data event, handled like DATA_STARTED.
            case DATA_COMPLETE:
                fillEventData(event, "data_complete", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // ERROR severity, unlike the INFO start and complete events, so it is tested against
            // data_severity with a different flags value.
            case DATA_UNDERRUN:
                fillEventData(event, "data_underrun", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // The name set here is data_overflow; ERROR severity, data category.
            case DATA_OVER:
                fillEventData(event, "data_overflow", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // ERROR data event, handled like DATA_UNDERRUN.
            case DATA_ERROR:
                fillEventData(event, "data_error", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.DATA,attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // INFO data event, handled like DATA_COMPLETE.
            case DATA_LOAD_COMPLETE:
                fillEventData(event, "data_load_complete", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;


            // The restored ids return to session handling; this one is NOTICE.
            case CHANNEL_RESTORED:
                fillEventData(event, "channel_restored", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event with attributes.
            case VIDEO_RESTORED:
                fillEventData(event, "video_restored", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event, handled like VIDEO_RESTORED.
            case AUDIO_RESTORED:
                fillEventData(event, "audio_restored", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // ERROR session event; kept only while session_severity allows ERROR's flags value.
            case NO_SERVICE:
                fillEventData(event, "no_service", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event, handled like CHANNEL_RESTORED.
            case VOD_RESTORED:
                fillEventData(event, "vod_restored", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Receive and transmit traffic stats use network_active and network_severity. They are
            // not assetised, so attributes are dropped and r-fields get the defaults.
            case NETWORK_STATS_RX:
                fillEventData(event, "net_traffic", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.NETWORK, attributes, false);
                if (configuration.is("network_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "network", event.isAssetised());
                    return null;
                }
                break;

            // Same network handling as the receive statistics; only the name differs.
            case NETWORK_STATS_TX:
                fillEventData(event, "net_tx_traffic", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.NETWORK, attributes, false);
                if (configuration.is("network_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "network", event.isAssetised());
                    return null;
                }
                break;

            // The three stream info ids are gated by session_active but thresholded by
            // qos_severity, and are logged as qos when skipped.
            case STREAM_INFO:
                fillEventData(event, "stream_info1", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Handled like STREAM_INFO.
            case STREAM_INFO2:
                fillEventData(event, "stream_info2", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Handled like STREAM_INFO.
            case STREAM_INFO3:
                fillEventData(event, "stream_info3", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Multicast recording setup, start and stop are NOTICE session events with attributes.
            case MCAST_REC_SER_SETUP:
                fillEventData(event, "mcast_rec_ser_setup", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same as MCAST_REC_SER_SETUP apart from the name.
            case MCAST_REC_STARTED:
                fillEventData(event, "mcast_rec_started", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same as MCAST_REC_SER_SETUP apart from the name.
            case MCAST_REC_STOP:
                fillEventData(event, "mcast_rec_stop", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event with attributes, gated by session_active.
            case CONSUMPTION_METHOD:
                fillEventData(event, "consumption_method", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // The PVR lifecycle ids mirror the channel and VOD ones: NOTICE session events, with
            // quality and errors under qos and the slow start as ERROR.
            case PVR_STARTED:
                fillEventData(event, "pvr_started", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event with attributes.
            case PVR_RESTORED:
                fillEventData(event, "pvr_restored", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // qos category with NOTICE severity, like CHANNEL_QUALITY and VOD_QUALITY.
            case PVR_QUALITY:
                fillEventData(event, "pvr_quality", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Same qos handling as PVR_QUALITY.
            case PVR_ERRORS:
                fillEventData(event, "pvr_errors", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event, handled like CHANNEL_STOP.
            case PVR_STOP:
                fillEventData(event, "pvr_stop", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // NOTICE session event, handled like CHANNEL_START.
            case PVR_START:
                fillEventData(event, "pvr_start", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // ERROR session event, like the other slow start ids.
            case PVR_START_SLOW:
                fillEventData(event, "pvr_start_slow", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // DVB recording setup, start and stop are NOTICE session events, like the multicast
            // recording ids.
            case DVB_REC_STARTED:
                fillEventData(event, "dvb_rec_started", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same as DVB_REC_STARTED apart from the name.
            case DVB_REC_STOP:
                fillEventData(event, "dvb_rec_stop", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same as DVB_REC_STARTED apart from the name.
            case DVB_REC_SER_SETUP:
                fillEventData(event, "dvb_rec_ser_setup", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Gated by cpu_active and thresholded by cpu_severity, with no attributes; when
            // skipped, the label written to the log is heartbeat.
            case CPU_LOAD:
                fillEventData(event, "load_average", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.CPU, attributes, false);
                if (configuration.is("cpu_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "heartbeat", event.isAssetised());
                    return null;
                }
                break;

            // The playback control ids (pause, resume, fast forward, fast back and seek) are INFO
            // session events that keep their attributes.
            case SVR_PAUSE:
                fillEventData(event, "svr_pause", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same handling as SVR_PAUSE.
            case SVR_RESUME:
                fillEventData(event, "svr_resume", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same handling as SVR_PAUSE.
            case SVR_FASTFORWARD:
                fillEventData(event, "svr_fastforward", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Same handling as SVR_PAUSE.
            case SVR_FASTBACK:
                fillEventData(event, "svr_fastback", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // The name set here is svr_skip_absolute, which does not follow the constant's name;
            // otherwise it is handled like SVR_PAUSE.
            case SVR_SEEK:
                fillEventData(event, "svr_skip_absolute", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // none category like CHECKPOINT: none_active gate, none_severity threshold, no
            // attributes.
            case PLATFORM_SOFTWARE_VERSION:
                fillEventData(event, "plat_software_ver", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.NONE, attributes, false);
                if (configuration.is("none_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "none", event.isAssetised());
                    return null;
                }
                break;

            // The three service error ids, including the cleared one, carry ERROR severity and use
            // the qos gate, threshold and label.
            case SVR_ERROR_SINGLE:
                fillEventData(event, "svc_error_single", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Same handling as SVR_ERROR_SINGLE.
            case SVR_ERROR_PERSIST:
                fillEventData(event, "svr_error_persists", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // Despite reporting a cleared state, it carries ERROR severity like the other two.
            case SVR_ERROR_CLEARED:
                fillEventData(event, "svr_error_cleared", Monitor.Severity.ERROR.getId(),
                        SendEvent.FilterFlag.QOS, attributes, true);
                if (configuration.is("qos_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "qos", event.isAssetised());
                    return null;
                }
                break;

            // data category with NOTICE severity, so data_active rather than session_active
            // decides it.
            case READY_TO_PLAY:
                fillEventData(event, "content_ready_to_play", Monitor.Severity.NOTICE.getId(),
                        SendEvent.FilterFlag.DATA, attributes, true);
                if (configuration.is("data_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "data", event.isAssetised());
                    return null;
                }
                break;

            // Gated by session_active but thresholded by network_severity; not assetised; logged
            // as network when skipped.
            case NIC_ACTIVE:
                fillEventData(event, "nic_active", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.NETWORK, attributes, false);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "network", event.isAssetised());
                    return null;
                }
                break;

            // Gated by session_active, thresholded by qos_severity, not assetised, and logged as
            // session when skipped.
            case DEVICE_STATUS1:
                fillEventData(event, "device_status1", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.QOS, attributes, false);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event with attributes.
            case MEDIA_OFFSET_UPDATE:
                fillEventData(event, "media_offset_update", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // INFO session event with attributes; any attribute values travel only in r0-r3 and
            // d0-d3.
            case GENERIC_ATTRIBUTE:
                fillEventData(event, "generic_attribute", Monitor.Severity.INFO.getId(),
                        SendEvent.FilterFlag.SESSION, attributes, true);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "session", event.isAssetised());
                    return null;
                }
                break;

            // Any id without its own case becomes a direct_event. The five-argument fillEventData
            // leaves flags as create set them: the caller's severity, or whatever a new SendEvent
            // starts with. The event needs session_active plus a match in direct_event_code_list,
            // and its attributes are never copied.
            default:
                fillEventData(event, "direct_event", SendEvent.FilterFlag.DIRECT, attributes, false);
                if (configuration.is("session_active")
                        && !skipEventBySeverityFilter(configuration, event)) {
                    logEvent(context, configuration, event, event.isAssetised());
                } else {
                    logEvent(context, configuration, event, "direct", event.isAssetised());
                    return null;
                }
                break;
        }
        // Reached by TEST and by events that passed both their gate and their filter.
        return event;
    }

    // Returns true when the event must be dropped: its severity exceeds the configured
    // threshold, or (for direct events) its id is not in the configured code list.
    static public boolean skipEventBySeverityFilter(Configuration configuration, SendEvent event) {
        // flags holds the severity id written by fillEventData or by create. It is compared
        // against a per-category limit read from the configuration as a long.
        long eventSeverity = event.getFlags();
        // Starts as keep, so an event whose filter flag matches none of the branches below is
        // never dropped here.
        boolean severityFilter = false;
        // Categories are matched by name string, because the event stores the FilterFlag's name
        // rather than the enum. Only a strictly greater value drops: with session_severity 3,
        // flags 3 is kept and flags 4 is dropped.
        if (SendEvent.FilterFlag.SESSION.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("session_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.DATA.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("data_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.LOCATION.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("location_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.HEARTBEAT.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("heartbeat_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.APP.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("app_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.DIRECT.getName().equals(event.getFilterFlag())) {
            // Direct events ignore severity and are checked against a comma-separated list of
            // single codes and ranges.
            String eventCodes = configuration.get("direct_event_code_list");
            // Example list "100,200-210": id 205 skips the first item, matches the range 200..210
            // and is kept; id 300 matches neither item and is dropped.
            String[] eventCodeArray = eventCodes.split(",");
            // Defaults to drop. Any one matching item turns it to keep, and no later item can turn
            // it back, so the loop need not stop at the first match.
            severityFilter = true;
            for (String item : eventCodeArray) {
                // Empty items, such as the one between two adjacent commas, are passed over.
                if (!TextUtils.isEmpty(item)) {
                    try {
                        // isDigitsOnly is true only when every character is a digit. An item with
                        // spaces, such as " 12", therefore goes to the range branch, where
                        // splitting on "-" yields one part used as both start and end, giving the
                        // range 12..12.
                        if (TextUtils.isDigitsOnly(item)) {
                            long eventCode = Long.valueOf(item.trim());
                            if (eventCode != event.getEventId()) {
                                continue;
                            }
                        } else {
                            // The first and last parts of the split form an inclusive range, and
                            // any middle parts are ignored. A reversed range such as "210-200"
                            // matches no id.
                            String[] rangeArray = item.split("-");
                            long startRangeCode = Long.valueOf(rangeArray[0].trim());
                            long endRangeCode = Long.valueOf(rangeArray[rangeArray.length - 1].trim());
                            if (!((event.getEventId() >= startRangeCode) && (event.getEventId() <= endRangeCode))) {
                                continue;
                            }
                        }
                        // Reached only when the item matched the event id.
                        severityFilter = false;
                    } catch (Exception e) {
                        // A malformed item, such as "abc" or a number too large for a long, is
                        // logged and counts as no match; the remaining items are still checked.
                        Log.e("skipEventByFilter", "Error while parsing DIRECT_EVENT_CODE_LIST", e);
                    }
                }
            }
        } else if (SendEvent.FilterFlag.NETWORK.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("network_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.NONE.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("none_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.QOS.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("qos_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.IP_ADDRESS.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("ip_address_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.CPU.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("cpu_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.MAC_ADDRESS.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("mac_address_severity")) {
                severityFilter = true;
            }
        } else if (SendEvent.FilterFlag.MEMORY.getName().equals(event.getFilterFlag())) {
            if (eventSeverity > configuration.getLong("memory_severity")) {
                severityFilter = true;
            }
        }

        // true makes create log the event as skipped and return null.
        return severityFilter;
    }

    /**
     * Sets the name, the filter category name and the r-fields but leaves flags alone. The default
     * case in create relies on this to keep the severity stored before the switch.
     */
    private static void fillEventData(SendEvent event, String name,
                                      SendEvent.FilterFlag eventFilterFlag,
                                      long[] attributes, boolean isAssetised) {
        event.setName(name);
        // The name string, not the enum, is stored; skipEventBySeverityFilter therefore compares
        // against each FilterFlag's getName().
        event.setFilterFlag(eventFilterFlag.getName());
        // r-fields are filled here, before create calls logEvent, so the log line shows the final
        // r0-r3 values.
        setR(event, isAssetised, attributes);
    }

    /**
     * Writes the case's fixed severity over any severity create stored, then does the shared work.
     */
    private static void fillEventData(SendEvent event, String name, int eventSeverity,
                                      SendEvent.FilterFlag eventFilterFlag,
                                      long[] attributes, boolean isAssetised) {
        event.setFlags(eventSeverity);
        fillEventData(event, name, eventFilterFlag, attributes, isAssetised);
    }

    /**
     * Copies up to four data values into d0-d3 and zeroes the rest. Extra entries are ignored, and
     * a null array zeroes all four. Example: {7, 9} gives d0=7, d1=9, d2=0, d3=0.
     */
    private static void setD(SendEvent event, long[] data) {
        if (null != data) {
            if (data.length >= 1) {
                event.setD0(data[0]);
            } else {
                event.setD0(0);
            }
            if (data.length >= 2) {
                event.setD1(data[1]);
            } else {
                event.setD1(0);
            }
            if (data.length >= 3) {
                event.setD2(data[2]);
            } else {
                event.setD2(0);
            }
            if (data.length >= 4) {
                event.setD3(data[3]);
            } else {
                event.setD3(0);
            }
        } else {
            event.setD0(0);
            event.setD1(0);
            event.setD2(0);
            event.setD3(0);
        }
    }

    /**
     * Attributes reach r0-r3 only for assetised events. Missing positions fall back to the same
     * values setDefaultR uses (-1, -1, 4, -1). Example: assetised with {11} gives r0=11, r1=-1,
     * r2=4, r3=-1, while a non-assetised event given {11} gets the defaults.
     */
    private static void setR(SendEvent event, boolean isAssetised, long[] data) {
        // The flag is stored on the event, and create reads it back through isAssetised() when
        // choosing the " (a)" marker in the log.
        event.setAssetised(isAssetised);
        if (isAssetised && (null != data)) {
            if (data.length >= 1) {
                event.setR0(data[0]);
            } else {
                event.setR0(-1);
            }
            if (data.length >= 2) {
                event.setR1(data[1]);
            } else {
                event.setR1(-1);
            }
            if (data.length >= 3) {
                event.setR2(data[2]);
            } else {
                event.setR2(4);
            }
            if (data.length >= 4) {
                event.setR3(data[3]);
            } else {
                event.setR3(-1);
            }
        } else {
            setDefaultR(event);
        }
    }

    /**
     * Default r-fields for non-assetised events or a null attribute array. setR's per-position
     * fallbacks repeat these values, so a change here should be mirrored there.
     */
    private static void setDefaultR(SendEvent event) {
        event.setR0(-1);
        event.setR1(-1);
        event.setR2(4);
        event.setR3(-1);
    }

    /**
     * Log entry for a kept event: the reason is null, so no skip text is added.
     */
    private static void logEvent(Context context, Configuration configuration,
        SendEvent event, boolean isAssetised) {
        logEvent(context, configuration, event, null, isAssetised);
    }

    /**
     * Builds a one-line label and prints all eight d and r values. A kept assetised heartbeat
     * reads "heartbeat [id:82] (a)"; a skipped one reads "heartbeat [id:82] (skip: heartbeat)
     * (a)".
     */
    private static void logEvent(Context context, Configuration configuration,
                                 SendEvent event, String reason, boolean isAssetised) {
        // The marker is appended after any skip text, so it always ends the label.
        String assetised = isAssetised ? " (a)" : "";
        String eventName;
        // A non-null reason marks the skip path; the reason is the category label each case
        // passes, not the configuration key that was tested.
        if (null != reason) {
            eventName = event.getName() + " [id:" + event.getEventId() + "] (skip: " + reason + ")" + assetised;
        } else {
            eventName = event.getName() + " [id:" + event.getEventId() + "]" + assetised;
        }
        // Values are formatted as key=value strings in a fixed order: d0 to d3, then r0 to r3.
        MonitorLog.event(context, configuration, eventName,
            new String[]{"d0=" + event.getD0(), "d1=" + event.getD1(), "d2=" + event.getD2(), "d3=" + event.getD3(),
            "r0=" + event.getR0(), "r1=" + event.getR1(), "r2=" + event.getR2(), "r3=" + event.getR3()});
    }
}
