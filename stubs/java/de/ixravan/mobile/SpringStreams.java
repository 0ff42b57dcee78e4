/*
 * Stand-in for the SpringStreams core of the channel-measurement sensor library (outside code
 * that no registry serves). Written from its callers: Stream, SpringStreamsActivity and
 * AnalyticsImpl. The counting host is not named in the tree: it is read from the Java system
 * property fokuson.counting.url, and nothing is sent while that is unset.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sensor: one per process. Each tracked Stream is updated and synced once a second on the
 * main looper; every sync becomes one HTTP GET to the counting host, sent on a worker thread.
 *
 * Request: GET {fokuson.counting.url}?site=..&app=..&pl=..&plv=..&sw=..&sh=..&{the Stream's map}
 * with the map's keys in alphabetical order, every value URL-encoded; lists (pst) are JSON.
 */
public class SpringStreams {

	private static final String TAG = "SpringStreams";
	private static final String COUNTING_URL_PROPERTY = "fokuson.counting.url";
	private static final long TICK_MS = 1000;
	private static final int MAX_OFFLINE_REQUESTS = 500;

	private static SpringStreams sInstance;

	// read by Stream
	int syncrate = 60;
	int maxstates = 50;
	int pausesync = 6;
	private final int[] syncrates = {10, 20, 30, 60};

	private final String site;
	private final String appName;
	private final Handler handler;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final List<Stream> streams = new CopyOnWriteArrayList<Stream>();
	private final ArrayDeque<String> offlineRequests = new ArrayDeque<String>();
	private boolean ticking = false;

	private volatile int timeout = 10;
	private volatile boolean debug = false;
	private volatile boolean offlineMode = false;
	private volatile boolean tracking = true;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis() / 1000;
			for (Stream stream : streams) {
				try {
					stream.update(now);
					stream.sync(now);
				} catch (Exception e) {
					error("sync failed", e);
				}
				if (stream.isClosed()) {
					unregister(stream);
				}
			}
			ticking = !streams.isEmpty();
			if (ticking) {
				handler.postDelayed(this, TICK_MS);
			}
		}
	};

	private SpringStreams(String site, String appName, Context context) {
		this.site = site;
		this.appName = appName;
		this.handler = new Handler(context.getMainLooper());
	}

	/**
	 * The sensor is built on the first call; later calls return it whatever they pass, until
	 * unload().
	 */
	public static synchronized SpringStreams getInstance(String site, String appName, Context context) {
		if (site == null || appName == null || context == null) {
			throw new IllegalArgumentException("site, appName and context may not be null");
		}
		if (sInstance == null) {
			sInstance = new SpringStreams(site, appName, context);
		}
		return sInstance;
	}

	/**
	 * Starts a Stream for the adapter. The attribute "stream" names it; all attributes are sent
	 * with each sync.
	 */
	public Stream track(StreamAdapter sa, Map<String, Object> attributes) {
		Object name = attributes.get("stream");
		if (name == null) {
			throw new IllegalArgumentException("attribute stream missing");
		}
		Stream stream = new Stream(this, name.toString(), sa, attributes);
		streams.add(stream);
		debug("track " + name);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!ticking) {
					ticking = true;
					handler.postDelayed(tick, TICK_MS);
				}
			}
		});
		return stream;
	}

	/**
	 * Stops every stream (each sends its last sync), lets the pending requests go out and drops
	 * the sensor, so the next getInstance builds a new one.
	 */
	public void unload() {
		debug("unload");
		handler.removeCallbacks(tick);
		ticking = false;
		for (Stream stream : streams) {
			stream.stop();
		}
		streams.clear();
		sender.shutdown();
		synchronized (SpringStreams.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * While offline mode is on, requests are held (the oldest are dropped beyond
	 * MAX_OFFLINE_REQUESTS); turning it off sends the held ones.
	 */
	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
		if (!offlineMode) {
			synchronized (offlineRequests) {
				while (!offlineRequests.isEmpty()) {
					dispatch(offlineRequests.poll());
				}
			}
		}
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	/**
	 * With tracking off, nothing is sent or held.
	 */
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public boolean isTracking() {
		return tracking;
	}

	int[] getSyncRates() {
		return syncrates;
	}

	void debug(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	void error(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	void unregister(Stream stream) {
		streams.remove(stream);
	}

	/**
	 * Builds the request from the stream's map now (the map's lists change later) and sends it,
	 * or holds it in offline mode.
	 */
	void send(StreamAdapter.Meta meta, Map<String, Object> data) {
		if (!tracking) {
			debug("tracking off, sync dropped");
			return;
		}
		StringBuilder query = new StringBuilder();
		append(query, "site", site);
		append(query, "app", appName);
		if (meta != null) {
			append(query, "pl", meta.getPlayerName());
			append(query, "plv", meta.getPlayerVersion());
			append(query, "sw", meta.getScreenWidth());
			append(query, "sh", meta.getScreenHeight());
		}
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(data).entrySet()) {
			append(query, entry.getKey(), entry.getValue());
		}
		if (offlineMode) {
			synchronized (offlineRequests) {
				if (offlineRequests.size() >= MAX_OFFLINE_REQUESTS) {
					offlineRequests.poll();
				}
				offlineRequests.add(query.toString());
			}
			debug("offline, sync held");
			return;
		}
		dispatch(query.toString());
	}

	private static void append(StringBuilder query, String key, Object value) {
		Object text = value instanceof List || value instanceof Object[] ? JSONObject.wrap(value) : value;
		try {
			query.append(query.length() == 0 ? "" : "&").append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(text), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void dispatch(final String query) {
		if (sender.isShutdown()) {
			debug("unloaded, sync dropped");
			return;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				String base = System.getProperty(COUNTING_URL_PROPERTY);
				if (base == null || base.isEmpty()) {
					debug("no counting host set, sync not sent");
					return;
				}
				HttpURLConnection connection = null;
				try {
					URL url = new URL(base + (base.contains("?") ? "&" : "?") + query);
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(timeout * 1000);
					connection.setReadTimeout(timeout * 1000);
					int code = connection.getResponseCode();
					debug("sync sent: " + code + " " + url);
				} catch (Exception e) {
					error("sync not sent", e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}
}
