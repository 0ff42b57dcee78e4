package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class designed to manage playback error handling process.
 */
final class StreamErrorHandler {

    private static final String TAG = StreamErrorHandler.class.getSimpleName();

    private final Context context;

    private final Stream stream;

    // playback position of the last first-in-second error
    private long lastSingleErrorTime = 0;

    // Counts errors since the last persist event
    int continueErrorCount = 0;

    // Number of consecutive seconds, in which error happen.
    int continueSecondsInError = 0;

    // single error count, every 1 second
    private int inSecondErrorCount = 0;

    // Counts all errors
    int totalErrorCount = 0;

    // Counts number of seconds, in which error happen.
    int totalSecondsInError = 0;

    // error count, reported with last error event
    private int lastErrorsCount = 0;

    // offset of the last error event
    private long lastErrorEventOffset = 0;

    long stallTime = 0;

    // Remember the time of last error occurrence
    long lastErrorStart = 0;

    long frameErrorCount = 0;

    // last reported error type
    private int lastErrorType = 0;

    // last reported playback error type
    private Monitor.PlaybackErrorType lastPlaybackErrorType = null;

    private Handler errorHandler;

    private static HandlerThread errorHandlerThread;

    private Timer slowStartTimer;

    private EntryErrorsRunnable entryErrorsRunnable;

    private ExitErrorsRunnable exitErrorsRunnable;

    private ContinueErrorsRunnable continueErrorsRunnable;

    boolean slowStartTimersStarted = false;

    boolean noServiceErrorSent = false;

    // time when NoService event was sent
    long noServiceTime = 0;

    // helper flags to avoid duplicating timer with increased delay
    // when error timer fired, this flag is cleared
    private boolean isEntryTimerScheduled = false;

    // succeed to start error persist mode
    boolean isInErrorPersist = false;

    StreamErrorHandler(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
        // The delayed error callbacks run on the shared ErrorHandlerThread, not on the
        // thread that calls playbackError. The slow-start task runs on its own Timer thread.
        errorHandler = new Handler(getErrorLooper());
    }

    private static synchronized Looper getErrorLooper() {
        if (errorHandlerThread == null) {
            errorHandlerThread = new HandlerThread("ErrorHandlerThread");
            errorHandlerThread.start();
        }
        return errorHandlerThread.getLooper();
    }


    /**
     * Callback, which stream error handler runs when error timer fired.
     */
    private class EntryErrorsRunnable implements Runnable {

        /**
         * This flag is set when another error arrives while this timer is pending. Persist mode
         * therefore starts only if at least two error events fall within delay_error_entry.
         */
        boolean startPersist = false;

        @Override
        public void run() {
            Log.d(TAG, "EntryErrors: fired (startErrorPersist or exit)");
            // The flag is cleared before startErrorPersist, so the next error schedules a fresh
            // entry timer whether or not persist mode started.
            isEntryTimerScheduled = false;
            StreamErrorHandler.this.startErrorPersist(startPersist);
            startPersist = false;
        }

        void requestPersistMode() {
            Log.d(TAG, "EntryErrors: persist mode requested");
            startPersist = true;
        }

        boolean isPersistModeRequested() {
            return startPersist;
        }
    }

