package com.evlazo.android.service;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts and keeps the last one, so it can be cancelled again.
 */
public class ToastService {

    private Toast mToast;

    /**
     * Shows a toast. A toast still on screen from an earlier call is cancelled first.
     *
     * @param context  the context.
     * @param text     the text to show.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void showToast(Context context, String text, int duration) {
        cancelToast();
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }

    /**
     * Cancels the last toast shown, if any.
     */
    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
