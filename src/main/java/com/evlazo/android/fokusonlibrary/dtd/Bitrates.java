package com.evlazo.android.fokusonlibrary.dtd;

import java.util.Set;

/**
 * A class that represents available video and audio bitrates of a manifest.
 */
public class Bitrates {

    /**
     * Selects the lowest bitrates for both audio and video.
     */
    public static final Selection LOWEST = new Selection(0, 0);

    /**
     * Selects the highest bitrates for both audio and video.
     */
    public static final Selection HIGHEST = new Selection(Integer.MAX_VALUE, Integer.MAX_VALUE);

    /**
     * The sets are kept by reference, so later changes made by the caller show through the
     * getters.
     */
    final Set<Integer> audioBitrates;
    final Set<Integer> videoBitrates;

    /**
     * Constructor
     * @param audioBitrates the available audio bitrates.
     * @param videoBitrates the available video bitrates.
     */
    public Bitrates(Set<Integer> audioBitrates, Set<Integer> videoBitrates) {
        this.audioBitrates = audioBitrates;
        this.videoBitrates = videoBitrates;
    }

    /**
     * @return the available audio bitrates.
     */
    public Set<Integer> audioBitrates() {
        return audioBitrates;
    }

    /**
     * @return the available video bitrates.
     */
    public Set<Integer> videoBitrates() { return videoBitrates; }

    /**
     * @return a string listing available audio and video bitrates.
     */
    @Override
    public String toString() {
        // Example output: "audio:\n[64000]\nvideo:\n[800000, 1500000]".
        return "audio:\n" + audioBitrates + "\nvideo:\n" + videoBitrates;
    }

    /**
     * Selector class to choose to lowest and highest bitrates, or a combination of them.
     */
    public static class Selection {

        /**
         * ContentSlimmer compares Selection instances by identity with LOWEST and HIGHEST. A new
         * Selection(0, 0) is treated as a custom choice and keeps only a representation whose
         * bandwidth is exactly 0.
         */
        final int videoBitrates;
        final int audioBitrate;

        /**
         * Constructor to make a custom selection.
         * @param videoBitrates the video bitrate to select.
         * @param audioBitrate the audio bitrate to select.
         */
        public Selection(int videoBitrates, int audioBitrate) {
            // The order is video first, then audio.
            this.videoBitrates = videoBitrates;
            this.audioBitrate = audioBitrate;
        }
    }
}
