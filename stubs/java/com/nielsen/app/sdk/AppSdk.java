/*
 * Stand-in for AppSdk of the Nielsen App SDK (a measurement SDK that is not served here). Written
 * from its callers: AnalyticsImplNielsen and NielsenPlayerPositionSender. It sends nothing: every
 * call it is handed is kept, in order, in one in-memory list for the process, read with getCalls().
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entries of getCalls(): "AppSdk {config}", "play {channelInfo}", "loadMetadata {metadata}",
 * "setPlayheadPosition <seconds>", "stop", "end".
 */
public class AppSdk {

    private static final String TAG = "AppSdk";

    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        keep("AppSdk " + config);
    }

    /**
     * The stand-in has no opt-out page, so the URL is empty.
     */
    public String userOptOutURLString() {
        return "";
    }

    public void play(JSONObject channelInfo) {
        keep("play " + channelInfo);
    }

    public void loadMetadata(JSONObject contentMetadata) {
        keep("loadMetadata " + contentMetadata);
    }

    public void setPlayheadPosition(long seconds) {
        keep("setPlayheadPosition " + seconds);
    }

    public void stop() {
        keep("stop");
    }

    public void end() {
        keep("end");
    }

    /**
     * Every call handed to any AppSdk of this process so far, oldest first.
     */
    public static List<String> getCalls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    private void keep(String call) {
        Log.d(TAG, call);
        sCalls.add(call);
    }
}
