/*
 * Reports the media player's playhead to the AppSdk in whole seconds while started. start records
 * the stream type and launches a polling flow in GlobalScope, and stop cancels it. Because
 * changing the type calls stop before the null check in start, calling start with a new type
 * restarts the poller.
 */
package com.evlazo.android.service

import android.util.Log
import com.nielsen.app.sdk.AppSdk
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer
import kotlin.properties.Delegates
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class NielsenPlayerPositionSender(private val appSdk: AppSdk) {

    private var running: Job? = null
    var foMediaPlayer: FoMediaPlayer? = null
    // Changing the stream type stops the running sender
    private var type by Delegates.observable("") { _, old, new ->
        if (old != new) {
            Log.d(TAG, "Type changed $old -> $new!")
            stop()
        }
    }

    fun start(type: String) {
        this.type = type
        Log.i(TAG, "Nielsen $type STARTED!")
        // Calling start again with the same type keeps the existing job, so two pollers never run
        // at once.
        if (running == null) {
            running = flow.launchIn(GlobalScope)
        }
    }

    fun stop() {
        Log.i(TAG, "Nielsen STOPPED!")
        running?.cancel()
        running = null
    }

    // Emits the playhead in whole seconds; live streams report wall-clock time
    private val flow: Flow<Long> = flow {
        while (true) {
            if (!currentCoroutineContext().isActive)
                break

            // If no player is set, that tick emits nothing, but the loop keeps polling until
            // cancelled.
            foMediaPlayer?.let { player ->
                val pos = if (type == STREAM_LIVE)
                    System.currentTimeMillis()
                else
                    player.position
                // inWholeSeconds truncates, so a position of 12,750 ms becomes 12.
                val sec = pos.toDuration(DurationUnit.MILLISECONDS).inWholeSeconds
                emit(sec)
            }
            // At 200 ms per tick each second is read about five times, and distinctUntilChanged
            // lets only the first through, so setPlayheadPosition runs once per changed second.
            delay(TIMER_INTERVAL)
        }
    }
        .distinctUntilChanged()
        .onEach { sec ->
            appSdk.setPlayheadPosition(sec)
            Log.v(TAG, "setPlayheadPosition($sec)")
        }

    private companion object {
        internal val TAG = NielsenPlayerPositionSender::class.java.simpleName
        private const val STREAM_LIVE = "LIVE"
        private val TIMER_INTERVAL =  200.toDuration(DurationUnit.MILLISECONDS)
    }

}
