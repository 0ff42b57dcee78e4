/*
 * Stand-in for the StreamAdapter interface of the channel-measurement sensor library (outside
 * code that no registry serves). Written from its callers: AnalyticsImpl, VideoViewAdapter and
 * Stream.
 */
package de.ixravan.mobile;

/**
 * Gives the sensor the state of one player: position and duration in whole seconds, the video
 * size, and the player and screen meta data.
 */
public interface StreamAdapter {

	/**
	 * Player and screen meta data, sent with every sync.
	 */
	interface Meta {

		String getPlayerName();

		String getPlayerVersion();

		int getScreenWidth();

		int getScreenHeight();
	}

	Meta getMeta();

	int getPosition();

	int getDuration();

	int getWidth();

	int getHeight();
}
