/*
 * Holds the state of one downloaded or downloading media item as a mutable, Serializable bean:
 * local path and source URLs, progress and status codes, playback position, DRM token, bitrate
 * preferences and playback-limit values. Every accessor is a plain get or set with no validation,
 * so callers must supply values from DownloadStatus, DownloadHandlerType, DownloadCoverOrientation
 * and similar constant holders themselves. Identity rests solely on uuid, because equals and
 * hashCode ignore every other field, so two objects with the same uuid act as the same key in a
 * map or set.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * Java serialization writes all of these fields, as none is transient; with no declared
 * serialVersionUID the stream id is computed from the class itself, so adding or removing members
 * changes that id.
 */
public class Download implements Serializable {

    private int downloadManagerStatus;
    private String assetLocalPath;
    private int downloadProgress;
    /**
     * Starts at -1, which matches none of the codes in DownloadStatus (0, 1 and 10 to 13), so a
     * freshly built object can be told apart from a finished one, whose status is 0.
     */
    private int downloadStatus = -1;
    private long duration;
    private long expire;
    private String id;
    private long lastPosition;
    private long lastViewed;
    private String metadata;
    private String originUrl;
    private long size;
    /**
     * title and summary start as empty strings rather than null, so their getters return an empty
     * string until a setter runs; passing null to the setter still stores null.
     */
    private String title = "";
    private String uuid;
    private String type;
    private String assetUrl;
    private String drmToken;
    private String summary = "";
    private int preferredVideoBitrate = 0;
    private int preferredAudioBitrate = 0;
    private String folder;
    private long ioTimeoutTimestamp = 0;
    /**
     * Defaults to DownloadHandlerType.BATCHDOWNLOADER, the only handler constant defined; the
     * setter accepts any string.
     */
    private String downloadHandlerType = DownloadHandlerType.BATCHDOWNLOADER;
    private String groupId;
    /**
     * These four playback-limit fields start at -1, so a reader sees -1 until a setter assigns
     * another value, which keeps an unassigned count apart from a real count of 0 playbacks left.
     */
    private int numberOfPlaybacksLeft = -1;
    private long playbackExpiry = -1;
    private long firstPlaybackTimestamp = -1;
    private long validityAfterFirstPlayback = -1;
    /**
     * Defaults to PORTRAIT from DownloadCoverOrientation; the setter does not check that a new
     * value is one of that class's two constants.
     */
    private String coverOrientation = DownloadCoverOrientation.PORTRAIT;

    public int getDownloadManagerStatus() {
        return downloadManagerStatus;
    }

    public void setDownloadManagerStatus(int downloadManagerStatus) {
        this.downloadManagerStatus = downloadManagerStatus;
    }

    public String getAssetLocalPath() {
        return assetLocalPath;
    }

    public void setAssetLocalPath(String assetLocalPath) {
        this.assetLocalPath = assetLocalPath;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public String getDrmToken() {
        return drmToken;
    }

    public void setDrmToken(String drmToken) {
        this.drmToken = drmToken;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getPreferredVideoBitrate() {
        return preferredVideoBitrate;
    }

    public void setPreferredVideoBitrate(int preferredVideoBitrate) {
        this.preferredVideoBitrate = preferredVideoBitrate;
    }

    public int getPreferredAudioBitrate() {
        return preferredAudioBitrate;
    }

    public void setPreferredAudioBitrate(int preferredAudioBitrate) {
        this.preferredAudioBitrate = preferredAudioBitrate;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getIoTimeoutTimestamp() {
        return ioTimeoutTimestamp;
    }

    public void setIoTimeoutTimestamp(long ioTimeoutTimestamp) {
        this.ioTimeoutTimestamp = ioTimeoutTimestamp;
    }

    public String getDownloadHandlerType() {
        return downloadHandlerType;
    }

    public void setDownloadHandlerType(String downloadHandlerType) {
        this.downloadHandlerType = downloadHandlerType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public int getNumberOfPlaybacksLeft() {
        return numberOfPlaybacksLeft;
    }
    public void setNumberOfPlaybacksLeft(int numberOfPlaybacksLeft) {
        this.numberOfPlaybacksLeft = numberOfPlaybacksLeft;
    }
    public long getPlaybackExpiry() {
        return playbackExpiry;
    }
    public void setPlaybackExpiry(long playbackExpiry) {
        this.playbackExpiry = playbackExpiry;
    }
    public long getFirstPlaybackTimestamp() {
        return firstPlaybackTimestamp;
    }
    public void setFirstPlaybackTimestamp(long firstPlaybackTimestamp) {
        this.firstPlaybackTimestamp = firstPlaybackTimestamp;
    }
    public long getValidityAfterFirstPlayback() {
        return validityAfterFirstPlayback;
    }
    public void setValidityAfterFirstPlayback(long validityAfterFirstPlayback) {
        this.validityAfterFirstPlayback = validityAfterFirstPlayback;
    }

    public String getCoverOrientation() {
        return coverOrientation;
    }

    public void setCoverOrientation(String coverOrientation) {
        this.coverOrientation = coverOrientation;
    }

    /**
     * Lists every field; strings are wrapped in single quotes and null references print as null,
     * while downloadManagerStatus appears after type rather than in declaration order.
     */
    @Override
    public String toString() {
        return "Download{" +
                "assetLocalPath='" + assetLocalPath + '\'' +
                ", downloadProgress=" + downloadProgress +
                ", downloadStatus=" + downloadStatus +
                ", duration=" + duration +
                ", expire=" + expire +
                ", id='" + id + '\'' +
                ", lastPosition=" + lastPosition +
                ", lastViewed=" + lastViewed +
                ", metadata='" + metadata + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", size=" + size +
                ", title='" + title + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", downloadManagerStatus=" + downloadManagerStatus +
                ", assetUrl='" + assetUrl + '\'' +
                ", drmToken='" + drmToken + '\'' +
                ", summary='" + summary + '\'' +
                ", preferredVideoBitrate=" + preferredVideoBitrate +
                ", preferredAudioBitrate=" + preferredAudioBitrate +
                ", folder='" + folder + '\'' +
                ", ioTimeoutTimestamp=" + ioTimeoutTimestamp +
                ", downloadHandlerType='" + downloadHandlerType + '\'' +
                ", groupId='" + groupId + '\'' +
                ", numberOfPlaybacksLeft=" + numberOfPlaybacksLeft +
                ", playbackExpiry=" + playbackExpiry +
                ", firstPlaybackTimestamp=" + firstPlaybackTimestamp +
                ", validityAfterFirstPlayback=" + validityAfterFirstPlayback +
                ", coverOrientation='" + coverOrientation + '\'' +
                '}';
    }

    /**
     * Compares uuid only, and uses getClass so an instance of a subclass never equals a plain
     * Download. For example, two objects with uuid "a" but different titles are equal, and two
     * objects whose uuid is null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Download download = (Download) o;

        return uuid != null ? uuid.equals(download.uuid) : download.uuid == null;

    }

    /**
     * Mirrors equals by hashing uuid alone and returning 0 when it is null, so equal objects share
     * a hash. Changing uuid on an object already held in a HashSet or HashMap leaves it in its old
     * bucket, where lookups by its new value will miss it.
     */
    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }
}
