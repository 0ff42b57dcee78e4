package com.evlazo.fokuson.mediaplayer;

/**
 * Errors a player reports through FoMediaPlayerCallback.onPlayerError. The code travels to the
 * portal in the same argument as the state codes 1, 20 and 40, so every code lies outside those.
 */
public enum FoMediaPlayerError {

    UNKNOWN(100),
    INTERNAL(101),
    IO_EXCEPTION(102),
    TIMEOUT_EXCEPTION(103),
    STREAMING_FORMAT_ERROR(104),
    BEHIND_LIVE_WINDOW_EXCEPTION(105),
    INITIALIZING_FAILED(106),
    MISSING_PLAYER_SUPPORT(107),
    ENCRYPTION_ERROR(108),
    ENCRYPTION_ERROR_IO_EXCEPTION(109),
    DRM_KEY_STATUS(110),
    INSECURE_DEVICE(111);

    private final int code;

    FoMediaPlayerError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
