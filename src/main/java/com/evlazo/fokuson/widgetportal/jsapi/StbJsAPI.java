/*
 * Connects the JavaScript of a WebView portal to the native set-top box code through methods
 * marked @JavascriptInterface. Most methods forward the call to the OnWidgetPortalStbListener
 * given at construction, and a few answer straight from android.os.Build. Calls that act on
 * playback, UI or stored values are posted to the activity's UI thread, because the WebView calls
 * bridge methods on a separate thread. Getters call the listener right away and return its value,
 * or a fixed default such as "", 0, false or -1 when there is no listener. Requests that carry an
 * id from the page answer later through StbJsAPICallback.onJsResponseAsync with a success flag and
 * a JSON payload string.
 */
package com.evlazo.fokuson.widgetportal.jsapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.fokusonlibrary.api.AppsController;
import com.evlazo.android.fokusonlibrary.model.AppItem;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.model.AppLifecycle;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalStbListener;
import com.evlazo.fokuson.widgetportal.service.WidgetPortalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StbJsAPI {
    /**
     * Scale factors that convertWithScale applies to page coordinates: 1.0 on the one model it
     * checks for, 1.5 on every other device.
     */
    public static final float DENSITY_HDPI = 1.0f;
    public static final float DENSITY_XHDPI = 1.5f;
    private static final String TAG = "StbJsAPI";
    /**
     * Target of nearly every call. Most methods check it for null and fall back to a default, but
     * several getters near the end of the class call it without a check, so those need a non-null
     * listener from the constructor.
     */
    private OnWidgetPortalStbListener mOnWidgetPortalStbListener;
    private Context mContext;
    private Activity mActivity;
    /**
     * Receives the asynchronous answers, keyed by the id the page sent, and the parsed portal
     * properties. No method checks it for null, so the constructor must be given a non-null
     * callback.
     */
    private StbJsAPICallback mCallback;

    /**
     * Stores the activity twice, once as the Activity used for runOnUiThread and startActivity,
     * and once as the Context.
     */
    public StbJsAPI(Activity activity, OnWidgetPortalStbListener onWidgetPortalStbListener,
                    StbJsAPICallback callback) {
        mActivity = activity;
        mOnWidgetPortalStbListener = onWidgetPortalStbListener;
        mContext = activity;
        mCallback = callback;
    }

    private Activity getActivity() {
        return mActivity;
    }

    /**
     * A URL counts as openable only if URLUtil.isValidUrl accepts its scheme prefix and
     * Patterns.WEB_URL matches the whole string. A bare word with no scheme fails the first test
     * and is rejected before the pattern is tried.
     */
    private static boolean isOpenableExternalUrl(String url) {
        return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Chooses the factor by comparing Build.MODEL without regard to case, multiplies, and
     * truncates with the int cast. For example, 101 becomes 151.5 and then 151 on a 1.5 device,
     * and stays 101 on the matched model.
     */
    private int convertWithScale(int value) {
        // If device is Hisilicon, set density to 1.0
        float density = android.os.Build.MODEL.equalsIgnoreCase("hi3798mv200")
                ? DENSITY_HDPI : DENSITY_XHDPI;
        // The cast drops the fraction rather than rounding, so odd inputs lose half a pixel at the
        // 1.5 factor.
        return (int)(value * density);
    }

    @JavascriptInterface
    public void onPortalLoaded() {
        // The outer check skips posting a Runnable when there is no listener. The inner check
        // repeats it at the moment the Runnable runs on the UI thread.
        if (mOnWidgetPortalStbListener != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalStbListener != null) {
                    mOnWidgetPortalStbListener.onWpOnPortalLoaded();
                }
            });
        }
    }

    /**
     * Returns 0 as soon as the work is posted, before the listener has run, so the value does not
     * report whether stopping succeeded. pause and the play overloads follow the same pattern.
     */
    @JavascriptInterface
    public int stop() {
        Log.d(TAG, "Stop");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpStop();
            }
        });
        return 0;
    }

    @JavascriptInterface
    public int pause() {
        Log.d(TAG, "Pause");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpPause();
            }
        });
        return 0;
    }

    /**
     * Passes the URL to the listener unchanged. The two-argument overload also passes an options
     * string that is never parsed here.
     */
    @JavascriptInterface
    public int play(final String url) {
        Log.d(TAG, "play url: " + url);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpPlay(url);
            }
        });
        return 0;
    }

    @JavascriptInterface
    public int play(final String url, final String options) {
        Log.d(TAG, "play url: " + url + " options: " + options);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpPlay(url, options);
            }
        });
        return 0;
    }

    /**
     * Always returns true. The position is handed to the listener as given, with no check on its
     * range.
     */
    @JavascriptInterface
    public boolean resume(final long pos) {
        Log.d(TAG, "resume: " + pos);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpResume(pos);
            }
        });
        return true;
    }

    /**
     * Parses the JSON object with Gson into a HashMap and calls the listener directly on the
     * bridge thread, not through runOnUiThread. Gson builds the value types from the JSON, so only
     * string values come out as Strings.
     */
    @JavascriptInterface
    public void setDrmInfo(final String jsonDrmInfo) {
        Gson gson = new Gson();
        Map<String, String> map = gson.fromJson(jsonDrmInfo, new HashMap<String, String>().getClass());
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWidgetPortalSetDrmInfo(map);
        }
    }

    /**
     * Scales all four page values before posting them, so the listener receives device pixels. For
     * example, 0, 0, 1280, 720 becomes 0, 0, 1920, 1080 at the 1.5 factor. The log line prints the
     * raw values together with the display density, which is not used in the scaling.
     */
    @JavascriptInterface
    public void setVideoPosition(int x, int y, int width, int height) {
        Log.d(TAG, "SetVideo: " + y + ", " + x + ", " + width + ", " + height + ", " + getActivity().getResources().getDisplayMetrics().density);
        final int intX = convertWithScale(x);
        final int intY = convertWithScale(y);
        final int intWidth = convertWithScale(width);
        final int intHeight = convertWithScale(height);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetVideo(intX, intY, intWidth, intHeight);
            }
        });
    }

    @JavascriptInterface
    public void setVideoFullScreen() {
        Log.d(TAG, "fullscreen");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpVideoFullScreen();
            }
        });
    }

    /**
     * Lowercases the listener's answer. A null from the listener is returned as null, and "" is
     * returned only when there is no listener.
     */
    @JavascriptInterface
    public String getMacAddress() {
        if (mOnWidgetPortalStbListener != null) {
            String ret = mOnWidgetPortalStbListener.onWpGetMacAddress();
            Log.d(TAG, "GetMacAddress: " + ret);
            if (ret != null) {
                ret = ret.toLowerCase();
            }
            return ret;
        }
        return "";
    }

    /**
     * Only checks whether the "url" member of the data object would pass isOpenableExternalUrl,
     * and answers through the callback with that result and an empty "{}" payload. A missing "url"
     * member or data that is not valid JSON both answer false.
     */
    @JavascriptInterface
    public void canOpenExternalDeeplink(final String id, String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            if (jsonData.has("url")) {
                String url = jsonData.getString("url");
                boolean canOpen = isOpenableExternalUrl(url);
                mCallback.onJsResponseAsync(id, canOpen, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException with id: " + id + " data: " + data, ex);
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    /**
     * Validates the URL first, then starts an ACTION_VIEW intent with CATEGORY_BROWSABLE. True is
     * sent only after startActivity returns. If no installed activity can handle the URI, the
     * ActivityNotFoundException is caught and false is sent. Invalid JSON or a failed URL check
     * also answers false.
     */
    @JavascriptInterface
    public void openExternalDeeplink(final String id, String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            if (jsonData.has("url") && isOpenableExternalUrl(jsonData.getString("url"))) {
                String url = jsonData.getString("url");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                mActivity.startActivity(intent);
                mCallback.onJsResponseAsync(id, true, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "No activity found with id: " + id + " data: " + data, ex);
            mCallback.onJsResponseAsync(id, false, "{}");
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException with id: " + id + " data: " + data, ex);
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    /**
     * Calls the listener without a null check.
     */
    @JavascriptInterface
    public String getIpAddress() {
        return mOnWidgetPortalStbListener.onWpGetIpAddress();
    }

    /**
     * Returns the platform's build display string as is.
     */
    @JavascriptInterface
    public String getDisplay() {
        String ret = android.os.Build.DISPLAY;
        Log.d(TAG, "GetDisplay: " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getDevice() {
        String ret = android.os.Build.DEVICE;
        Log.d(TAG, "GetDevice: " + ret);
        return ret;
    }

    /**
     * Prefers the listener's model name and falls back to Build.MODEL only when there is no
     * listener. getName uses the same fallback.
     */
    @JavascriptInterface
    public String getModel() {
        if (mOnWidgetPortalStbListener != null) {
            String ret = mOnWidgetPortalStbListener.onWpGetModel();
            Log.d(TAG, "GetModel: " + ret);
            return ret;
        } else {
            return android.os.Build.MODEL;
        }
    }

    @JavascriptInterface
    public String getManufacturer() {
        String ret = android.os.Build.MANUFACTURER;
        Log.d(TAG, "GetManufaturer: " + ret);
        return ret;
    }

    /**
     * Limits the version name to 32 characters. A 40-character name keeps its first 32 characters,
     * and a null from the listener is returned as null.
     */
    @JavascriptInterface
    public String getBuildVersion() {
        if (mOnWidgetPortalStbListener != null) {
            String ret = mOnWidgetPortalStbListener.onWpGetVersionName();
            if (ret != null && ret.length() > 32) {
                ret = ret.substring(0, 32);
            }
            return ret;
        }
        return "";
    }

    /**
     * Returns the bootloader version from Build.BOOTLOADER.
     */
    @JavascriptInterface
    public String getBootImage() {
        return android.os.Build.BOOTLOADER;
    }

    @JavascriptInterface
    public String getSerialNumber() {
        if (mOnWidgetPortalStbListener != null) {
            String ret = mOnWidgetPortalStbListener.onWpGetSerial();
            Log.d(TAG, "GetSerialNumber: " + ret);
            return ret;
        } else {
            return "";
        }
    }

    /**
     * Builds the string by concatenation, so release "9" is returned as "Android 9".
     */
    @JavascriptInterface
    public String getFirmwareVersion() {
        String ret = "" + android.os.Build.VERSION.RELEASE;
        Log.d(TAG, "GetFirmwareVersion: " + ret);
        return "Android " + ret;
    }

    /**
     * Malformed JSON is only logged, and onJsPropertiesSet is not called. A null argument makes
     * Gson return null, and that null is passed on to the callback.
     */
    @JavascriptInterface
    public void setWidgetPortalProperties(String jsonObject) {
        Log.d(TAG, "setWidgetPortalProperties");
        Gson gson = new Gson();
        try {
            WidgetPortalProperties obj = gson.fromJson(jsonObject, WidgetPortalProperties.class);
            mCallback.onJsPropertiesSet(obj);
        } catch (JsonSyntaxException ex) {
            Log.d(TAG, "The properties was syntactically incorrect", ex);
        }
    }

    @JavascriptInterface
    public String getBuildDate() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpGetBuildTime();
        }
        return "";
    }

    /**
     * Returns the listener's value as given, in whatever unit the listener uses, and 0 without a
     * listener. getPosition works the same way.
     */
    @JavascriptInterface
    public long getDuration() {
        if (mOnWidgetPortalStbListener != null) {
            long ret = mOnWidgetPortalStbListener.onWpGetDuration();
            Log.d(TAG, "onWidgetPortalFragmentGetDuration: " + ret);
            return ret;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public long getPosition() {
        if (mOnWidgetPortalStbListener != null) {
            long ret = mOnWidgetPortalStbListener.onWpGetPosition();
            Log.d(TAG, "Get position: " + ret);
            return ret;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void gotoPosition(int value) {
        Log.d(TAG, "gotoPosition: " + value);
    }

    /**
     * Returns the listener's result, so the page learns whether the rate was accepted. Returns
     * false without a listener. rewind mirrors this method.
     */
    @JavascriptInterface
    public boolean fastForward(int rate) {
        Log.d(TAG, "FastForward: " + rate);
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpFastForward(rate);
        }
        return false;
    }

    @JavascriptInterface
    public boolean rewind(int rate) {
        Log.d(TAG, "Rewind: "  + rate);
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpRewind(rate);
        }
        return false;
    }

    /**
     * Hands the page's level and message to WidgetPortalLogger, which takes them in the reverse
     * order.
     */
    @JavascriptInterface
    public void log(final String msg, final int level) {
        WidgetPortalLogger.Log(level, msg);
    }

    @JavascriptInterface
    public String getTypeDetail() {
        if (mOnWidgetPortalStbListener != null) {
            String ret = mOnWidgetPortalStbListener.onWpGetTypeDetail();
            Log.d(TAG, "Get Type Detail: " + ret);
            return ret;
        } else {
            return "";
        }
    }

    /**
     * Posts the store to the UI thread. Because the post may not have run yet, a getValue right
     * after this call can be answered before the new value is stored.
     */
    @JavascriptInterface
    public void setValue(final String keyString, final String valueString) {
        Log.d(TAG, "Storing key:" + keyString + " value:" + valueString);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetValue(keyString, valueString);
            }
        });
    }

    /**
     * Reads synchronously on the bridge thread and passes "" as the listener's default. The result
     * is also "" when there is no listener.
     */
    @JavascriptInterface
    public String getValue(String keyString) {
        String value = "";
        if (mOnWidgetPortalStbListener != null) {
            value = mOnWidgetPortalStbListener.onWpGetValue(keyString, "");
        }
        Log.d(TAG, "Get value. Key: " + keyString + ", value: " + value);
        return value;
    }

    @JavascriptInterface
    public boolean supportsTimeshift() {
        if (mOnWidgetPortalStbListener != null) {
            boolean ret = mOnWidgetPortalStbListener.onWpIsTimeshiftSupported();
            Log.d(TAG, "supportsTimeshift: " + ret);
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Returns the listener's network id, or "" when there is no listener.
     */
    @JavascriptInterface
    public String getOTTNetworkID() {
        if (mOnWidgetPortalStbListener != null) {
            Log.d(TAG, "onWidgetPortalFragmentGetOTTNetworkID");
            return mOnWidgetPortalStbListener.onWpGetOTTNetworkID();
        } else {
            return "";
        }
    }

    /**
     * Returns true as soon as the request is posted, whatever the listener does. The language and
     * caption setters below follow the same pattern.
     */
    @JavascriptInterface
    public boolean openDebugSettings() {
        Log.d(TAG, "openDebugSettings");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpOpenDebugSettings();
            }
        });
        return true;
    }

    @JavascriptInterface
    public void showDebugConsole() {
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpShowDebugConsole();
            }
        });
    }
    
    @JavascriptInterface
    public boolean setCloseCaption(final String language) {
        Log.d(TAG, "setCloseCaption " + language);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetClosedCaption(language);
            }
        });
        return true;
    }

    /**
     * The one-argument overload below sends "" as the secondary language, so both overloads reach
     * the same listener method.
     */
    @JavascriptInterface
    public boolean setSubtitleLanguage(final String language, String secondaryLanguage) {
        Log.d(TAG, "setSubtitleLanguage: " + language + ", " + secondaryLanguage);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetSubtitleLanguage(language, secondaryLanguage);
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean setSubtitleLanguage(final String language) {
        Log.d(TAG, "setSubtitleLanguage: " + language);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetSubtitleLanguage(language, "");
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean isCloseCaptionsSupported() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpIsCloseCaptionSupported();
        }
        return false;
    }

    @JavascriptInterface
    public boolean isSubtitlesSupported() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpIsSubtitlesSupported();
        }
        return false;
    }
    
    @JavascriptInterface
    public boolean setAudioLanguage(final String language, String secondaryLanguage) {
        Log.d(TAG, "setAudioLanguage: " + language  + ", " + secondaryLanguage);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetAudioLanguage(language, secondaryLanguage);
            }
        });
        return true;
    }
    
    /**
     * enableSubtitles and disableSubtitles both call onWpSubtitleEnabled, with true and false
     * respectively.
     */
    @JavascriptInterface
    public boolean enableSubtitles() {
        Log.d(TAG, "enableSubtitles");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSubtitleEnabled(true);
            }
        });
        return true;
    }

    /**
     * The teletext switch runs on the UI thread. The query isTeletextInStream runs directly on the
     * bridge thread.
     */
    @JavascriptInterface
    public boolean enableTeletext() {
        Log.d(TAG, "enableTeletext");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpEnableTeletext();
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean disableTeletext() {
        Log.d(TAG, "disableTeletext");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpDisableTeletext();
            }
        });
        return true;
    }
    
    /**
     * Calls the listener without a null check.
     */
    @JavascriptInterface
    public boolean isTeletextInStream() {
        Log.d(TAG, "isTeletextInStream");
        return mOnWidgetPortalStbListener.isTeletextInStream();
    }

    @JavascriptInterface
    public boolean disableSubtitles() {
        Log.d(TAG, "disableSubtitles");
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSubtitleEnabled(false);
            }
        });
        return true;
    }

    /**
     * Passes the format code through unchanged. This method does not interpret the number.
     */
    @JavascriptInterface
    public void setAspectFormat(final int format) {
        Log.d(TAG, "setAspectFormat: " + format);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpSetTvFormat(format);
            }
        });
    }

    @JavascriptInterface
    public void exitApp() {
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                mOnWidgetPortalStbListener.onWpOnExitApp();
            }
        });
    }

    /**
     * Runs on the bridge thread, not the UI thread. loadBrowserUrl reuses the same listener method
     * with "" for the title and the MIME type.
     */
    @JavascriptInterface
    public void loadExternalUri(String uri, String title, String mimeType) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpLoadExternalUri(uri, title, mimeType);
        }
    }

    @JavascriptInterface
    public void loadBrowserUrl(String url) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpLoadExternalUri(url, "", "");
        }
    }

    @JavascriptInterface
    public String getName() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpGetName();
        } else {
            return android.os.Build.MODEL;
        }
    }

    /**
     * Reads the package name from "appId" and uses "" when the member is missing. A false result
     * is answered at once with reason uninstall_app_not_found. On success the method calls
     * onJsDeleteAppId(id) and sends no response here. Without a listener, neither callback is
     * invoked.
     */
    @JavascriptInterface
    public void deleteApp(final String id, final String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String packageName = "";
            if (jsonData.has("appId")) {
                packageName = jsonData.getString("appId");
            }
            if (mOnWidgetPortalStbListener != null) {
                if (!mOnWidgetPortalStbListener.onWpDeleteApp(packageName)) {
                    mCallback.onJsResponseAsync(id, false,
                            "{\"success\": false, \"reason\":\"uninstall_app_not_found\"}");
                } else {
                    mCallback.onJsDeleteAppId(id);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException", ex);
            mCallback.onJsResponseAsync(id, false,
                    "{\"success\": false, \"reason\":\"uninstall_could_not_parse_command\"}");
        }
    }

    /**
     * Answers with {"success": true} or {"success": false} depending on the listener. Unparsable
     * data also answers false. Without a listener, no answer is sent.
     */
    @JavascriptInterface
    public void launchApp(final String id, final String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String packageName = "";
            if (jsonData.has("appId")) {
                packageName = jsonData.getString("appId");
            }

            if (mOnWidgetPortalStbListener != null) {
                if (mOnWidgetPortalStbListener.onWpLaunchApp(packageName)) {
                    mCallback.onJsResponseAsync(id, true, "{\"success\": true}");
                } else {
                    mCallback.onJsResponseAsync(id, false, "{\"success\": false}");
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException with id: " + id + " data: " + data, ex);
            mCallback.onJsResponseAsync(id, false, "{\"success\": false}");
        }
    }

    @JavascriptInterface
    public void getAppList(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpGetAppList(new AppsController.OnAppControllerAppListCallback() {
                @Override
                public void onAppListLoaded(List<AppItem> appList) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    String appListJson = gson.toJson(appList);
                    mCallback.onJsResponseAsync(id, true, appListJson);
                }
            });
        } else {
            Log.e(TAG, "Apps not loaded");
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    /**
     * Returns -1 when there is no listener, a value that tells the page no version is known.
     */
    @JavascriptInterface
    public int appSupportVersion() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpAppSupportVersion();
        } else {
            return -1;
        }
    }

    @JavascriptInterface
    public String getSubtitles(boolean asObject) {
        if (mOnWidgetPortalStbListener != null) {
            List<FoMediaPlayerSubtitle> subtitles = mOnWidgetPortalStbListener.onWpGetSubtitles();
            if (asObject) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                return gson.toJson(subtitles);
            } else {
                JSONArray jsonSubtitles = new JSONArray();
                for (FoMediaPlayerSubtitle s : subtitles) {
                    jsonSubtitles.put(s.getName());
                }
                return jsonSubtitles.toString();
            }
        } else {
            return "[]";
        }
    }

    /**
     * Uses the same two output forms as getSubtitles, applied to audio tracks.
     */
    @JavascriptInterface
    public String getAudioTracks(boolean asObject) {
        if (mOnWidgetPortalStbListener != null) {
            List<FoMediaPlayerAudioTrack> audioTracks = mOnWidgetPortalStbListener.onWpGetAudioTracks();
            if (asObject) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                return gson.toJson(audioTracks);
            } else {
                JSONArray jsonAudioTracks = new JSONArray();
                for (FoMediaPlayerAudioTrack atr : audioTracks) {
                    jsonAudioTracks.put(atr.getName());
                }
                return jsonAudioTracks.toString();
            }
        } else {
            return "[]";
        }
    }

    /**
     * Opens the system settings screen with request code 10001. Any result comes back through the
     * activity's onActivityResult.
     */
    @JavascriptInterface
    public void openNativeSettings() {
        Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        mActivity.startActivityForResult(settings, 10001);
    }

    /**
     * Requests the app list through onWpGetAppList, exactly as getAppList does, and also logs the
     * JSON before answering with it.
     */
    @JavascriptInterface
    public void getTifChannelList(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpGetAppList(new AppsController.OnAppControllerAppListCallback() {
                @Override
                public void onAppListLoaded(List<AppItem> appList) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    String appListJson = gson.toJson(appList);
                    Log.d(TAG, "JSON: " + appListJson);
                    mCallback.onJsResponseAsync(id, true, appListJson);
                }
            });
        } else {
            Log.e(TAG, "Apps not loaded");
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    @JavascriptInterface
    public boolean isUiVisible() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpIsUiVisible();
        }
        return false;
    }

    /**
     * Answers with a one-member object holding the lifecycle's toString. If the JSON cannot be
     * built, or there is no listener, it answers false with the UNDEFINED lifecycle in the same
     * shape.
     */
    @JavascriptInterface
    public void getCurrentAppLifecycle(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("appLifecycle", mOnWidgetPortalStbListener.onWpGetAppLifecycle().toString());
                mCallback.onJsResponseAsync(id, true, json.toString());
            } catch (JSONException ex) {
                mCallback.onJsResponseAsync(id, false,
                        "{\"appLifecycle\": \"" + AppLifecycle.UNDEFINED.toString() + "\"}");
            }
        } else {
            mCallback.onJsResponseAsync(id, false,
                    "{\"appLifecycle\": \"" + AppLifecycle.UNDEFINED.toString() + "\"}");
        }
    }

    /**
     * Returns the listener's volume, or 0 when there is no listener. The setter passes the
     * percentage through without a range check.
     */
    @JavascriptInterface
    public int getAudioVolume() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpGetAudioVolume();
        }
        return 0;
    }

    @JavascriptInterface
    public void setAudioVolume(final int percentage) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpSetAudioVolume(percentage);
        }
    }

    @JavascriptInterface
    public void mute() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpMute();
        }
    }

    @JavascriptInterface
    public void unmute() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpUnMute();
        }
    }

    @JavascriptInterface
    public boolean isMuted() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpIsMuted();
        }
        return false;
    }

    /**
     * Answers with an object of the form {"notificationcount": 3} when the listener reports 3.
     * Without a listener, no answer is sent.
     */
    @JavascriptInterface
    public void getSystemNotificationCount(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpGetSystemNotificationCount((notificationCount) -> {
                mCallback.onJsResponseAsync(id, true,
                        "{\"notificationcount\": " + notificationCount + "}");
            });
        }
    }

    @JavascriptInterface
    public void getSystemNotificationList(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpGetSystemNotificationList((notificationList) -> {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String notificationListJson = gson.toJson(notificationList);
                Log.d(TAG, "Notification: " + notificationListJson);
                mCallback.onJsResponseAsync(id, true, notificationListJson);
            });
        }
    }

    /**
     * Parses the notification on the UI thread and answers true only after the listener has
     * handled it. Bad JSON answers false. Without a listener, no answer is sent.
     * dismissSystemNotification works the same way.
     */
    @JavascriptInterface
    public void openSystemNotification(final String id, String data) {
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                Gson gson = new Gson();
                try {
                    SystemNotification obj = gson.fromJson(data, SystemNotification.class);
                    mOnWidgetPortalStbListener.onWpOpenSystemNotification(obj);
                    mCallback.onJsResponseAsync(id, true, "{}");
                } catch (JsonSyntaxException ex) {
                    Log.d(TAG, "The object was syntactically incorrect", ex);
                    mCallback.onJsResponseAsync(id, false, "{}");
                }
            }
        });
    }

    @JavascriptInterface
    public void dismissSystemNotification(final String id, String data) {
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalStbListener != null) {
                Gson gson = new Gson();
                try {
                    SystemNotification obj = gson.fromJson(data, SystemNotification.class);
                    mOnWidgetPortalStbListener.onWpDismissSystemNotification(obj);
                    mCallback.onJsResponseAsync(id, true, "{}");
                } catch (JsonSyntaxException ex) {
                    Log.d(TAG, "The object was syntactically incorrect", ex);
                    mCallback.onJsResponseAsync(id, false, "{}");
                }
            }
        });
    }

    /**
     * Returns -1 when there is no listener, the same convention appSupportVersion uses.
     */
    @JavascriptInterface
    public int getSystemNotificationVersion() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpSystemNotificationVersion();
        }
        return -1;
    }

    @JavascriptInterface
    public void reboot() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpReboot();
        }
    }

    @JavascriptInterface
    public boolean isPlaying() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpIsPlaying();
        }
        return false;
    }

    @JavascriptInterface
    public boolean isOverwriteModelSubType() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.getWpIsOverwriteModelSubType();
        }
        return false;
    }

    @JavascriptInterface
    public String getModelSubType() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.getWpModelSubType();
        }
        return "";
    }

    /**
     * Passes the cause string through unchanged to the listener's offline-portal method.
     */
    @JavascriptInterface
    public void loadOfflinePortal(String cause) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.getWpOfflinePortal(cause);
        }
    }

    @JavascriptInterface
    public void loadOnlinePortal() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.getWpOnlinePortal();
        }
    }

    @JavascriptInterface
    public void reloadPortal() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpReloadPortal();
        }
    }

    /**
     * This getter and the calls after it, up to setCapabilities, use the listener without a null
     * check, so a listener must be present. All of them except goToSleep run on the bridge thread.
     */
    @JavascriptInterface
    public String getIPTVNetworkID() {
        return mOnWidgetPortalStbListener.getWpIPTVNetworkID();
    }

    @JavascriptInterface
    public float getFramerate() {
        return mOnWidgetPortalStbListener.getWpFramerate();
    }

    @JavascriptInterface
    public String getAspect() {
        return mOnWidgetPortalStbListener.getWpAspect();
    }

    @JavascriptInterface
    public String getEncoding() {
        return mOnWidgetPortalStbListener.getWpEncoding();
    }

    @JavascriptInterface
    public boolean isFallbackPortalEmbedded() {
        return mOnWidgetPortalStbListener.isWpFallbackPortalEmbedded();
    }

    @JavascriptInterface
    public void sendMediaInfo(final String properties) {
        mOnWidgetPortalStbListener.onWpSendMediaInfo(properties);
    }

    /**
     * The only posted call that does not check the listener again inside its Runnable.
     */
    @JavascriptInterface
    public void goToSleep() {
        getActivity().runOnUiThread(() -> mOnWidgetPortalStbListener.onWpGoToSleep());
    }

    @JavascriptInterface
    public void setCapabilities(String capabilitiesJsonString) {
        mOnWidgetPortalStbListener.onWpSetCapabilities(capabilitiesJsonString);
    }

    /**
     * Maps onWpIsOnline to "UP" or "DOWN" and appends the connection type's enum name. An online
     * link whose type is named X yields {state: "UP", type: "X"}, with the keys written without
     * quotes.
     */
    @JavascriptInterface
    public void getConnectionState(final String id, String data) {
        if (mOnWidgetPortalStbListener != null) {
            String connectionState = mOnWidgetPortalStbListener.onWpIsOnline() ? "UP" : "DOWN";
            mCallback.onJsResponseAsync(id, true, "{state: \"" + connectionState + "\", type: \"" +
                    mOnWidgetPortalStbListener.onWpGetConnectionType().name() + "\"}");
        } else {
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    @JavascriptInterface
    public String getClientPortalUrl() {
        return mOnWidgetPortalStbListener.getWpOnlinePortalUrl();
    }

    @JavascriptInterface
    public void showNativeLicenses() {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpShowNativeLicenses();
        }
    }


    @JavascriptInterface
    public void setSystemProperties(String properties) {
        if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpSetSystemProperties(properties);
        }
    }


    /**
     * Checks the listener both before posting and again when the Runnable runs, as onPortalLoaded
     * does.
     */
    @JavascriptInterface
    public void setMediaSessionMetadata(final String jsonConfigString) {
        if (mOnWidgetPortalStbListener != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalStbListener != null) {
                    mOnWidgetPortalStbListener.onWpSetMediaSessionMetadata(jsonConfigString);
                }
            });
        }
    }

    /**
     * Passes the request parameters through as an unparsed string on the UI thread.
     */
    @JavascriptInterface
    public void setUnifiedSearchFilterRequestParams(final String jsonRequestParams) {
        if (mOnWidgetPortalStbListener != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalStbListener != null) {
                    mOnWidgetPortalStbListener.onWpSetUnifiedSearchFilterRequestParams(jsonRequestParams);
                }
            });
        }
    }

    /**
     * Passes the flag string through unchanged on the bridge thread.
     */
    @JavascriptInterface
    public void onSetFeatureFlag(String flags) {
    	if (mOnWidgetPortalStbListener != null) {
            mOnWidgetPortalStbListener.onWpSetFeatureFlag(flags);
        }
    }

    /**
     * Returns the listener's result from onWpFinish, or false when there is no listener.
     */
    @JavascriptInterface
    public boolean exit() {
        if (mOnWidgetPortalStbListener != null) {
            return mOnWidgetPortalStbListener.onWpFinish();
        }
        return false;
    }

    /**
     * Always returns true, even when there is no listener.
     */
    @JavascriptInterface
    public boolean supportsExit() {
        return true;
    }
}
