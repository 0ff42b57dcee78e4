/*
 * Keeps two boolean flags, sending-in-progress and finished-with-crash, in a private
 * SharedPreferences file named after the app package, behind one lazily created shared instance;
 * NetworkManager.sendCollectedData reads and writes the first flag.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.SharedPreferences;

class Preferences {

    private SharedPreferences settings;

    private static final String KEY_SENDING_IN_PROGRESS = "sending_in_progress";
    private static final String KEY_FINISHED_WITH_CRASH = "finished_with_crash";

    private static volatile Preferences instance;

    public Preferences(Context context) {
        settings = context.getSharedPreferences(context.getPackageName() + ".myverspective.vdc", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; the context from the
     * first call picks the file, and contexts passed on later calls are ignored.
     */
    static Preferences getInstance(Context context) {
        Preferences localInstance = instance;
        if (localInstance == null) {
            synchronized (Preferences.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Preferences(context);
                }
            }
        }
        return localInstance;
    }

    boolean isSendingInProgress() {
        return settings.getBoolean(KEY_SENDING_IN_PROGRESS, false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * following isSendingInProgress() already sees the new value.
     */
    void setSendingInProgress(boolean inProgress) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SENDING_IN_PROGRESS, inProgress);
        editor.apply();
    }

    boolean isFinishedWithCrash() {
        return settings.getBoolean(KEY_FINISHED_WITH_CRASH, false);
    }

    void setFinishedWithCrash(boolean finishedWithCrash) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_FINISHED_WITH_CRASH, finishedWithCrash);
        editor.apply();
    }
}
