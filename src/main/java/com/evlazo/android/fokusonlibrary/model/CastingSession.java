package com.evlazo.android.fokusonlibrary.model;

import org.json.JSONObject;

import java.util.Objects;

/**
 * State of the running casting session: play state and the metadata of the cast content. Two
 * sessions are equal when play state and metadata (compared as JSON text) are equal.
 */
public class CastingSession {

    private PlayState playState;
    private JSONObject metadata;

    public CastingSession(PlayState playState, JSONObject metadata) {
        this.playState = playState;
        this.metadata = metadata;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CastingSession)) {
            return false;
        }
        CastingSession that = (CastingSession) o;
        return playState == that.playState
                && Objects.equals(String.valueOf(metadata), String.valueOf(that.metadata));
    }

    @Override
    public int hashCode() {
        return Objects.hash(playState, String.valueOf(metadata));
    }
}
