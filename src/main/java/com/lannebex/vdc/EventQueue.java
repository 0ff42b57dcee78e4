package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

/**
 * Queue manager for {@link SendEvent} objects. Checks if current application foreground
 * and adds the event to the queue if so
 */
final class EventQueue {
    private static final String TAG = EventQueue.class.getSimpleName();

    void add(SendEvent event) {
        // Defaults to true, so events are still queued when the foreground state cannot be read.
        boolean isForeground = true;
        try {
            isForeground = Foreground.get().isForeground();
        } catch (IllegalStateException | NullPointerException ignored) {
            Log.d(TAG, "Can't detect parent application foreground state");
        }
        if (isForeground && event != null && !TextUtils.isEmpty(event.getName())) {
            MonitorCore.addEventToQueue(event.c, event.configuration, event);

            Log.d(TAG,"[content_id] send event with R0="+ event.getR0() + ", R1="+ event.getR1() + ", R2(mediaType)="+ event.getR2());
        }
    }

    /**
     * The holder class is initialised on the first call, and JVM class initialisation ensures only
     * one instance even if several threads call at once.
     */
    public static EventQueue getInstance() {
        return EventQueue.EventQueueHolder.INSTANCE;
    }

    /** @noinspection WeakerAccess*/
    private static final class EventQueueHolder {
        private static final EventQueue INSTANCE = new EventQueue();
    }
}
