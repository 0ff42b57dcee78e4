/*
 * Hosts a set-top-box web portal in a WebView and links it to native code in both directions.
 * newInstance stores the portal URL and two flags as fragment arguments, and onCreateView reads
 * them, configures the WebView, installs the web and chrome clients and exposes a StbJsAPI object
 * to page script as "androidstb". Native events reach the page as javascript: URLs that the fire*
 * and on* methods build and pass to loadUrl, which posts them to the WebView's thread. The host
 * context must implement OnWidgetPortalStbListener, which receives loading, page-finished and
 * error notifications. An uninstall needs onJsDeleteAppId before deleteAppOnActivityResult,
 * because the stored id is what gets sent back to the page.
 */
package com.evlazo.fokuson.widgetportal.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlazo.android.fokusonlibrary.api.AppsController;
import com.evlazo.android.fokusonlibrary.model.AppItem;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.fokuson.widgetportal.jsapi.StbJsAPI;
import com.evlazo.fokuson.widgetportal.jsapi.StbJsAPICallback;
import com.evlazo.fokuson.widgetportal.model.AppLifecycle;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;
import com.evlazo.fokuson.widgetportal.view.FokusOnWebview;
import com.evlazo.fokusonlibrary.android.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Widget portal fragment that is primary used of Android STB
 */
public class WidgetPortalStbFragment extends Fragment implements StbJsAPICallback {

    private static final String TAG = WidgetPortalStbFragment.class.getSimpleName();

    /**
     * Density factors chosen by convertWithScale: 1.0 when the device model is "hi3798mv200" and
     * 1.5 on every other model.
     */
    public static final float DENSITY_HDPI = 1.0f;
    public static final float DENSITY_XHDPI = 1.5f;
    private WebView mWidgetPortalWebView;
    private OnWidgetPortalStbListener mOnWidgetPortalStbListener;
    /**
     * Starts true but is overwritten in onCreateView from the arguments; when false, onPause and
     * onResume leave the page's timers running.
     */
    private boolean mSuspendWebViewOnPause = true;
    /**
     * Id of the pending uninstall request, set by onJsDeleteAppId and sent back and then cleared
     * to an empty string by deleteAppOnActivityResult.
     */
    private String mDeleteAppAsyncId;
    private String mWidgetPortalUrl;
    private WidgetPortalWebViewClient mWebViewClient;
    private WidgetPortalChromeClient mChromeClient;

    private static final String INTENT_KEY_WIDGET_PORTALURL = "INTENT_KEY_WIDGET_PORTALURL";
    private static final String INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE = "INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE";
    private static final String INTENT_KEY_PORTAL_CALLBACK_AVAILABLE = "INTENT_KEY_PORTAL_CALLBACK_AVAILABLE";
    /**
     * When false, onPageFinished never calls onWpWidgetPageFinishedLoaded on the listener.
     */
    private boolean mIsPortalLoadedCallbackAvailable = true;

    /**
     * The values go into the arguments Bundle rather than fields, so they are still there when the
     * framework recreates the fragment and onCreateView runs again.
     */
    public static WidgetPortalStbFragment newInstance(String portalUrl, boolean suspendWebViewOnPause, boolean isPortalLoadedCallbackAvailable){
        WidgetPortalStbFragment fragment = new WidgetPortalStbFragment();
        Bundle widgetFragmentBundle = new Bundle();
        widgetFragmentBundle.putString(INTENT_KEY_WIDGET_PORTALURL, portalUrl);
        widgetFragmentBundle.putBoolean(INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE, suspendWebViewOnPause);
        widgetFragmentBundle.putBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE, isPortalLoadedCallbackAvailable);
        fragment.setArguments(widgetFragmentBundle);

