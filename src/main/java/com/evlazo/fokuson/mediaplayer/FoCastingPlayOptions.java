package com.evlazo.fokuson.mediaplayer;

/**
 * Position and play mode of the local player, captured when casting starts so that the cast
 * continues at the same point in the same mode.
 */
public class FoCastingPlayOptions {

    private final long position;
    private final boolean autoplay;

    public FoCastingPlayOptions(long position, boolean autoplay) {
        this.position = position;
        this.autoplay = autoplay;
    }

    public long getPosition() {
        return position;
    }

    public boolean isAutoplay() {
        return autoplay;
    }
}
