/*
 * Abstract activity base that shares one static sensor across all its instances, built lazily in
 * onCreate from the site and app name given to the first constructor. Subclasses call track with a
 * StreamAdapter to start a Stream, and the previous stream is stopped first. onStop stops the
 * current stream. A static counter rises in onCreate and falls in onDestroy, and when it reaches
 * zero the sensor is unloaded and cleared so a later onCreate obtains a new one. The wrapper
 * getters and setters forward to the sensor, so they need onCreate to have run first.
 */
package de.ixravan.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.Objects;

/**
 *
 * Use {@link StreamAdapter}.
 *
 */

public abstract class SpringStreamsActivity extends Activity {

	private static SpringStreams sensor; // singleton
	private static String site;
	private static String appName;
	private Stream stream;
	private static int instances = 0;
	
	public SpringStreamsActivity(String site, String appName) {
		Objects.requireNonNull(site, "parameter site may not be null");
		Objects.requireNonNull(appName, "parameter appName may not be null");
	
		// Only the first constructed activity sets site and app name, and later constructor values
		// are ignored, even after onDestroy has cleared the sensor.
		if (SpringStreamsActivity.site == null) {
			SpringStreamsActivity.site = site;
		}
		if (SpringStreamsActivity.appName == null) {
			SpringStreamsActivity.appName = appName;
		}
	}
	
	private void init() {
		if (sensor == null) {
			if (getApplicationContext() != null)
				sensor = SpringStreams.getInstance(site, appName, getApplicationContext());
			else
				Log.e("SpringStreamsActivity", "getApplicationContext() returns NULL");
		}
	}
	

	// Stream
	public Stream getStream() {
		return this.stream;
	}


	// SpringStreams wrapper //
	
	public void setTimeout(int timeout) {
		// Timeouts under 5 are rejected before they reach the sensor, and 5 itself is accepted.
		if (timeout < 5)
			throw new IllegalArgumentException("timeout less than 5 seconds.");
		sensor.setTimeout(timeout);
	}
	
	public int getTimeout() {
		return sensor.getTimeout();
	}	
	
	public void setSensorDebug(boolean on) {
		sensor.setDebug(on);
	}
	
	public void setOfflineMode(boolean on) {
		sensor.setOfflineMode(on);
	}
	
	public boolean isOfflineMode() {
		return sensor.isOfflineMode();
	}
	
	public boolean isSensorDebug() {
		return sensor.isDebug();
	}
		
	public void setTracking(boolean on) {
		sensor.setTracking(on);
	}
	
	public boolean isTracking() {
		return sensor.isTracking();
	}
	
	public void track(StreamAdapter sa, Map<String, Object> attributes) {
		// stop the currently tracked stream first
		if (this.stream != null) {
			this.stream.stop();
			this.stream = null;
		}
		
		// start to track the stream
		this.stream = sensor.track(sa, attributes);
	}
	
	// Activity Lifecycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		init();
		instances++;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		if (this.stream != null) {
			this.stream.stop();
			this.stream = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		instances--;
		if (instances <= 0) {
			sensor.unload();
			sensor = null;
			stream = null;
		}
		super.onDestroy();
	}
}
