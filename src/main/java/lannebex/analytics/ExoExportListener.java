/*
 * Collects playback statistics from ExoPlayer analytics callbacks so that callers can poll them
 * later. Bandwidth estimates and load errors are applied through the analytics queue of
 * LannebexAnalyticsService, and only while a player is set. The dropped-frame total is added
 * directly on the callback thread. Callers read bitrates with the getters and drain the two
 * counters with the pull methods, which return the total since the last pull and reset it to zero.
 * clear resets every statistic.
 */
package lannebex.analytics;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;

import java.io.IOException;

public class ExoExportListener implements AnalyticsListener {

    private int mVideoBitRate;
    private int mAudioBitRate;
    private int mIndicatedBitRate;
    private int mFps;
    private int mDroppedFrames;
    private int mFrameErrors;
    private ExoPlayer mExoPlayer;

    public ExoExportListener(ExoPlayer player) {
        mExoPlayer = player;
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        LannebexAnalyticsService.getInstance().processInAnalyticsQueue(() -> {
            if (mExoPlayer != null) {
                // One bandwidth estimate is stored as the video, audio and indicated bitrate
                // alike. The cast from long to int keeps only the low 32 bits of a value above
                // Integer.MAX_VALUE.
                mVideoBitRate = (int) bitrateEstimate;
                mAudioBitRate = (int) bitrateEstimate;
                mIndicatedBitRate = (int) bitrateEstimate;
            }
        });
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        LannebexAnalyticsService.getInstance().processInAnalyticsQueue(() -> {
            if (mExoPlayer != null) {
                // Each dropped-frame callback also counts once here as a frame error, however many
                // frames it reports.
                mFrameErrors++;
            }
        });
        // This counter is updated on the calling thread, not on the analytics queue. It counts
        // frames, not callbacks.
        mDroppedFrames += droppedFrames;
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        LannebexAnalyticsService.getInstance().processInAnalyticsQueue(() -> {
            if (mExoPlayer != null) {
                mFrameErrors++;
            }
        });
    }

    public void clear() {
        mVideoBitRate = 0;
        mAudioBitRate = 0;
        mIndicatedBitRate = 0;
        mFps = 0;
        mDroppedFrames = 0;
        mFrameErrors = 0;
    }

    public int getVideoBitRate() {
        return mVideoBitRate;
    }

    public int getAudioBitRate() {
        return mAudioBitRate;
    }

    public int getIndicatedBitRate() {
        return mIndicatedBitRate;
    }

    public int getFps() {
        return mFps;
    }

    public int pullDroppedFrames() {
        int droppedFrames = mDroppedFrames;
        mDroppedFrames = 0;
        return droppedFrames;
    }

    public int pullFrameErrors() {
        int frameErrors = mFrameErrors;
        mFrameErrors = 0;
        return frameErrors;
    }

    /**
     * Setting null makes later queued updates skip their changes.
     */
    public void setExoPlayer(ExoPlayer exoPlayer) {
        mExoPlayer = exoPlayer;
    }


}
