package com.evlazo.android.activity.hybridviews;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evlazo.android.R;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper shared by the tests that run a job from the portal page: the main screen started as
 * the start-up screen starts it, the object its web view registered as window.Android, and the
 * answers the app sends back into the page.
 */
public class MainScreen {

    public final ActivityController<MainHybridMultiscreenActivity> controller;
    public final MainHybridMultiscreenActivity activity;
    public final WebView webView;
    public final MultiscreenJsAPI page;

    public MainScreen() {
        controller = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        activity = controller.get();
        idle();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
        page = (MultiscreenJsAPI) Shadows.shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The last javascript: call the app sent into the page. */
    public String lastCall() {
        idle();
        return Shadows.shadowOf(webView).getLastLoadedUrl();
    }

    /** The data of the last answer, which must be the successful answer to the call with this id. */
    public String answerData(String callId) {
        String call = lastCall();
        String prefix = "responseAsync(" + callId + ", 1, ";
        if (!call.contains(prefix)) throw new AssertionError("no successful answer to " + callId + ": " + call);
        return call.substring(call.indexOf(prefix) + prefix.length(), call.lastIndexOf(")}"));
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