    private class ExitErrorsRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "ExitErrors: fired (stopErrorPersist)");
            StreamErrorHandler.this.stopErrorPersist();
        }
    }

    private class ContinueErrorsRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "ContinueErrors: fired (continueErrorPersist)");
            StreamErrorHandler.this.continueErrorPersist();
        }
    }

    synchronized void playbackError(final int reason, final Monitor.StreamType streamType,
                       final Monitor.PlaybackErrorType playbackErrorType,
                       final int errorCount, final long offset) {

        // This is set before the position is read, because the position is derived from this
        // timestamp.
        lastErrorStart = System.currentTimeMillis();

        // Once the NoService event has gone out, errors are only logged until resetVariables
        // clears the flag.
        if (!noServiceErrorSent) {

            MonitorLog.info(context, stream.configuration, "Event add: playback_error",
                    "reason=" + reason + " PlaybackErrorType=" + playbackErrorType);

            // Outside persist mode, the first error arms the entry timer. Any further error before
            // it fires requests persist mode.
            if (!isInErrorPersist) {
                if (!isEntryTimerScheduled) {
                    startEntryErrorTimer();
                    isEntryTimerScheduled = true;
                } else if (entryErrorsRunnable != null) {
                    entryErrorsRunnable.requestPersistMode();
                }
            }

            lastErrorType = reason;
            stream.playback.lastStreamType = streamType;
            lastPlaybackErrorType = playbackErrorType;
            lastErrorsCount = errorCount;
            // Counts are added before the seconds counters are checked below, so a new second with
            // a nonzero errorCount keeps its second.
            continueErrorCount += errorCount;
            totalErrorCount += errorCount;
            lastErrorEventOffset = offset;

            // Manage the single-error sequence
            final long currentPlaybackPosition = stream.playback.getCurrentPlaybackPosition(lastErrorStart);
            // Positions are compared in whole seconds. 4300 ms and 4999 ms both give 4 and count
            // as one second, while 5000 ms gives 5 and starts a new one.
            final boolean isErrorInSameSecond = currentPlaybackPosition / 1000 == lastSingleErrorTime / 1000;
            // This is the time left to the next whole playback second: 700 ms at position 4300,
            // and 1000 ms at 5000. It is used as a wall-clock delay.
            final long restOfSecond = 1000 - (currentPlaybackPosition % 1000);

            if (isErrorInSameSecond) {
                Log.d(TAG, "not first error in this playback second");
                // In persist mode every error pushes the exit timer back, so persist ends only
                // after delay_error_exit passes with no error.
                if (isInErrorPersist) {
                    restartExitErrorTimer();
                } else {
                    inSecondErrorCount += errorCount;
                }
            } else {
                Log.d(TAG, "first error in this playback second");
                lastSingleErrorTime = currentPlaybackPosition;
                continueSecondsInError++;
                totalSecondsInError++;
                checkTotalAndContinueCounters();
                if (isInErrorPersist) {
                    // in persist mode, push the exit timer back
                    restartExitErrorTimer();
                } else {
                    // This starts the count for the new second. Later errors in the same second
                    // are added in the branch above.
                    inSecondErrorCount = errorCount;

                    // We will send error event as soon as we finish this playback second

                    Log.d(TAG, "single error post delayed " + restOfSecond);
                    // The event is sent when the second is over and reads inSecondErrorCount at
                    // that moment, so it includes errors added meanwhile. Reason, stream type and
                    // offset come from the first error of the second. This runnable is not stored;
                    // only resetVariables removes it, by clearing the handler.
                    errorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "single error timer fired");
                            synchronized (StreamErrorHandler.this) {
                                startSvcErrorSingle(reason, streamType, playbackErrorType,
                                        inSecondErrorCount, offset);
                                inSecondErrorCount = 0;
                            }
                        }
                    }, restOfSecond);
                }
            }
        } else {
            MonitorLog.info(context, stream.configuration,
                    "Event playback_error skipped: no_service event was sent");
        }
    }

    private void sendNoServiceEvent(long offset) {
        // The flag is set first. From here on playbackError drops errors until resetVariables.
        noServiceErrorSent = true;
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                294, System.currentTimeMillis(), null, stream.getRegisters(), offset));
    }


    private void startSvcErrorSingle(int errorType, Monitor.StreamType streamType,
                                     Monitor.PlaybackErrorType playbackErrorType,
                                     int errorCount, long offset) {
        // Nothing is sent while the playback settle timer runs, and the caller then zeroes that
        // second's count.
        if (!stream.playback.playbackSettleTimerStarted) {
            // A null playback error type is sent as 0.
            long playbackErrorTypeCode = (playbackErrorType != null) ? playbackErrorType.getValue() : 0;
            SendEvent event = EventsFactory.create(context, stream.configuration,
                    396, System.currentTimeMillis(),
                    new long[]{errorType, 1, errorCount, playbackErrorTypeCode},
                    stream.getRegisters(), offset);
            // null when the configuration filters the event out: nothing to flag or queue.
            if (event == null) {
                return;
            }
            // Each listed stream type adds its own flag, and any other stream type adds none.
            switch (streamType) {
                case AUDIO:
                    event.setFlagsAddition(128L);
                    break;
                case VIDEO:
                    event.setFlagsAddition(129L);
                    break;
                case AUDIO_VIDEO:
                    event.setFlagsAddition(130L);
                    break;
            }
            EventQueue.getInstance().add(event);
        } else {
            Log.d(TAG, "single error cancelled because playbackSettleTimerStarted");
        }
    }


    private void startSvcErrorPersist(int errorSeconds, int errorCount, long offset) {
        // The continue counters are reset only when the event is sent. While the settle timer
        // runs, they carry over into the next report.
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    397, System.currentTimeMillis(),
                    new long[]{0, errorSeconds, errorCount},
                    stream.getRegisters(), offset));
            // Clean up
            continueSecondsInError = 0;
            continueErrorCount = 0;
        }
    }


    private void startSvrErrorCleared(int errorSeconds, int errorCount, long offset) {
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    398, System.currentTimeMillis(),
                    new long[]{0 , errorSeconds, errorCount},
                    stream.getRegisters(), offset));
            // Clean up
            continueSecondsInError = 0;
            continueErrorCount = 0;
        }
    }


    /**
     * A seconds counter is zeroed whenever its error count is zero, so seconds are never reported
     * without errors.
     */
    void checkTotalAndContinueCounters() {
        if ((continueErrorCount == 0)) {
            continueSecondsInError = 0;
        }
        if ((totalErrorCount == 0)) {
            totalSecondsInError = 0;
        }
    }

    private synchronized void startErrorPersist(boolean isPersistModeRequested) {
        // While the settle timer runs, persist mode is not entered, and the next error arms a new
        // entry timer.
        if (isPersistModeRequested && !stream.playback.playbackSettleTimerStarted) {
            // The first persist event carries the errors counted so far. Later reports cover the
            // period since the previous one.
            checkTotalAndContinueCounters();
            startSvcErrorPersist(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
            // Both timers are armed before the flag is set. The continue timer rearms itself until
            // stopErrorPersist cancels it.
            restartExitErrorTimer();
            restartContinueErrorTimer();
            isInErrorPersist = true;
            Log.d(TAG, "persist mode started");
        }
    }

    /**
     * This fires every delay_error_continue while in persist mode. It reports errors since the
     * last persist report and then rearms.
     */
    private synchronized void continueErrorPersist() {
        checkTotalAndContinueCounters();
        startSvcErrorPersist(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        restartContinueErrorTimer();
        isInErrorPersist = true;
        Log.d(TAG, "persist mode continued");
    }

    /**
     * The exit timer runs this once delay_error_exit has passed with no error. It sends the
     * cleared event with counts since the last persist report and stops the continue timer.
     */
    synchronized void stopErrorPersist() {
        checkTotalAndContinueCounters();
        startSvrErrorCleared(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        cancelErrorTimer(continueErrorsRunnable);
        isInErrorPersist = false;
        Log.d(TAG, "persist mode stopped");
    }








    /**
     * Start the Error Enter Time.
     */
    private void startEntryErrorTimer() {
        // A pending persist request is copied from the old runnable before that runnable is
        // cancelled, so replacing the timer keeps the request.
        boolean isPersistModeRequested = false;
        if (entryErrorsRunnable != null) {
            isPersistModeRequested = entryErrorsRunnable.isPersistModeRequested();
        }
        cancelErrorTimer(entryErrorsRunnable);

        entryErrorsRunnable = new EntryErrorsRunnable();

        if (isPersistModeRequested) {
            entryErrorsRunnable.requestPersistMode();
        }

        long delay = stream.configuration.getLong("delay_error_entry");
        errorHandler.postDelayed(entryErrorsRunnable, delay);
        Log.d(TAG, "EntryErrors: scheduled (" + delay + ")");
    }


    /**
     * Start the Error Continue Confirm Time.
     */
    private void restartContinueErrorTimer() {
        // A new runnable is created each time, so removeCallbacks on the old one removes only the
        // old post.
        cancelErrorTimer(continueErrorsRunnable);
        continueErrorsRunnable = new ContinueErrorsRunnable();

        long delay = stream.configuration.getLong("delay_error_continue");
        errorHandler.postDelayed(continueErrorsRunnable, delay);
        Log.d(TAG, "ContinueError: scheduled (" + delay + ")");
    }


    /**
     * Start the Error Exit Time.
     */
    private void restartExitErrorTimer() {
        cancelErrorTimer(exitErrorsRunnable);
        exitErrorsRunnable = new ExitErrorsRunnable();

        long delay = stream.configuration.getLong("delay_error_exit");
        errorHandler.postDelayed(exitErrorsRunnable, delay);
        Log.d(TAG, "ExitErrors: scheduled (" + delay + ")");
    }


    /**
     * Stop a started Error Enter Time.
     */
    private void cancelEnterErrorTimer() {
        // Unlike the exit and continue cancels, this also drops the reference, so a later
        // startEntryErrorTimer carries no persist request over.
        if (entryErrorsRunnable != null) {
            cancelErrorTimer(entryErrorsRunnable);
            entryErrorsRunnable = null;
        }
    }


    /**
     * Stop a started Error Exit Time.
     */
    void cancelExitErrorTimer() {
        if (exitErrorsRunnable != null) {
            cancelErrorTimer(exitErrorsRunnable);
        }
    }


    /**
     * Stop a started Error Continue Confirm Time.
     */
    private void cancelContinueErrorTimer() {
        if (continueErrorsRunnable != null) {
            cancelErrorTimer(continueErrorsRunnable);
        }
    }


    /**
     * Cancel a handler.
     *
     * @param runnable the error Runnable
     */
    private void cancelErrorTimer(Runnable runnable) {
        // removeCallbacks only drops posts that have not run yet.
        if (runnable != null) {
            Log.d(TAG, "Errors: " + runnable.getClass().getSimpleName() + " CANCELLED");

            errorHandler.removeCallbacks(runnable);
        }
    }


    /**
     * Starts the SlowStart timer. When this timer expires and playback has not started,
     * an end event and a NoService event are sent.
     */
    void startSlowStartTimer() {
        Log.d(TAG, "SlowStart: startSlowStartTimer() called");
        // Any earlier timer is cancelled, so at most one slow-start task is pending. A delay of 0
        // or less leaves the timer off.
        stopSlowStartTimer();
        long delay = stream.configuration.getLong("delay_slow_start");
        if (0 < delay) {
            slowStartTimersStarted = true;
            // A cancelled Timer cannot be scheduled again, so each start creates a new one.
            slowStartTimer = new Timer();
            slowStartTimer.schedule(new SlowStartTask(), delay);
        } else {
            Log.d(TAG, "SlowStart: SlowStartTimer does not started: error delay");
        }
    }


    /**
     * Cancels the SlowStart timer.
     */
    void stopSlowStartTimer() {
        Log.d(TAG, "SlowStart: stopSlowStartTimer() called");
        slowStartTimersStarted = false;
        if (slowStartTimer != null) {
            slowStartTimer.cancel();
            slowStartTimer.purge();
        }
    }

    /**
     * Timer task fired when the slow start delay expires.
     */
    private class SlowStartTask extends TimerTask {

        @Override
        public void run() {
            slowStartTimersStarted = false;
            // The task acts only if playback never started, no NoService event has gone out and a
            // media type is set. The end event is then queued before the NoService event.
            if (!stream.playback.playbackWasStarted && !noServiceErrorSent
                    && stream.playback.mediaType != null) {
                // Send end event and No Service event
                noServiceTime = System.currentTimeMillis();
                // PVR and NETWORK_PVR share one event code. LINEAR_CHANNEL, BROADCAST_CHANNEL and
                // any other type share another.
                switch (stream.playback.mediaType) {
                    case PVR:
                        EventQueue.getInstance().add(
                                EventsFactory.create(
                                        context,
                                        stream.configuration,
                                        391,
                                        System.currentTimeMillis(),
                                        null,
                                        stream.getRegisters()));
                        break;
                    case ON_DEMAND:
                        EventQueue.getInstance().add(
                                EventsFactory.create(
                                        context,
                                        stream.configuration,
                                        253,
                                        System.currentTimeMillis(),
                                        null,
                                        stream.getRegisters()));
                        break;
                    case NETWORK_PVR:
                        EventQueue.getInstance().add(
                                EventsFactory.create(
                                        context,
                                        stream.configuration,
                                        391,
                                        System.currentTimeMillis(),
                                        null,
                                        stream.getRegisters()));
                        break;
                    case LINEAR_CHANNEL:
                    default:
                        EventQueue.getInstance().add(
                                EventsFactory.create(
                                        context,
                                        stream.configuration,
                                        163,
                                        System.currentTimeMillis(),
                                        null,
                                        stream.getRegisters()));
                        break;
                    case BROADCAST_CHANNEL:
                        EventQueue.getInstance().add(
                                EventsFactory.create(
                                        context,
                                        stream.configuration,
                                        163,
                                        System.currentTimeMillis(),
                                        null,
                                        stream.getRegisters()));
                        break;
                }
                Log.d(TAG, "SlowStart: SlowStartTimer event added");
                // This uses the stream offset at the moment the task fires.
                StreamErrorHandler.this.sendNoServiceEvent(stream.offset);
            }
        }
    }

    /**
     * Resets counters and stream related variables used in error and stall handling.
     */
    void resetVariables() {
        // An active persist mode is ended with its cleared event before the counters are zeroed.
        if (isInErrorPersist) {
            stopErrorPersist();
        }
        stallTime = 0;
        frameErrorCount = 0;
        lastErrorStart = 0;
        // stopSlowStartTimer already clears slowStartTimersStarted. Dropping the reference means
        // the next start builds a new Timer.
        stopSlowStartTimer();
        slowStartTimer = null;
        slowStartTimersStarted = false;
        lastSingleErrorTime = 0;
        lastErrorType = 0;
        lastPlaybackErrorType = null;
        continueErrorCount = 0;
        inSecondErrorCount = 0;
        totalSecondsInError = 0;
        continueSecondsInError = 0;
        totalErrorCount = 0;
        lastErrorEventOffset = 0;

        // This cancels pending entry, exit and continue timers and pending single-error events,
        // and clears isEntryTimerScheduled. Persist mode was already ended above.
        cancelEnterErrorTimer();
        cancelExitErrorTimer();
        cancelContinueErrorTimer();
        errorHandler.removeCallbacksAndMessages(null);
        isEntryTimerScheduled = false;
        noServiceErrorSent = false;
        noServiceTime = 0;
        lastErrorsCount = 0;
    }

}
