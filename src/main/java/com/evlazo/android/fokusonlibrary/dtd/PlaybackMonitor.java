/*
 * Keeps a process-wide log of playback events per content id, held in the single instance returned
 * by instance(). On the first event for an id, updateState creates a ContentData. It then appends
 * an event map whose timestamp is relative to that creation time, and records the id as failed
 * when the status is KO in any letter case. failuresCount reports distinct failed ids, not failure
 * events.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores playback events by contentId and keeps track of content that reported a failure.
 */
public class PlaybackMonitor {

    public static final ObjectMapper MAPPER = new ObjectMapper();
    private static final PlaybackMonitor INSTANCE = new PlaybackMonitor();
    private Map<String, ContentData> idToData = new ConcurrentHashMap<>();

    public static PlaybackMonitor instance() {
        return INSTANCE;
    }

    public static class ContentData {
        private final long creationTs;
        private final String id;
        /**
         * Each event is a map with keys in insertion order: ts, stage, state, detail.
         */
        private final List<Map> events;
        private boolean isOK;

        public ContentData(String id) {
            this.creationTs = System.currentTimeMillis();
            this.events = new ArrayList<>();
            this.isOK = false;
            this.id = id;
        }

        public void update(String where, String status, String details) {
            Map event = new LinkedHashMap<String, Object>();

            // Relative time: an event 250 ms after this id's first event gets ts 250, and the
            // first event gets about 0.
            event.put("ts", System.currentTimeMillis() - creationTs);
            event.put("stage", where);
            event.put("state", status);
            event.put("detail", details);

            events.add(event);
        }

        public String getId() {
            return id;
        }

        public List getEvents() {
            // A read-only view that still reflects events added later.
            return Collections.unmodifiableList(events);
        }

        public long getCreationTs() {
            return creationTs;
        }

        public boolean isOK() {
            return isOK;
        }
    }

    /**
     * A set, so KO, ko and KO for the same id count once, and failuresCount is 1.
     */
    private Set<String> setOfFailedContent = new LinkedHashSet<>();

    public void updateState(String id, String where, String status, String details) {
        ContentData contentData = idToData.get(id);
        if (contentData == null) {
            contentData = new ContentData(id);
            idToData.put(id, contentData);
        }

        contentData.update(where, status, details);

        // The literal comes first, so a null status causes no NullPointerException and is simply
        // not counted.
        if("KO".equalsIgnoreCase(status)) {
            setOfFailedContent.add(id);
        }
    }

    public int failuresCount() {
        return setOfFailedContent.size();
    }
}
