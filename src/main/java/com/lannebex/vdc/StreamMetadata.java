/*
 * Collects content metadata for one stream and pushes changed values to the server through
 * NetworkManager.sendMetadata. Values first land in localMetadata and are sent only when they
 * differ from what serverMetadata already holds and the playback content id is non-negative. A
 * successful send moves the values into serverMetadata and empties localMetadata. There are two
 * ways in: the deprecated metadataX calls, which store fields directly, and updateMetadataRequest,
 * which checks login state, filters keys by media type and adds reference keys before the same
 * push. metadataIdentity and metadataInitialise also reset playback fields on the shared stream.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class that holds information about stream metadata.
 */
final class StreamMetadata {

    private static final String TAG = StreamMetadata.class.getSimpleName();

    /**
     * Keys added by populateReferenceMetadata; the value is always stream.playback.identifier.
     */
    private static final String EXTERNAL_PROGRAMME_REF = "external_programme_ref";

    private static final String EXTERNAL_CHANNEL_REF = "external_channel_ref";

    private final Context context;

    /**
     * Shared stream state supplies the configuration, playback fields, stream handle and offset
     * used for every send.
     */
    private final Stream stream;

    /**
     * Keeps recently set metadata item.
     */
    Map<String, String> localMetadata = new HashMap<String, String>();

    /**
     * Keeps server valid metadata item.
     */
    Map<String, String> serverMetadata = new HashMap<String, String>();

    /**
     * Keeping track of metadata by contentId
     */
    private Map<Long, Boolean> sentMetadataMap = new HashMap<Long, Boolean>();

    StreamMetadata(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    /**
     * Sends details about content and playback user interface.
     *
     * @param url         Content url.
     * @param reference   Video catalogue identifier.
     * @param description Video description.
     * @param title       Video title.
     * @param episode     Episode.
     * @param season      Season.
     * @param category    Video category.
     * @param language    Content language.
     * @return Status.OK.
     */
    @Deprecated
    Monitor.Status metadataDetails(
            String url,
            String reference,
            String description,
            String title,
            String episode,
            String season,
            String category,
            String language) {

        // Null or empty arguments are skipped by setLocalMetadata, so they leave any earlier local
        // value for that key in place rather than clearing it.
        setLocalMetadata("title", title);
        setLocalMetadata("category", category);
        setLocalMetadata("description", description);
        setLocalMetadata("season", season);
        setLocalMetadata("episode", episode);
        setLocalMetadata("catalogue_reference", reference);
        setLocalMetadata("language", language);
        updateServerMetadata(context);

        return Monitor.Status.OK;
    }

    /**
     * Sends video dimension details.
     *
     * @param width  Frame width.
     * @param height Frame height.
     * @return Status.OK.
     */
    @Deprecated
    Monitor.Status metadataDimensions(
            int width,
            int height
    ) {
        // String.valueOf always yields non-empty text, so both keys are always stored, even for
        // zero.
        setLocalMetadata("width", String.valueOf(width));
        setLocalMetadata("height", String.valueOf(height));
        updateServerMetadata(context);
        return Monitor.Status.OK;
    }

    /**
     * Specifies a run time in milliseconds.
     *
     * @param millis Playback offset in milliseconds at the end of media.
     * @return Status.OK.
     */
    @Deprecated
    Monitor.Status metadataDuration(long millis) {
        // run_time is stored in seconds, converted by MonitorUtils, while expectedPlayTime below
        // keeps the raw milliseconds.
        setLocalMetadata("run_time", String.valueOf(MonitorUtils.millisecondsToSeconds(millis)));
        updateServerMetadata(context);
        // Set even when the send is skipped or fails.
        stream.playback.expectedPlayTime = millis;
        return Monitor.Status.OK;
    }

    /**
     * Clears metadata and resets content related playback values.
     */
    @Deprecated
    void metadataInitialise() {
        stream.playback.expectedPlayTime = -1;
        stream.errorHandler.frameErrorCount = 0;
        // A content id of -2 makes isLocalMetadataUpdated return false, so nothing is sent until a
        // non-negative content id is set.
        stream.playback.setContentId(-2L);
        // Cleanup metadata sets
        localMetadata = new Hashtable<String, String>();
        // Assigns new map objects instead of clearing, so a queued MetadataRequest built from the
        // old localMetadata keeps its old map. Hashtable throws NullPointerException on a null
        // key.
        serverMetadata = new Hashtable<String, String>();
        MonitorLog.info(context, stream.configuration,
                "Event add: metadata_initialise (local)", "metadata has been cleared");
    }

    /**
     * This method is used to specify the asset that is about to be
     * streamed and provides some additional stream information.
     * Calling this function also calls metadata_initialise.
     *
     * @param referenceCode Reference code identifying the content.
     * @param type          Stream type.
     * @param audioExpected True if audio is expected, false otherwise.
     * @param videoExpected True if video is expected, false otherwise.
     * @return Status.OK on success, Status.ERROR otherwise.
     */
    @Deprecated
    Monitor.Status metadataIdentity(String referenceCode, Monitor.MediaType type,
                                    boolean audioExpected, boolean videoExpected) {
        // On invalid input, ERROR is returned before any stream state is touched.
        if (!InputValidator.metadataIdentity(referenceCode, type, audioExpected, videoExpected)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "referenceCode:" + referenceCode,
                    "type:" + type,
                    "audioExpected:" + audioExpected,
                    "videoExpected:" + videoExpected);
            return Monitor.Status.ERROR;
        }

        // Runs first so metadata, content id and frame errors from the previous asset do not carry
        // over.
        metadataInitialise();
        stream.playback.mediaType = type;
        stream.playback.mediaUrl = null;
        stream.playback.audioExpected = audioExpected;
        stream.playback.videoExpected = videoExpected;
        stream.playback.referenceCode = referenceCode;
        // The URL and any pending PVR start event belong to the previous asset, so both are
        // dropped.
        stream.playback.pendingPvrStartEvent = null;

        MonitorLog.info(context, stream.configuration,
                "metadata_identity (local)", "referenceCode=" + referenceCode,
                "mediaType=" + stream.playback.mediaType,
                "audioExpected=" + audioExpected,
                "videoExpected=" + videoExpected);

        return Monitor.Status.OK;
    }

