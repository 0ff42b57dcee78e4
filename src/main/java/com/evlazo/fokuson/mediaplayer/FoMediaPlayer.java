package com.evlazo.fokuson.mediaplayer;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.evlazo.android.fokusonlibrary.model.Download;

import java.util.List;

import org.json.JSONObject;

public interface FoMediaPlayer {

	void setOnTouchListener(View.OnTouchListener l);

	/**
	 * Playback of media elements is started by this call.
	 *
	 * @param uri The media uri to play.
	 */
	void play(String uri);

	/**
	 * Playback of media elements is started by this call.
	 *
	 * @param uri The media uri to play.
	 * @param playerConfiguration This is a JSONObject which will be used to parse configuration parameters.
	 */
	void play(String uri, JSONObject playerConfiguration);

	/**
	 * This method is used for playing a downloaded file.
	 *
	 * @param download The {@link Download} object you want to play.
	 */
	void play(Download download);

	/**
	 * Immediate playback of a playlist item.
	 */
	void play(int playlistIndex);

	public void unregisterFoMediaPlayerCallbackListener();

	public void registerFoMediaPlayerCallbackListener(FoMediaPlayerCallback foMediaPlayerCallbackListener);

	void stop();

	public boolean pause();

	public void resume();

	public String getPlayerVersion();

	public void setCustomPlayerProperties(JSONObject properties);

	public void setPosition(long position);

	/**
	 * Returns the duration (milliseconds) of the current resource, which is described by its URI.
	 *
	 * @return Mediaplayer duration in milliseconds
	 */
	public long getDuration();

	/**
	 * Returns the position (milliseconds) of the current resource, which is described by its URI.
	 *
	 * @return Mediaplayer position in milliseconds
	 */
	public long getPosition();

	void enableSubtitles(boolean bEnable);

	public void fullscreen();
	
	/**
	 * Enables or disables the debug mode in the Player.
	 * 
	 * @param debug
	 *            boolean 
	 */
	public void debug(boolean debug);
	
	public boolean isPaused();
	
	/**
	 * Retrieve the version numbers of fokuson
	 */
	String getFoPlayerVersion();

	void setMetadata(FoMediaPlayerMetadata metadata, String videoId);

	/**
	 * Tells whether the player has been initialized.
	 *
	 * @return boolean true if initialized.
	 */
	public boolean isPlayerInitialized();


	public void setVideo(int left, int top, int width, int height);

	public boolean rewind(int seconds);

	public boolean fastForward(int seconds);

	public List<FoMediaPlayerSubtitle> getSubtitles();

	public List<FoMediaPlayerAudioTrack> getAudioTracks();
	public boolean setAudioTrack(FoMediaPlayerAudioTrack audioTrack);

	public boolean isSubtitlesSupported();

	public boolean isClosedCaptionsSupported();

	public boolean isAudioTracksSupported();

	public boolean isTimeshiftSupported();

	boolean isTeletextInStream();
	
	boolean enableTeletext();
	
	boolean disableTeletext();
	
	boolean toggleTeletext();
	
	boolean dispatchKeyEvent(KeyEvent event);

	String getAspect();

	float getFramerate();

	String getEncoding();

	boolean isPlaying();

	void setTvFormat(FoMediaPlayerTVFormat foMediaPlayerTvFormat);

	/**
	 * Will try to load the subtitles from the specified path
	 * 
	 * @param subtitlePath String path to the subtitle
	 */
	void setExternalSubtitlePath(String subtitlePath);

	void setStreamingProfile(FoMediaPlayerStreamingProfile streamingProfile);

	public FoMediaPlayerStreamingProfile getStreamingProfile();

	Rect getVideoViewSize();

	boolean setSubtitles(FoMediaPlayerSubtitle subtitle);

	String getOttNetworkId(Context context);

	String getIPTVNetworkID(Context context);
}
