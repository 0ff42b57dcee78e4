/*
 * Events that a media player reports to the listener registered through FoMediaPlayer: playback
 * state changes, ad sessions and ad breaks, subtitle and buffering updates, errors and debug
 * messages. A few methods instead pull data from the listener, such as the player MAC and DRM
 * info.
 */
package com.evlazo.fokuson.mediaplayer;

import com.evlazo.fokuson.widgetportal.model.AdSession;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface FoMediaPlayerCallback {

	String getPlayerMac();

	void requestMetaData();

	void onPlaybackStarted();

	void onPlaybackStopped();

	void onPlaybackPaused();

	void onCompletion();

	void onStreamOpened();

	Map<String, String> getDrmInfo();

	void onAdSession(AdSession adSession, JSONObject rawAdSession);

	void onAdStart(JSONObject adData);

	void onAdEnd(JSONObject adData);

	void onAdBreakStart(JSONObject mediaTracking);

	void onAdBreakEnd(JSONObject mediaTracking);

	void onDebug(String message);

	void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitleTracks, int selectedIndex);

	void onMediaPlayerReady(Object mediaPlayer);

	void onDaiEnabled(boolean enabled);

	void onPlayerError(FoMediaPlayerError error, String message);

	void onPlaybackStop();

	void onPlayerLifeCycleResume();

	void onPlayerBuffering(int percent);

	void onPlayerBufferingEnded();
}
