package de.ixravan.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class implements the logic and the lifecycle of a stream sensor.
 * 
 * The stream is closed by stop() or after more than maxstates play states
 * have been recorded.
 * 
 *
 * Use {@link StreamAdapter}.
 *
 */

public class Stream {

	private List<Object[]> playStates;
	private String uid;
	private Map<String, Object> attributes;
	private int pause;
	private int lastSync;
	String streamname;
	private SpringStreams collector;
	private StreamAdapter sa;
	private int duration;
	
	private Object[] state = null;
	private boolean doSync = true;
	private int syncrate;
	private boolean closed = false;
	private long start;
	private int[] syncrates;
	private int syncratesIndex = 0;

	public Stream(SpringStreams collector, String streamname, StreamAdapter sa, Map<String, Object> attributes) {
		this.collector = collector;
		this.sa = sa;
		this.streamname = streamname;
		this.uid = Stream.generateUid();
		this.start = System.currentTimeMillis() / 1000;
		// The first play state is {0, 0, start seconds in base 36}.
		this.state = new Object[] {0, 0, "" + Long.toString(start, 36)};
		this.attributes = new HashMap<>(attributes);
		playStates = new ArrayList<Object[]>();
		playStates.add(this.state);
		this.syncratesIndex = 0;
		this.syncrate = collector.syncrate;
		this.syncrates = collector.getSyncRates();
		switchSyncRate();
		// "dur" is preferred over "duration". Numbers are truncated to int, and unparsable text
		// throws IllegalArgumentException.
		Object o = attributes.get("dur");
		if (o == null)
			o = attributes.get("duration");
		if (o != null) {
			if (o instanceof Number)
				this.duration = ((Number) o).intValue();
			else {
				try {
					this.duration = Integer.parseInt(o.toString());
				}
				catch (Exception e) {
					throw new IllegalArgumentException("could not parse duration: "+o.toString());
				}
			}
		}
	}

	/**
	 * Generate a unique id for each stream
	 * 
	 */
	public static String generateUid() {
		// The id is the base 36 millisecond time followed by a base 36 random part, with no
		// separator.
		String rand = Long.toString(Math.round(Math.random() * 1E10), 36);
		String uuid = Long.toString(System.currentTimeMillis(), 36);
		uuid += rand;
		return uuid;
	}

	private void addPlayState(Integer start,
			Integer end) {
		// {start, end, timestamp in seconds as base 36}
		this.state = new Object[] {
				start,
				end,
				Integer.toString((int) (System.currentTimeMillis()/1000), 36)
		};

		// The list can grow to maxstates + 1 entries, counting the initial state. For example,
		// with maxstates 3 the fourth entry closes the stream.
		if (playStates.size() < collector.maxstates) {
			playStates.add(state);
		} else {
			// last state is still appended, then the stream is closed
			playStates.add(state);
			collector.debug("warn: reached maxstates "+collector.maxstates+" - close stream");
			this.closed = true;
		}
	}
		
	private void addState(int pos) {
		addPlayState(pos, pos);
		doSync = true;
		pause = 0;
	}

	/**
	 * Steps through the collector's rates once each, then keeps the last one. The constructor call
	 * consumes the first entry.
	 */
	private void switchSyncRate() {
		if (syncrates == null ) return;
		if (syncratesIndex < syncrates.length) {
			syncrate = syncrates[syncratesIndex];
			syncratesIndex++;
			collector.debug("switch syncrate to "+syncrate);
		}
	}
	
	/**
	 * Positions are whole units from the adapter. pause counts consecutive calls with an unchanged
	 * position and requests one sync when it reaches pausesync.
	 */
	void update(long time) {
		if (closed) return;
		try {
			int newPos = sa.getPosition();
			int last = (Integer) this.state[1];

			if (last == newPos) {
				// same position
				if (pause >= 0) {
					pause +=  1; // loop
					if (pause == collector.pausesync) {
						doSync = true;
					}
				}
				return;
			}
			if (pause >= collector.pausesync) {
				addState(newPos);
				return;
			}

			// ignore movement within last 2 Pos
			if (last < newPos -1) {
				// seek forward
				addState(newPos);
				return;
			} else if (last > newPos) {
				// skip back
				addState(newPos);
				return;
			} else {
				// continuing play in range
				state[1] = newPos;

				int newStartRange = (Integer) state[1] - (Integer) state[0];
				// sync once the range and the distance to the last sync reach the syncrate
				if (newStartRange >= syncrate) {
					// For example, with syncrate 10, state start 0 and lastSync 0, reaching
					// position 10 syncs and switches to the next rate.
					if ((newPos - lastSync) >= syncrate) {
						doSync = true;
						switchSyncRate();
					}
					}
				pause = 0;
			}
		}
		catch (Exception e) {
			// one stream adapter better should not harm
			closed = true;
			collector.error("Stream:"+e.getMessage(), e);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Forces a final sync before closing, so a second stop does nothing.
	 */
	public void stop() {
		if (closed) return;
		// send a last sync
		doSync = true;
		sync(0);
		closed = true;
		// hint to collector to unregister this sensor
		collector.unregister(this);
	}

	/**
	 * Sends only when a sync was requested, and always clears the request. A zero duration is read
	 * from the adapter once and then kept.
	 */
	void sync(long time) {
			if (doSync) {
				HashMap<String, Object> ss = new HashMap<>(attributes);
				ss.put("uid", uid);
				ss.put("pst", playStates);
				long played =  System.currentTimeMillis()/1000 - start;
				ss.put("vt", played);
				if (duration == 0)
					duration = sa.getDuration();
				ss.put("dur", duration);
				ss.put("sx", sa.getWidth());
				ss.put("sy", sa.getHeight());
				collector.send(sa.getMeta(), ss);
				this.lastSync = (Integer) this.state[1];
			}
		this.doSync = false;
	}

	/**
	 * Duplicates the uuid of this stream.
	 * @return the uuid of this stream
	 */
	public String getUid() {
		return new String(uid);
	}
}
