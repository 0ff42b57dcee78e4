package com.evlazo.fokuson.mediaplayer;

/**
 * Streaming profile a player is asked to use. Part of the Serializable FoMediaPlayerProperties.
 */
public enum FoMediaPlayerStreamingProfile {
    AUTOMATIC
}