    /**
     * Adds the metadata value to local list.
     *
     * @param key   - metadata key
     * @param value - metadata value
     */
    void setLocalMetadata(String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so an existing key can never be cleared
        // through this method.
        if (!TextUtils.isEmpty(value)) {
            localMetadata.put(key, value);
        }
    }

    /**
     * Adds unique the metadata to server list.
     */
    void updateServerMetadata(Context context) {
        if (isLocalMetadataUpdated()) {
            String appId = stream.configuration.getAppId();
            long contentId = stream.playback.getContentId();
            // The content id is recorded as false before the send, whatever its outcome; nothing
            // in this class sets it to true.
            sentMetadataMap.put(contentId, false);
            // On failure localMetadata is kept, so those values still differ from serverMetadata
            // and are retried on the next call.
            if (NetworkManager.sendMetadata(
                    context,
                    stream.streamHandle,
                    localMetadata,
                    stream.playback.mediaType,
                    stream.playback.identifiedType,
                    stream.offset,
                    appId,
                    contentId)) {
                for (String key : localMetadata.keySet()) {
                    if (!TextUtils.isEmpty(localMetadata.get(key))) {
                        serverMetadata.put(key, localMetadata.get(key));
                    }
                }
                // Clearing after the copy means the next change check looks only at values set
                // after this send.
                localMetadata.clear();
                MonitorLog.info(context, stream.configuration,
                        "updateServerMetadata" + " " + "Metadata send");
            } else {
                MonitorLog.info(context, stream.configuration,
                        "updateServerMetadata" + " " + "Metadata not send");
            }
        } else {
            MonitorLog.info(context, stream.configuration,
                    "updateServerMetadata" + " " + "Metadata is not changed");
        }
    }

