/*
 * Mutable holder for the state of one playback. It keeps the stream handle, the metadata JSON with
 * the media type and id taken from it, the gateway, the video view size and the last tracked
 * position. It also keeps flags for seeking, downloading, playing to the end, and the start of
 * audio and video. Every field is set and read through plain accessors with no checks, and clear
 * returns most fields to their initial values so the object can be reused.
 */
package lannebex.analytics;

import android.graphics.Rect;

import com.lannebex.vdc.Monitor;

import org.json.JSONObject;

public class PlaybackSession {

    /**
     * Boxed so that null can mean no stream handle is assigned, which is the value clear sets.
     */
    private Integer mStreamHandle;
    private JSONObject mMetaDataJson;
    private Monitor.MediaType mMediaType;
    private String mMediaId;
    private String mGateway;
    /**
     * Null until it is set, and reset to null by clear, so callers must check it before reading
     * its bounds.
     */
    private Rect mVideoViewSize;
    private boolean mSeeking;
    private boolean mDownloading;
    private boolean mPlayedToEnd;
    private long mLastTrackedPosition;
    private boolean mAudioStarted;
    private boolean mVideoStarted;

    /**
     * Resets every field except the metadata JSON, so a reused session keeps the previous metadata
     * until setMetaDataJson is called. It is protected, so only subclasses and classes in this
     * package can call it.
     */
    protected void clear() {
        mStreamHandle = null;
        mMediaType = null;
        mMediaId = null;
        mGateway = null;
        mSeeking = false;
        mVideoViewSize = null;
        mPlayedToEnd = false;
        mLastTrackedPosition = 0;
        mAudioStarted = false;
        mVideoStarted = false;
        mDownloading = false;
    }

    public Integer getStreamHandle() {
        return mStreamHandle;
    }

    public void setStreamHandle(Integer streamHandle) {
        mStreamHandle = streamHandle;
    }

    public JSONObject getMetaDataJson() {
        return mMetaDataJson;
    }

    public void setMetaDataJson(JSONObject metaDataJson) {
        mMetaDataJson = metaDataJson;
    }

    public Monitor.MediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(Monitor.MediaType mediaType) {
        mMediaType = mediaType;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public void setMediaId(String mediaId) {
        mMediaId = mediaId;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public Rect getVideoViewSize() {
        return mVideoViewSize;
    }

    public void setVideoViewSize(Rect videoViewSize) {
        mVideoViewSize = videoViewSize;
    }

    public boolean isSeeking() {
        return mSeeking;
    }

    public void setSeeking(boolean seeking) {
        mSeeking = seeking;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public boolean isPlayedToEnd() {
        return mPlayedToEnd;
    }

    public void setPlayedToEnd(boolean playedToEnd) {
        mPlayedToEnd = playedToEnd;
    }

    public long getLastTrackedPosition() {
        return mLastTrackedPosition;
    }

    public void setLastTrackedPosition(long lastTrackedPosition) {
        mLastTrackedPosition = lastTrackedPosition;
    }

    public boolean isAudioStarted() {
        return mAudioStarted;
    }

    public void setAudioStarted(boolean audioStarted) {
        mAudioStarted = audioStarted;
    }

    public boolean isVideoStarted() {
        return mVideoStarted;
    }

    public void setVideoStarted(boolean videoStarted) {
        mVideoStarted = videoStarted;
    }

}
