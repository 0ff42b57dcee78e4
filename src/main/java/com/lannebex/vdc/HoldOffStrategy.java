/*
 * Runs an action repeatedly until the caller's retry test says stop or an attempt limit is
 * reached. Between attempts it blocks the calling thread with a delay that grows linearly per
 * attempt up to a cap. The caller supplies both the work and the retry decision through
 * RetryAction and gets back the result of the last attempt.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

final class HoldOffStrategy<T> {

    interface RetryAction<T> {

        T perform();
        /**
         * Receives the number of attempts made so far, starting at 1, together with the latest
         * result.
         */
        boolean shouldRetry(int retryCount, T result);

    }

    private final Context context;
    private final Configuration configuration;
    private final String title;
    private final long holdOff;
    private final long holdOffLimit;
    /**
     * Maximum number of attempts; zero or a negative value means no limit.
     */
    private int retryCount;

    public HoldOffStrategy(Context context, Configuration configuration, String title, long holdOff, long holdOffLimit, int retryCount) {
        this.context = context;
        this.configuration = configuration;
        this.title = title;
        this.holdOff = holdOff;
        this.holdOffLimit = holdOffLimit;
        this.retryCount = retryCount;
    }

    /**
     * Returns the result of the last perform call, whether or not that attempt succeeded.
     */
    T performAction(RetryAction<T> retryAction) {
        T result = null;
        int count = 0;
        boolean shouldRetry = false;
        do {
            Log.d("MonitorLoginSteps", title + " action attempt=" + count);

            result = retryAction.perform();

            ++count;
            boolean limitReached = isLimitReached(count);
            if (limitReached) {
                Log.d("MonitorLoginSteps", title + " cancelled because limit reached");
            }
            // The limit is checked first, so shouldRetry is not consulted on the final allowed
            // attempt; with a limit of 3, the action runs at most three times and sleeps twice.
            shouldRetry = !limitReached && retryAction.shouldRetry(count, result);

            if (shouldRetry) {
                sleep(count);
                MonitorLog.communications(context, configuration, title + " RETRIED: " + Integer.toString(count));
            }

        } while (shouldRetry);

        return result;
    }

    private void sleep(int retryCount) {
        // The delay grows by holdOff per attempt and is capped: with holdOff 500 and a limit of
        // 2000, the waits are 500, 1000, 1500, 2000 and then 2000 ms.
        long holdOffTime = holdOff * retryCount;
        if (holdOffTime > holdOffLimit) {
            holdOffTime = holdOffLimit;
        }
        MonitorLog.communications(context, configuration, title + " HOLDOFF: " + Long.toString(holdOffTime) + " ms");
        Log.d("MonitorLoginSteps", title + " holdoff sleep " + holdOffTime + " (limit=" + holdOffLimit + ")");
        SystemClock.sleep(holdOffTime);
    }

    private boolean isLimitReached(final int retryCount) {
        return (this.retryCount > 0) && (retryCount >= this.retryCount);
    }

}