    /**
     * Checks that metadata from localMetadata map is updated.
     *
     * @return true if localMetadata has a non-empty value not yet on the server,
     * false otherwise.
     */
    private boolean isLocalMetadataUpdated() {
        // Negative content ids, such as -2 after metadataInitialise, always return false.
        if (0 <= stream.playback.getContentId()) {
            for (String key : localMetadata.keySet()) {
                if (!TextUtils.isEmpty(localMetadata.get(key))) {
                    if (serverMetadata.containsKey(key)) {
                        // Returns on the first differing key. Example: server holds title=A and
                        // local holds title=A and season=2; title matches, but season is missing
                        // on the server, so the result is true.
                        if (!serverMetadata.get(key).equals(localMetadata.get(key))) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Cleans sentMetadataMap.
     */
    void cleanSentMetadataMap() {
        sentMetadataMap.clear();
    }

    /**
     * Gets the sentMetadataMap.
     */
    Map<Long, Boolean> getSentMetadataMap() {
        // Returns the live map, not a copy, so callers' changes affect this object.
        return sentMetadataMap;
    }

    Map<String, String> populateReferenceMetadata(Map<String, String> metadata,
                                                  Monitor.MediaType mediaType) {
        // Mutates and returns the map passed in. For ON_DEMAND the identifier goes under the
        // programme key, and also under the URL key when it was identified as a URL. For channel
        // types it goes under the channel key. Other types are returned unchanged.
        if (mediaType == Monitor.MediaType.ON_DEMAND) {
            metadata.put(EXTERNAL_PROGRAMME_REF, stream.playback.identifier);
            if (Monitor.IdentifiedType.URL == stream.playback.identifiedType) {
                metadata.put(Monitor.MetadataType1.URL.toString(), stream.playback.identifier);
            }
        } else if ((mediaType == Monitor.MediaType.LINEAR_CHANNEL
                || mediaType == Monitor.MediaType.BROADCAST_CHANNEL)) {
            metadata.put(EXTERNAL_CHANNEL_REF, stream.playback.identifier);
        }
        return metadata;
    }

    Map<String, String> removeNotValidMetadata(Map<String, String> metadata,
                                               Monitor.MediaType mediaType) {
        // Builds a new map and leaves the input untouched. Null keys or values become the text
        // "null". Any media type other than ON_DEMAND or a channel yields an empty map.
        Map<String, String> newMetadata = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            if (mediaType == Monitor.MediaType.ON_DEMAND) {
                if (Monitor.MetadataType1.containKey(key)) {
                    newMetadata.put(key, value);
                }
            } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL
                    || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
                if (Monitor.MetadataType2.containKey(key)) {
                    newMetadata.put(key, value);
                }
            }
        }
        return newMetadata;
    }

    boolean hasMandatoryFields(Map<String, String> metadata) {
        // The decision uses stream.playback.mediaType, not the mediaType argument given to
        // updateMetadata. Other types return false.
        if (stream.playback.mediaType == Monitor.MediaType.ON_DEMAND) {
            return Monitor.MetadataType1.hasMandatoryFields(metadata);
        } else if (stream.playback.mediaType == Monitor.MediaType.LINEAR_CHANNEL
                || stream.playback.mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
            return Monitor.MetadataType2.hasMandatoryFields(metadata);
        }
        return false;
    }

    Monitor.Status updateMetadataRequest(Monitor.MediaType mediaType) {
        // Passes the live localMetadata map as the source.
        return updateMetadataRequest(localMetadata, mediaType);
    }

    Monitor.Status updateMetadataRequest(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Monitor.Status status = Monitor.Status.ERROR;
        // When logged in, the update is applied now. While login is in progress it is queued and
        // OK is returned before anything is applied. Otherwise the result is ERROR.
        if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            status = updateMetadata(metadata, mediaType);
        } else if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
            RequestQueue.getInstance().add(new RequestQueue.MetadataRequest(stream, metadata, mediaType));
            status = Monitor.Status.OK;
        }
        return status;
    }

    Monitor.Status updateMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Monitor.Status status = Monitor.Status.ERROR;
        // A null map or an inactive metadata_active setting returns ERROR without logging.
        if (metadata != null && stream.configuration.is("metadata_active")) {
            if (hasMandatoryFields(metadata)) {
                // Filtering runs before the reference keys are added, so those keys are kept even
                // though the filter never checked them.
                metadata = removeNotValidMetadata(metadata, mediaType);
                metadata = populateReferenceMetadata(metadata, mediaType);
                for (Map.Entry<String, String> entry : metadata.entrySet()) {
                    // String.valueOf turns a null value into "null", which is non-empty, so it is
                    // stored.
                    setLocalMetadata(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                updateServerMetadata(context);
                // OK means the update was accepted, not that it was sent; a failed or unchanged
                // send still returns OK.
                status = Monitor.Status.OK;
            } else {
                MonitorLog.info(context, stream.configuration,
                        "Error. Metadata map do not has all mandatory fields", "");
            }
        }
        return status;
    }

    void resetVariables() {
        // Clears the existing map objects and keeps their current map type, unlike
        // metadataInitialise, which replaces them.
        localMetadata.clear();
        serverMetadata.clear();
        sentMetadataMap.clear();
    }
}