        return fragment;
    }

    /**
     * Starts with the defaults set in onCreateView and is replaced as a whole each time page
     * script calls onJsPropertiesSet.
     */
    private WidgetPortalProperties mWidgetPortalProperties;

    private AppsController mAppsController;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; create
     * instances through newInstance so the arguments are set.
     */
    public WidgetPortalStbFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API 23 the Context overload also runs, so this check keeps onAttachToContext from
        // running twice there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Deprecation fix
     * onAttachToContext fires when adding fragment to activity
     * @param context
     */
    private void onAttachToContext(Context context) {
        try {
            // A host that does not implement the listener makes the cast fail, which is rethrown
            // as IllegalArgumentException so attaching fails at once.
            mOnWidgetPortalStbListener = (OnWidgetPortalStbListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " does not implement the OnWidgetPortalFragmentListener interface");
        }
    }

    /**
     * Used to handle webview when user leaves/back to application
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mWidgetPortalWebView!= null) {
            // Timers are only resumed when onPause paused them; focus is requested on every resume
            // so remote key presses go to the page.
            if (mSuspendWebViewOnPause) {
                mWidgetPortalWebView.resumeTimers();
                mWidgetPortalWebView.onResume();
            }

            mWidgetPortalWebView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWidgetPortalWebView != null && mSuspendWebViewOnPause) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
            // one, which is why it is tied to the suspend flag.
            mWidgetPortalWebView.pauseTimers();
            mWidgetPortalWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWidgetPortalWebView != null) {
            // Loading a blank page before destroy stops the portal's scripts and media before the
            // WebView is torn down.
            mWidgetPortalWebView.loadUrl("about:blank");
            mWidgetPortalWebView.destroy();
        }
        Log.d(TAG, "onDestroy");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_widget_portal_stb, container, false);

        Bundle widgetFragmentBundle = getArguments();

        // Used by shouldInterceptRequest to serve app icons and banners from installed packages.
        mAppsController = AppsController.getInstance(getActivity());

        mWidgetPortalProperties = new WidgetPortalProperties();
        // Properties - default values
        mWidgetPortalProperties.setNativeBackEventSupport(false);
        mWidgetPortalProperties.setTypeDetailHlsPlayer(false);

        mWidgetPortalWebView = (FokusOnWebview) rootView.findViewById(R.id.widgetPortalWebView);
        mWidgetPortalWebView.requestFocus();

        // Reads the three values newInstance stored; mWidgetPortalUrl is later compared in
        // onPageFinished to detect when the portal itself has loaded.
        mWidgetPortalUrl = widgetFragmentBundle.getString(INTENT_KEY_WIDGET_PORTALURL);

        mSuspendWebViewOnPause = widgetFragmentBundle.getBoolean(INTENT_KEY_WIDGET_SUSPEND_ON_PAUSE);
        mIsPortalLoadedCallbackAvailable = widgetFragmentBundle.getBoolean(INTENT_KEY_PORTAL_CALLBACK_AVAILABLE);


        mWebViewClient = new WidgetPortalWebViewClient();
        mChromeClient = new WidgetPortalChromeClient();

        mWidgetPortalWebView.setWebViewClient(mWebViewClient);
        mWidgetPortalWebView.setWebChromeClient(mChromeClient);

        // Default settings
        mWidgetPortalWebView.getSettings().setJavaScriptEnabled(true); // Obligatory
        mWidgetPortalWebView.getSettings().setSupportZoom(false);
        mWidgetPortalWebView.getSettings().setLoadsImagesAutomatically(true);
        // The portal is fetched from the network every time rather than from the HTTP cache.
        mWidgetPortalWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        mWidgetPortalWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWidgetPortalWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWidgetPortalWebView.getSettings().setAllowContentAccess(true);

        if (Build.VERSION.SDK_INT >= 21){
            // Compatibility mode lets an HTTPS portal still load some plain HTTP resources.
            mWidgetPortalWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Page script calls StbJsAPI through the "androidstb" object; it gets this fragment as its
        // callback, so the onJs* methods below are driven from the page, on the WebView's
        // JavaScript bridge thread rather than the UI thread.
        mWidgetPortalWebView.addJavascriptInterface(new StbJsAPI(getActivity(), mOnWidgetPortalStbListener, this), "androidstb");
        mWidgetPortalWebView.getSettings().setUseWideViewPort(true);
        // A fully transparent background lets whatever is behind the WebView show through areas
        // the page leaves unpainted.
        mWidgetPortalWebView.setBackgroundColor(0x00000000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Enable debug console
            if(mOnWidgetPortalStbListener != null && mOnWidgetPortalStbListener.onWpIsDebug()){
                // This setting is static and turns on remote debugging for every WebView in the
                // app, not only this one.
                FokusOnWebview.setWebContentsDebuggingEnabled(true);
            }
        }

        mWidgetPortalWebView.requestFocus();

        return rootView;
    }

    /**
     * Delete app ID, example: com.android.apk
     * @param id
     */
    @Override
    public void onJsDeleteAppId(String id) {
        // Only stored here; the result is reported later when the host passes the uninstall
        // activity result to deleteAppOnActivityResult.
        mDeleteAppAsyncId = id;
    }

    /**
     * Used to response js events ASYNC
     * @param id related to event @ javascript side
     * @param success true/false
     * @param data data for portal
     */
    @Override
    public void onJsResponseAsync(String id, boolean success, String data) {
        // id and data are placed into the script as they are, so id must be a JavaScript literal
        // and data a JavaScript expression; success becomes 1 or -1. For example id "7", false and
        // "{}" run fokusEnv.device.responseAsync(7, -1, {}). The guard makes the call do nothing
        // when the portal script is not loaded.
        loadUrl(
                "javascript:if(typeof fokusEnv!==\"undefined\"&&fokusEnv.device&&fokusEnv.device.responseAsync){" +
                        "fokusEnv.device.responseAsync(" +
                        id + ", " + (success ? 1 : -1) + ", " + data + ")" +
                        "}");
    }

    // Used for JS callbacks to keep in sync property values
    @Override
    public void onJsPropertiesSet(WidgetPortalProperties props) {
        // Replaces the object built in onCreateView, so its default values no longer apply after
        // the first call.
        mWidgetPortalProperties = props;
    }

    public void onStateChanged(int state, long duration) {
        Log.d(TAG,"onStateChanged! " + state);
        // state and duration are placed into the script as plain numbers, for example state 3 and
        // duration 1200 give nativeAndroid.onPlayerStateChanged(3,1200).
        loadUrl("javascript:if(typeof nativeAndroid!==\"undefined\"){nativeAndroid.onPlayerStateChanged(" +
                state + "," + duration + ");}");
    }

    /**
     * Loads url in Widgetportal webview
     * @param url
     */
    public void loadUrl(final String url)
    {
        Log.d(TAG, "loadUrl: " + url);
        // The load is posted to the view's thread because callers such as the JavaScript bridge
        // run on other threads; the field is checked again inside the runnable because the post
        // runs later.
        if(mWidgetPortalWebView != null){
            mWidgetPortalWebView.post(() -> {
                if(mWidgetPortalWebView != null){
                    mWidgetPortalWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Call load url when we want to load specific portal screen. Handy when scripts already loaded
     * @param url
     */
    public void loadPortal(String url){
        // The listener is told about loading right after the load is queued, before the WebView
        // has actually started it.
        loadUrl(url);

        if(mOnWidgetPortalStbListener != null){
            mOnWidgetPortalStbListener.onWpOnPortalLoading();
        }
    }

    /**
     * Fires key event in web portal
     * @param keyEvent
     */
    public void fireKeyEvent(String keyEvent){
        // keyEvent is inserted without quoting, so it must be a JavaScript expression such as the
        // KeyEvent.KEY_PORTAL used by onHomeButtonIntentReceived.
        loadUrl("javascript:if(typeof fokusEnv!==\"undefined\"){" +
                "fokusEnv.eventManager.broadcastKeyEvent(new FokusOnEvent(" + keyEvent + "))" +
                "};");
    }

    /**
     * Fires on AppLifecycleStateChanged - used to inform portal about state changes
     * @param state to dispatch
     * @param extraParameters to send with event
     */
    public void fireOnAppLifeCycleEvent(AppLifecycle state, JSONObject extraParameters){
        // A null parameter object is sent as an empty object literal so the page always receives
        // two arguments.
        String params = (extraParameters != null ? extraParameters.toString() : "{}");

        loadUrl("javascript:if(typeof nativeAndroid!==\"undefined\"){"+
                "nativeAndroid.onAppLifecycleStateChanged(\"" + state.toString() + "\", " + params +  ")" +
                ";}");
    }

    /**
     * Fires assistant event in portal
     * @param command
     * @param value
     */
    public void fireAssistantEvent(String command, String value){
        // JSONObject.quote escapes quotes and control characters, so any command and value text
        // becomes a valid string literal inside the generated script.
        String assistantObject = "{\"command\":" + JSONObject.quote(command) + ", \"value\":" + JSONObject.quote(value) + "}";
        fireJsEvent("onAssistantCommandReceived", assistantObject, 1, "device");
    }

    /**
     * Fire command and data to deliver to katniss engine
     * @param command - action to be handled
     * @param data - optional params
     */
    public void fireKatnissEvent(String command, String data) {
        // Same quoting as fireAssistantEvent; the page receives an object with command and data
        // string fields.
        String katnissObject = "{\"command\":" + JSONObject.quote(command) + ", \"data\":" + JSONObject.quote(data) + "}";
        fireJsEvent("onKatnissCommand", katnissObject, 1, "device");
    }

    /**
     * Fires home button event in portal (KEY_PORTAL_EVENT)
     */
    public void onHomeButtonIntentReceived() {
        loadUrl("javascript:if(typeof fokusEnv!==\"undefined\"){" +
                "fokusEnv.eventManager.broadcastKeyEvent(new FokusOnEvent(KeyEvent.KEY_PORTAL));" +
                "}");
    }

    /**
     * Notify webportal about number of notifications in Notification Center
     * @param notificationCount
     */
    public void fireSystemNotificationCountUpdatedEvent(int notificationCount){
        // The count is written as a JSON number, for example 4 gives {"notificationcount": 4}.
        String notificationObject = "{\"notificationcount\": " + notificationCount + "}";
        fireJsEvent("onNativeSystemNotificationCountUpdated", notificationObject, 1, "device");
    }

    /**
     * Used to notify JS about specific event that happened on native side
     * @param event
     * @param data
     * @param delay
     * @param jsObject
     */
    private void fireJsEvent(String event, String data, int delay, String jsObject) {
        // data is wrapped in an array as the event argument list and jsObject names a property of
        // fokusEnv. For example event "onConnectionStateChanged", data {"state": "UP", "type":
        // "WIFI"}, delay 1 and "device" run fokusEnv.device.fireEvent("onConnectionStateChanged",
        // [{...}], 1), and only if fokusEnv.device.fireEvent exists.
        loadUrl(
                "javascript:if(typeof fokusEnv!==\"undefined\"&&fokusEnv." + jsObject + "&&fokusEnv." + jsObject + ".fireEvent){" +
                        "fokusEnv." + jsObject + ".fireEvent(\"" + event + "\", [" + data + "], " + delay + ");" +
                        "}");
    }

    /**
     * Gets url of portal this fragment handles
     * @return
     */
    public String getUrl(){
        return mWidgetPortalUrl;
    }

    /**
     * Scales a pixel value by a density factor chosen from the device model
     * @param value
     * @return Returns scaled value
     */
    private int convertWithScale(int value){
        // The product is truncated toward zero, so 100 gives 100 on hi3798mv200 and 150 elsewhere,
        // while 3 gives 4 elsewhere (4.5 truncated).
        float density = Build.MODEL.equalsIgnoreCase("hi3798mv200") ? DENSITY_HDPI : DENSITY_XHDPI;
        return (int)(value * density);
    }

    /**
     * Direclty calls portal with new network state
     * @param isActive
     * @param connectionType
     */
    public void onNetworkChangedEvent(boolean isActive, ConnectionType connectionType){
        Log.d(TAG,"onNetworkChangedEvent: " + isActive + " " + connectionType);

        String state = (isActive ? "UP" : "DOWN");
        // connectionType must be non-null because its enum constant name is sent as the type
        // string.
        String networkObject = "{\"state\": \"" + state  + "\", \"type\": \"" + connectionType.name() + "\"}";
        fireJsEvent("onConnectionStateChanged", networkObject, 1, "device");
    }

    public void deleteAppOnActivityResult(int resultCode) {
        // Each activity result maps to a success flag and a reason for the page: OK succeeds,
        // CANCELED reports a user cancel, and any other code reports an unknown failure.
        if  (resultCode == Activity.RESULT_OK) {
            onJsResponseAsync(mDeleteAppAsyncId, true, "{\"success\": true, \"reason\":\"\"}");
        } else if (resultCode == Activity.RESULT_CANCELED){
            onJsResponseAsync(mDeleteAppAsyncId, false, "{\"success\": false, \"reason\":\"uninstall_user_cancelled\"}");
        } else {
            onJsResponseAsync(mDeleteAppAsyncId, false, "{\"success\": false, \"reason\":\"uninstall_failed_unknown\"}");
        }
        // Clearing the id after the reply marks the uninstall request as answered.
        mDeleteAppAsyncId="";
    }

    /**
     * Used to notify web portal if application list has changed on android side
     * @param appItemList
     */
    public void onAppListChanged(List<AppItem> appItemList) {
        // Only AppItem fields marked with Gson's @Expose annotation are serialised into the list
        // sent to the page.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String toSend = gson.toJson(appItemList);

        // Unlike fireJsEvent, this guard only checks that fokusEnv.device exists, not that its
        // fireEvent function does.
        loadUrl("javascript:if(typeof fokusEnv!==\"undefined\"&&fokusEnv.device){" +
                "fokusEnv.device.fireEvent(\"onAppListChanged\", [" + toSend + "], 1)" +
                "};");
    }

    /**
     * Webviewclient used in WidgetPortalFragment, overriden methods can be found from:
     * https://developer.android.com/reference/android/webkit/WebViewClient.html
     */
    private class WidgetPortalWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished: " + url + " " + view.getOriginalUrl());

            // Only a finished load whose original URL equals the portal URL counts, so navigations
            // to other pages do not report the portal as loaded.
            if(mIsPortalLoadedCallbackAvailable && view.getOriginalUrl() != null && view.getOriginalUrl().equals(mWidgetPortalUrl)){
                // The listener is called through runOnUiThread so host code runs on the main
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( WidgetPortalStbFragment.this.mOnWidgetPortalStbListener != null){
                            WidgetPortalStbFragment.this.mOnWidgetPortalStbListener.onWpWidgetPageFinishedLoaded();
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl) {
            // Older error callback; it is also reached from the newer overload below, so
            // main-frame errors are reported to the listener by error code.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG,"onReceivedError (Errorcode: " + errorCode  + ", description: " + description  + ", failingurl: " + failingUrl  + ")");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( WidgetPortalStbFragment.this.mOnWidgetPortalStbListener != null){
                        WidgetPortalStbFragment.this.mOnWidgetPortalStbListener.onWpError(errorCode);
                    }
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
            Log.d(TAG,"onReceivedError");
            // Sub-resource failures such as a missing image are only logged, so just main-frame
            // errors reach the listener.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();

            // App icon and banner requests are served from the installed apps
            if(url.contains("http://androidplatform.net")) {

                // The "id" query parameter carries the package name whose icon or banner the
                // controller returns as the response.
                if(url.contains("/icon")) {
                    String pkg_name = request.getUrl().getQueryParameter("id");
                    return mAppsController.getAppIconWebResourceResponse(pkg_name);

                } else if (url.contains("/banner")) {
                    String pkg_name = request.getUrl().getQueryParameter("id");
                    return mAppsController.getAppBannerWebResourceResponse(pkg_name);
                }
            }
            // Returning null lets the WebView load every other request from the network as usual.
            return null;
        }
    }

    /**
     * WebChromeClient used in WidgetPortalFragment, overriden methods can be found from:
     * https://developer.android.com/reference/android/webkit/WebChromeClient.html
     */
    private class WidgetPortalChromeClient extends WebChromeClient {

        /**
         * Empty override; load progress is ignored.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) { /* No action required atm */ }

        /**
         * Used to signal messages to debug console from JS (Chrome debugging)
         * @param consoleMessage
         * @return
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG,"FoLog: onConsoleMessage " + consoleMessage.message() + " From line " +
                    consoleMessage.lineNumber() + " of " +
                    consoleMessage.sourceId() + ", sourceId: " +
                    consoleMessage.sourceId());
            // Returning true marks the message as handled after it has been written to the log.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "FoLog: OnJsAlert: " + message + " url: " + url);
            // Confirming at once ends the page's alert call without showing a dialog, so the
            // script does not stay blocked waiting for a user reply.
            result.confirm();
            return true;
        }
    }
}
