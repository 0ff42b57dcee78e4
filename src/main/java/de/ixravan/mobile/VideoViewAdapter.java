/*
 * Adapts an Android VideoView to StreamAdapter, reporting position and duration in whole seconds,
 * view size in pixels, and player metadata. The view is held through a weak reference, so each
 * method reads it again and returns 0 once the view has been collected.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * 
 * Use this implementation for tracking Android Video View
 *
 */

public class VideoViewAdapter implements StreamAdapter {
	/**
	 * A weak reference does not keep the view from being garbage collected.
	 */
	private WeakReference<VideoView> videoViewWeakReference;

	public VideoViewAdapter(final VideoView videoView) {
		Objects.requireNonNull(videoView, "videoView may not be null");
		videoViewWeakReference = new WeakReference<VideoView>(videoView);
	}

	@Override
	public Meta getMeta() {
		// Each call builds a new Meta whose screen size is read from the default display at call
		// time, and whose player version is the Android OS release string.
		return new Meta() {
			@Override
			public String getPlayerVersion() {
				return Build.VERSION.RELEASE;
			}

			@Override
			public int getScreenHeight() {
				if (videoViewWeakReference.get() != null) {
					WindowManager wm = (WindowManager) videoViewWeakReference.get().getContext().getSystemService(Context.WINDOW_SERVICE);
					Display d = wm.getDefaultDisplay();
					return d.getHeight();
				}
				return 0;
			}

			@Override
			public int getScreenWidth() {
				if (videoViewWeakReference.get() != null) {
					WindowManager wm = (WindowManager) videoViewWeakReference.get().getContext().getSystemService(Context.WINDOW_SERVICE);
					Display d = wm.getDefaultDisplay();
					return d.getWidth();
				}
				return 0;
			}

			@Override
			public String getPlayerName() {
				return VideoView.class.getName();
			}

		};
	}

	@Override
	public int getPosition() {
		VideoView videoView = videoViewWeakReference.get();
		if (videoView != null)
			return (int) Math.round(videoView.getCurrentPosition() / 1000.0d);
		return 0;
	}

	@Override
	public int getDuration() {
		VideoView videoView = videoViewWeakReference.get();
		// Rounds the same way as getPosition, so a duration of 90500 ms reports 91.
		if (videoView != null)
			return (int) Math.round(videoView.getDuration() / 1000.0d);
		return 0;
	}

	@Override
	public int getWidth() {
		VideoView videoView = videoViewWeakReference.get();
		if (videoView != null)
			return videoView.getWidth();
		return 0;
	}

	@Override
	public int getHeight() {
		VideoView videoView = videoViewWeakReference.get();
		if (videoView != null)
			return videoView.getHeight();
		return 0;
	}

}
