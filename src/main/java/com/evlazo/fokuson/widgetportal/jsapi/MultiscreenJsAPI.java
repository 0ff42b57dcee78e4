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
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.fokusonlibrary.model.WidgetPortalProperties;
import com.evlazo.android.fokusonlibrary.service.CastingUtil;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.model.JsResponse;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalFragmentListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiscreenJsAPI {
    private static final String TAG = MultiscreenJsAPI.class.getSimpleName();

    private Activity mActivity;
    private Context mContext;
    private OnWidgetPortalFragmentListener mOnWidgetPortalFragmentListener;
    private MultiscreenJsAPICallback mCallback;
    private String mFallbackDeviceType = "G3_ANDROID_EXO_1.0.0";


    public MultiscreenJsAPI(Activity activity, OnWidgetPortalFragmentListener widgetPortal, MultiscreenJsAPICallback callback) {
        mActivity = activity;
        mOnWidgetPortalFragmentListener = widgetPortal;
        mContext = activity;
        mCallback = callback;
    }

    private Activity getActivity() {
        return mActivity;
    }

    private int convertWithScale(int pixels, Context context) {
        return (int) (pixels * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Closes the web view
     */
    @JavascriptInterface
    public void stop() {
        Log.d(TAG, "Stop");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentStop();
                }
            });
        }
    }

    /**
     * Pause playback
     */
    @JavascriptInterface
    public void pause() {
        Log.d(TAG, "Pause");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPause();
                }
            });
        }
    }

    /**
     * Start playback on a specified URL
     *
     * @param url The URL for playback
     */
    @JavascriptInterface
    public void play(final String url) {
        Log.d(TAG, "play: " + url);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPlay(url);
                }
            });
        }
    }

    /**
     * Start playback on a specified URL
     *
     * @param url The URL for playback
     */
    @JavascriptInterface
    public void play(final String url, final String options) {
        Log.d(TAG, "play: " + url + ", options: " + options);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPlay(url, options);
                }
            });
        }

    }

    @JavascriptInterface
    public void playOfflineStream(String downloadJsonStr) {
        Log.d(TAG, "play offline stream: " + downloadJsonStr);

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    DownloadTransformer dt = new DownloadTransformer();
                    Download download = dt.jsonStringToDownload(downloadJsonStr);

                    if (download != null) {
                        mOnWidgetPortalFragmentListener.onWidgetPortalFragmentPlay(download);
                    }
                }
            });
        }
    }

    /**
     * Resume playback at the current position of the program.
     *
     * @param position The previous position of the program
     */
    @JavascriptInterface
    public void resume(final long position) {
        Log.d(TAG, "Resume:" + position);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentResume(position);
                }
            });
        }
    }

    /**
     * Set the video to the desired size and location on the screen
     *
     * @param x      The location from left side of screen.
     * @param y      The location from top of the screen.
     * @param width  The width of the video.
     * @param height The height of the video.
	 * @param duration In some implementations the duration of the transitions is controllable
     */
    @JavascriptInterface
    public void setVideo(int x, int y, int width, int height, int duration) {
        Log.d(TAG, "SetVideo: " + y + ", " + x + ", " + width + ", " + height);
        width = (width > 0) ? width : 1;
        height = (height > 0) ? height : 1;
        if (getActivity() != null) {
            final int rx = convertWithScale(x, getActivity());
            final int ry = convertWithScale(y, getActivity());
            final int rwidth = convertWithScale(width, getActivity());
            final int rheight = convertWithScale(height, getActivity());

            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetVideo(rx, ry, rwidth, rheight);
                }
            });
        }
    }

    @JavascriptInterface
    public void setVideo(int x, int y, int width, int height, int duration, boolean immersiveMode) {
        Log.d(TAG, "SetVideo: " + y + ", " + x + ", " + width + ", " + height);
        width = (width > 0) ? width : 1;
        height = (height > 0) ? height : 1;
        if (getActivity() != null) {
            final int rx = convertWithScale(x, getActivity());
            final int ry = convertWithScale(y, getActivity());
            final int rwidth = convertWithScale(width, getActivity());
            final int rheight = convertWithScale(height, getActivity());

            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetVideo(rx, ry, rwidth, rheight, immersiveMode);
                }
            });
        }
    }

    /**
     * Set the video to fullscreen immediately.
	 *
	 * @param duration In some implementations the duration of the transitions is controllable
     */
    @JavascriptInterface
    public void fullscreen(int duration) {
        Log.d(TAG, "fullscreen");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFullScreen();
                }
            });
        }
    }

    /**
     * Enable or disable immersive mode for the video.
     */
    @JavascriptInterface
    public void setImmersiveMode(boolean enable) {
        Log.d(TAG, "fullscreen");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetImmersiveMode(enable);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean isImmersiveMode() {
        return mOnWidgetPortalFragmentListener.onWidgetPortalIsImmersiveMode();
    }


    /**
     * Get the MAC address of the device, in lower case.
     *
     * @return The MAC address of the device.
     */
    @JavascriptInterface
    public String getMacAddress() {
        Log.d(TAG, "GetMacAddress");
        if (mOnWidgetPortalFragmentListener != null) {
            String mac = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetMacAddress();
            return mac != null ? mac.toLowerCase() : mac;
        }

        return "";
    }

    /**
     * Get the IP address of the device.
     *
     * @return The IP address of the device.
     */
    @JavascriptInterface
    public String getIpAddress() {
        Log.d(TAG, "GetIpAddress");
        return NetworkUtils.getIpAddress();
    }

    /**
     * Get the value of android.os.Build.DISPLAY
     *
     * @return The value of android.os.Build.DISPLAY
     */
    @JavascriptInterface
    public String getDisplay() {
        Log.d(TAG, "GetDisplay");
        return Build.DISPLAY;
    }


    /**
     * Get the value of android.os.Build.DEVICE
     *
     * @return The value of android.os.Build.DEVICE
     */
    @JavascriptInterface
    public String getDevice() {
        Log.d(TAG, "GetDevice");
        return Build.DEVICE;
    }

    /**
     * Get the value of android.os.Build.MODEL
     *
     * @return The value of android.os.Build.MODEL
     */
    @JavascriptInterface
    public String getModel() {
        Log.d(TAG, "GetModel: " + Build.MODEL);
        return Build.MODEL;
    }

    /**
     * Get the value of android.os.Build.MANUFACTURER
     *
     * @return The value of android.os.Build.MANUFACTURER
     */
    @JavascriptInterface
    public String getManufacturer() {
        Log.d(TAG, "GetManufaturer");
        return Build.MANUFACTURER;
    }

    /**
     * Get the build version.
     *
     * @return The build version, cut to at most 32 characters.
     */
    @JavascriptInterface
    public String getBuildVersion() {
        Log.d(TAG, "GetBuildVersion");

        mCallback.onJsPostRotationEvent(mContext.getResources().getConfiguration().orientation);

        String buildVersion = "Build version not set";
        if (mOnWidgetPortalFragmentListener != null) {
            buildVersion = mOnWidgetPortalFragmentListener.onWidgetPortalGetBuildVersion();
            if (buildVersion != null && buildVersion.length() > 32) {
                buildVersion = buildVersion.substring(0, 32);
            }
        }
        return buildVersion;
    }

    /**
     * Get the serial number of the HW Box
     *
     * @return The serial number of the HW Box.
     */
    @JavascriptInterface
    public String getSerialNumber() {
        if (mOnWidgetPortalFragmentListener != null) {
            Log.d(TAG, "GetSerialNumber: " + mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetSerial());
            return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetSerial();
        }
        return "";
    }

    /**
     * Get the android version
     *
     * @return android version
     */
    @JavascriptInterface
    public String getFirmwareVersion() {
        Log.d(TAG, "GetFirmwareVersion: " + android.os.Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE;
    }

    /**
     * Set the widget portal properties.
     * @param properties The properties object as json
     */
    @JavascriptInterface
    public void setWidgetPortalProperties(String properties) {
        Log.d(TAG, "setWidgetPortalProperties");
        Gson gson = new Gson();
        try {
            WidgetPortalProperties props = gson.fromJson(properties, WidgetPortalProperties.class);
            mCallback.onJsPropertiesSet(props);
        } catch (JsonSyntaxException jex) {
            Log.e(TAG, "The properties was syntactically incorrect", jex);
        }
    }

    /**
     * Get the orientation of the device
     *
     * @return 1 if the configuration orientation is 1, otherwise 3.
     */
    @JavascriptInterface
    public int getInitialOrientation() {
        int initialOrientation = mContext.getResources().getConfiguration().orientation == 1 ? 1 : 3;
        Log.d(TAG, "GetInitialOrientation: " + initialOrientation);
        return initialOrientation;
    }

    /**
     * Get the build date
     *
     * @return The build date
     */
    @JavascriptInterface
    public String getBuildDate() {
        if (mOnWidgetPortalFragmentListener != null) {
            Log.d(TAG, "GetBuildDate: " + mOnWidgetPortalFragmentListener.onWidgetPortalGetBuildTime());
            return mOnWidgetPortalFragmentListener.onWidgetPortalGetBuildTime();
        }
        return "Build date not set";
    }

    /**
     * Get the duration of the current program.
     *
     * @return The duration of the current program, 0 if unknown
     */
    @JavascriptInterface
    public long getDuration() {
        long duration = 0;
        if (mOnWidgetPortalFragmentListener != null) {
            duration = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetDuration();
        }
        return duration;
    }

    /**
     * Tell application the Loading of the portal is done.
     *
     */
    @JavascriptInterface
    public void onPortalLoaded() {
        Log.d(TAG, "onPortalLoaded");
        if (mOnWidgetPortalFragmentListener != null) {
            // The callback is notified before the native listener.
            mCallback.onJsOnPortalLoaded();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (mOnWidgetPortalFragmentListener != null) {
                        mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOnPortalLoaded();
                    }
                });
            }
        }
    }

    /**
     * Get the actual playback position
     *
     * @return The actual playback position of the program, 0 if unknown.
     */
    @JavascriptInterface
    public long getCurrentPosition() {
        long position = 0;
        if (mOnWidgetPortalFragmentListener != null) {
            position = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetPosition();
        }
        return position;
    }

    /**
     * Go to a desired position in the playback
     *
     * @param msec The millisec position in the program to go to, counted from beginning in timeline.
     */
    @JavascriptInterface
    public void setPosition(final int msec) {
        Log.d(TAG, "goToPosition: " + msec);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetPosition(msec);
                }
            });
        }
    }

    /**
     * Fast forward playback; only logs the call.
     */
    @JavascriptInterface
    public void fastForward() {
        Log.d(TAG, "FastForward");
    }

    /**
     * Rewind playback; only logs the call.
     */
    @JavascriptInterface
    public void rewind() {
        Log.d(TAG, "Rewind");
    }

    /**
     * Show the menu.
	 * @param duration In some implementations the duration of the transitions is controllable
     */
    @JavascriptInterface
    public void showMenu(int duration) {
        Log.d(TAG, "ShowMenu: " + duration);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentShowMenu();
                }
            });
        }
    }

    /**
     * Show the debug console.
     */
    @JavascriptInterface
    public void showDebugConsole() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentShowDebugConsole();
                }
            });
        }
    }

    /**
     * Hide the menu.
	 * @param duration In some implementations the duration of the transitions is controllable
     */
    @JavascriptInterface
    public void hideMenu(int duration) {
        Log.d(TAG, "HideMenu: " + duration);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHideMenu();
                }
            });
        }
    }

    /**
     * Get detailed device type.
     */
    @JavascriptInterface
    public String getTypeDetail() {
        Log.d(TAG, "Get Type Detail");

        if (mOnWidgetPortalFragmentListener != null) {
            return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetTypeDetail();
        }

        // Fallback when there is no listener
        return mFallbackDeviceType;
    }

    /**
     * onBackEvent - notifies the native side of a back event; finishes the activity if finishNative is set.
     */
    @JavascriptInterface
    public void onBackEvent(boolean finishNative) {
        Log.d(TAG, "onBackEvent: " + finishNative);
        if (finishNative) {
            if (mOnWidgetPortalFragmentListener != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalFragmentFinishActivity();
            }
        }
    }

    /**
     * Fetch the password for weblogin.
     */
    @JavascriptInterface
    public String getWebloginPassword() {
        if (mOnWidgetPortalFragmentListener != null) {
            return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetWebloginPassword();
        }
        return "";
    }

    /**
     * Fetch the OTT Network ID
     */
    @JavascriptInterface
    public String getOTTNetworkID() {
        if (mOnWidgetPortalFragmentListener != null) {
            Log.d(TAG, "getOttNetworkId: " + mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetOTTNetworkID());
            return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetOTTNetworkID();
        }
        return "";
    }

    /**
     * Fetch whether something is playing.
     */
    @JavascriptInterface
    public boolean isPlaying() {
        if (mOnWidgetPortalFragmentListener != null) {
            Log.d(TAG, "IsPlaying: " + mOnWidgetPortalFragmentListener.onWidgetPortalFragmentIsPlaying());
            return mOnWidgetPortalFragmentListener.onWidgetPortalFragmentIsPlaying();
        }
        return false;
    }

    /**
     * Show the navigation menu on top of the web view (the portal).
     */
    @JavascriptInterface
    public void showNavigationMenu() {
        Log.d(TAG, "showNavigationMenu");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentShowNavigationMenu();
                }
            });
        }
    }

    /**
     * Hide the navigation menu on top of the web view (the portal).
     */
    @JavascriptInterface
    public void hideNavigationMenu() {
        Log.d(TAG, "hideNavigationMenu");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHideNavigationMenu();
                }
            });
        }
    }

    /**
     * Delivers media info on the media being played in the native client
     * @param mediaInfo Media info in JSON format
    */
    @JavascriptInterface
    public void sendMediaInfo(final String mediaInfo) {
        Log.d(TAG, "sendMediaInfo: " + mediaInfo);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSendMediaInfo(mediaInfo);
                }
            });
        }
    }

    @JavascriptInterface
    public void setValue(final String key, final String value) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetValue(key, value);
                }
            });
        }
    }

    @JavascriptInterface
    public String getValue(String key) {
        String result = "";

        if (mOnWidgetPortalFragmentListener != null) {
            result = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetValue(key, "");
        }

        return result;
    }

    @JavascriptInterface
    public void setOrientation(String option, boolean value) {
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetOrientation(option, value);
        }
    }

    /**
     * Load an external uri.
     *
     * @param url The uri to load
	 * @param title Title
	 * @param mimeType Mimetype
     */
    @JavascriptInterface
    public void loadExternalUri(String url, String title, String mimeType) {
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalFragmentLoadExternalUri(url, title, mimeType);
        }
    }

    /**
     * Set closed captions.
     *
     * @param id The closed caption id
     * @return Always true
     */
    @JavascriptInterface
    public boolean setCloseCaption(final String id) {
        Log.d(TAG, "setCloseCaption " + id);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetClosedCaption(id);
                }
            });
        }
        return true;
    }

    /**
     * Set the default subtitle language to the two settings specified
     *
     * @param lang1 First language code
     * @param lang2 Second language code
     * @return Always true
     */
    @JavascriptInterface
    public boolean setSubtitleLanguage(final String lang1, final String lang2) {
        Log.d(TAG, "setSubtitleLanguage: " + lang1 + ", " + lang2);
        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetSubtitleLanguage(lang1, lang2);
            }
        });
        return true;
    }

    /**
     * Set the default subtitle language to the setting specified
     *
     * @param lang1 Language code
	 *
	 * @return Always true
     */
    @JavascriptInterface
    public boolean setSubtitleLanguage(final String lang1) {
        Log.d(TAG, "setSubtitleLanguage: " + lang1);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetSubtitleLanguage(lang1, "");
                }
            });
        }
        return true;
    }

    /**
     * Enable subtitles in the current media.
     *
     * @return Always true
     */
    @JavascriptInterface
    public boolean enableSubtitles() {
        Log.d(TAG, "enableSubtitles");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(true);
                }
            });
        }
        return true;
    }

    /**
     * Disable subtitles in the current media.
     *
     * @return Always true
     */
    @JavascriptInterface
    public boolean disableSubtitles() {
        Log.d(TAG, "disableSubtitles");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitleEnable(false);
                }
            });
        }
        return true;
    }

    /**
     * Send a list of available subtitles for the current playing media to the portal as json.
     */
    @JavascriptInterface
    public void getAvailableSubtitles(final String id, String data) {
        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            // Without a listener or activity, report failure to the portal.
            mCallback.onJsResponseAsync(id, false, "{}");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                List<FoMediaPlayerSubtitle> subtitles = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetSubtitles();
                String json = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .toJson(subtitles);
                mCallback.onJsResponseAsync(id, true, json);
            }
        });
    }

    /**
     * Send a list of available audio tracks for the current playing media to the portal as json.
     */
    @JavascriptInterface
    public void getAvailableAudioTracks(final String id, String data) {
        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            // Without a listener or activity, report failure to the portal.
            mCallback.onJsResponseAsync(id, false, "{}");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                List<FoMediaPlayerAudioTrack> tracks = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetAudioTracks();
                String json = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .toJson(tracks);
                mCallback.onJsResponseAsync(id, true, json);
            }
        });

    }

    @JavascriptInterface
    public void setExternalSubtitlePath(final String id, final String data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject jObject = new JSONObject(data);
                    String path = (jObject.has("path")) ? jObject.getString("path") : "";
                    if (mOnWidgetPortalFragmentListener != null) {
                        mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetExternalSubtitlePath(path);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException with id: " + id + " data: " + data, e);
                }
            });
        }

        mCallback.onJsResponseAsync(id, true, "{}");
    }

    /**
     * Set audio language for the next playback to <lang1>-<lang2>, e.g. lang1=en, lang2=US.
     *
     * @param lang1 First language code
     * @param lang2 Second language code
     * @return Always true
     */
    @JavascriptInterface
    public boolean setAudioLanguage(final String lang1, final String lang2) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetAudioLanguage(lang1, lang2);
                }
            });
        }
        return true;
    }

    /**
     * Check if audio track are supported.
     *
     * @return true if audio tracks are supported
     */
    @JavascriptInterface
    public boolean isAudioTracksSupported() {
        boolean audioTracksSupported = false;
        if (mOnWidgetPortalFragmentListener != null) {
            audioTracksSupported = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentAudioTracksSupported();
        }
        return audioTracksSupported;
    }

    /**
     * Check if subtitles are supported.
     *
     * @return true if subtitles are supported
     */
    @JavascriptInterface
    public boolean isSubtitlesSupported() {
        boolean subtitlesSupported = false;
        if (mOnWidgetPortalFragmentListener != null) {
            subtitlesSupported = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSubtitlesSupported();
        }
        return subtitlesSupported;
    }

    /**
     * Get device name
     *
     * @return a string containing the name of the device
     */
    @JavascriptInterface
    public String getName() {
        String name = "";
        if (mOnWidgetPortalFragmentListener != null) {
            name = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetName();
        } else {
            name = Build.MODEL;
        }
        return name;
    }

    @JavascriptInterface
    public boolean openDebugSettings() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentOpenDebugSettings();
                }
            });
        }

        return true;
    }

    @JavascriptInterface
    public void getConnectionState(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            String connectionState = (mOnWidgetPortalFragmentListener.onWidgetPortalIsOnline()) ? "UP" : "DOWN";
            // Prepare JSON
            String resultData = "{state: \"" + connectionState + "\", type: \"" + mOnWidgetPortalFragmentListener.onWidgetPortalGetConnectionType().name() + "\"}";
            mCallback.onJsResponseAsync(id, true, resultData);
        }
    }

    @JavascriptInterface
    public boolean isDownloadSupported() {
        boolean isSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isSupported = true;
        }
        return isSupported;
    }

    @JavascriptInterface
    public void listDownloads(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            List<Download> downloads = mOnWidgetPortalFragmentListener.onWidgetPortalListDownloads();
            DownloadTransformer downloadTransformer = new DownloadTransformer();

            JSONArray ja = new JSONArray();

            for (Download dl : downloads) {
                JSONObject jo = downloadTransformer.downloadToJsonObject(dl);
                ja.put(jo);
            }

            String jsReturnData = ja.toString();

            mCallback.onJsResponseAsync(id, true, jsReturnData);
        }
    }

    @JavascriptInterface
    public void startDownload(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            Gson gson = new Gson();
            DownloadTransformer downloadTransformer = new DownloadTransformer();
            // try to convert downloadPortalJson to download object
            Download downloadfromPortal = downloadTransformer.jsonStringToDownload(data);

            if (downloadfromPortal != null) {
                Download newDownload = mOnWidgetPortalFragmentListener.onWidgetPortalStartDownload(downloadfromPortal);
                String jsReturnData = gson.toJson(newDownload);
                mCallback.onJsResponseAsync(id, true, jsReturnData);
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        }
    }

    @JavascriptInterface
    public void cancelDownload(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            DownloadTransformer downloadTransformer = new DownloadTransformer();
            // try to convert downloadPortalJson to download object
            Download download = downloadTransformer.jsonStringToDownload(data);

            if (download != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalDeleteDownload(download);
                mCallback.onJsResponseAsync(id, true, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        }
    }

    @JavascriptInterface
    public void deleteDownload(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            DownloadTransformer downloadTransformer = new DownloadTransformer();
            // try to convert downloadPortalJson to download object
            Download download = downloadTransformer.jsonStringToDownload(data);

            if (download != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalDeleteDownload(download);
                mCallback.onJsResponseAsync(id, true, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        }
    }

	@JavascriptInterface
    public void deleteAllDownloads() {
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalDeleteAllDownloads();
        }
    }

    @JavascriptInterface
    public void updateDownload(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            DownloadTransformer downloadTransformer = new DownloadTransformer();
            // try to convert downloadPortalJson to download object
            Download newDownload = downloadTransformer.jsonStringToDownload(data);

            if (newDownload != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalUpdateDownload(newDownload);
                //send back/reflect back the received data from the portal as a confirmation.
                mCallback.onJsResponseAsync(id, true, data);
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        }
    }

    @JavascriptInterface
    public void getStorageInfo(String id, String data) {
        if (mOnWidgetPortalFragmentListener != null) {
            JSONObject jo = mOnWidgetPortalFragmentListener.onWidgetPortalGetStorageInfo();
            mCallback.onJsResponseAsync(id, true, jo.toString());
        }
    }

    @JavascriptInterface
    public void loadOnlinePortal(final String id, String data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalLoadOnlinePortal();
                    mCallback.onJsResponseAsync(id, true, "{}");
                }
            });
        }
    }

    @JavascriptInterface
    public void loadOfflinePortal(final String id, final String data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalLoadOfflinePortal();
                    mCallback.onJsResponseAsync(id, true, "{}");
                }
            });
        }
    }

    @JavascriptInterface
    public long getDownloadManagerVersion() {
        if (mOnWidgetPortalFragmentListener != null) {
            // Get the version and return it
            return mOnWidgetPortalFragmentListener.onWidgetPortalGetDownloadManagerVersion();
        }

        return -1;
    }

    @JavascriptInterface
    public void connectToCastingDevice(final String id, final String data) {
        Log.d(TAG, "ConnectToCastingDevice: " + data);

        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                try {
                    JSONObject callData = new JSONObject(data);
                    boolean playOnConnect = (callData.has("playOnConnect")) ? callData.getBoolean("playOnConnect") : true;
                    if (callData.has("deviceId")) {
                        String deviceId = callData.getString("deviceId");
                        mOnWidgetPortalFragmentListener.onWidgetPortalFragmentConnectToCastingDevice(deviceId, playOnConnect);
                        mCallback.onJsResponseAsync(id, true, "{}");
                    } else {
                        // deviceId param was not included, reject the casting.
                        mCallback.onJsResponseAsync(id, false, "{}");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException with id: " + id + " data: " + data, e);
                    mCallback.onJsResponseAsync(id, false, "{}");
                }
            }
        });

    }

    @JavascriptInterface
    public void disconnectFromCastingDevice(final String id, String data) {
        Log.d(TAG, "Disconnect from casting device");
        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                mOnWidgetPortalFragmentListener.onWidgetPortalFragmentDisconnectFromCastingDevice();
                mCallback.onJsResponseAsync(id, true, "{}");
            }
        });

    }

    @JavascriptInterface
    public void getAvailableCastingDevices(final String id, String data) {
        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                List<CastingDevice> castingDevices = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetAvailableCastingDevices();
                Gson gson = new Gson();
                String storedDevicesjson = gson.toJson(castingDevices);
                mCallback.onJsResponseAsync(id, true, storedDevicesjson);
            }
        });
    }

    @JavascriptInterface
    public void getCastingState(final String id, String data) {
        if (mOnWidgetPortalFragmentListener == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mOnWidgetPortalFragmentListener != null) {
                String castStateJsonData = CastingUtil.getCastStateChangedJsonString(
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingConnectionState(),
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingDevice(),
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentGetCastingSession()
                );

                mCallback.onJsResponseAsync(id, true, castStateJsonData);
            }
        });

    }

    @JavascriptInterface
    public long getCastingManagerVersion() {
        if (mOnWidgetPortalFragmentListener != null) {
            // Get the version and return it
            return mOnWidgetPortalFragmentListener.onWidgetPortalGetCastingManagerVersion();
        }
        return -1;
    }

    @JavascriptInterface
    public long getVersionCode() {
        if (mOnWidgetPortalFragmentListener != null) {
            // Get the version and return it
            return mOnWidgetPortalFragmentListener.onWidgetPortalGetVersionCode();
        }
        return -1;
    }

    @JavascriptInterface
    public int getOSVersion() {
        if (mOnWidgetPortalFragmentListener != null) {
            return mOnWidgetPortalFragmentListener.onWidgetPortalGetSDKInt();
        }
        return -1;
    }
    /**
     * Pass metadata info to the native side
     * @param metadataJson The metadata as json
     */
    @JavascriptInterface
    public void setMetadata(final String id, final String metadataJson) {
        if (mOnWidgetPortalFragmentListener != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalSetMetadata(metadataJson);
                }
            });
        }

        mCallback.onJsResponseAsync(id, true, "{}");
    }

    @JavascriptInterface
    public void scheduleNotification(final String id, final String notificationStr) {
        Gson gson = new Gson();
        try {
            Notification notification = gson.fromJson(notificationStr, Notification.class);
            if (mOnWidgetPortalFragmentListener != null && notification != null) {
                JsResponse jsResponse = new JsResponse(id, false, "{}");
                // This function takes a callback and will callback with the result from the notification.
                mOnWidgetPortalFragmentListener.checkNotificationPermission(notification, jsResponse);
            }
        } catch (JsonSyntaxException jex) {
            Log.e(TAG, "The notification json was syntactically incorrect (2): " + notificationStr, jex);
        } catch (JsonParseException jpex) {
            Log.e(TAG, "The notification json was syntactically incorrect (3): " + notificationStr, jpex);
        }
    }

    @JavascriptInterface
    public void cancelNotification(final String id, final String data) {
        boolean validJson = false;
        if (mOnWidgetPortalFragmentListener != null) {
            // All we want to have here is an 'id' in the data json object
            try {
                JSONObject jObject = new JSONObject(data);
                if (jObject.has("id")) {
                    String idValue = jObject.getString("id");
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentCancelNotification(idValue);
                    validJson = true;
                }
            } catch (JSONException e) {
            }
        }

        mCallback.onJsResponseAsync(id, validJson, "{}");
    }


    @JavascriptInterface
    public void listNotifications(final String id, final String notificationStr) {
        if (mOnWidgetPortalFragmentListener != null) {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            String notifications = gson.toJson(mOnWidgetPortalFragmentListener.onWidgetPortalFragmentListNotification());
            mCallback.onJsResponseAsync(id, true, notifications);
        } else {
            mCallback.onJsResponseAsync(id, true, "[]");
        }
    }

    @JavascriptInterface
    public void hasNotification(final String id, final String data) {
        boolean doesExist = false;
        if (mOnWidgetPortalFragmentListener != null) {
            // All we want to have here is an 'id' in the data json object
            try {
                JSONObject jObject = new JSONObject(data);
                if (jObject.has("id")) {
                    String idValue = jObject.getString("id");
                    doesExist = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentHasNotification(idValue);
                }
            } catch (JSONException ex) {
            }
        }
        mCallback.onJsResponseAsync(id, doesExist, "{}");
    }

    /**
     * @return if notifications are supported
     */
    @JavascriptInterface
    public boolean supportsNotifications() {
        boolean supportsNotifications = false;
        if (mOnWidgetPortalFragmentListener != null) {
            supportsNotifications = mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSupportsNotifications();
        }
        return supportsNotifications;
    }

    @JavascriptInterface
    public void setDrmInfo(final String id, final String drmInfoJson) {
        Log.d(TAG, "Set DRM info");

        Gson gson = new Gson();
        Type type = new HashMap<String, String>().getClass();
        Map<String, String> drmInfoMap = gson.fromJson(drmInfoJson, type);

        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalSetDrmInfo(drmInfoMap);
        }

        mCallback.onJsResponseAsync(id, true, "{}");
    }

    /**
     * Set language setting in native UI.
     * @param language
     * @param id
     */
    @JavascriptInterface
    public void setNativeUILanguage(final String id, final String language) {
        Log.d(TAG, "Set native UI language: " + language);

        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalFragmentSetNativeUILanguage(language);
        }

        mCallback.onJsResponseAsync(id, true, "{}");
    }


    /**
     * @param systemProperties is a json string with some system properties
     */
    @JavascriptInterface
    public void setSystemProperties(String systemProperties) {
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWpSetSystemProperties(systemProperties);
        }
    }

    @JavascriptInterface
    public void sendPlayerToFront() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalSetSendPlayerToFront();
                }
            });
        }
    }

    @JavascriptInterface
    public void sendPlayerToBack() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalSetSendPlayerToBack();
                }
            });
        }
    }

    @JavascriptInterface
    public void setAdConsentStatus(String consentStatusJson) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mOnWidgetPortalFragmentListener != null) {
                    mOnWidgetPortalFragmentListener.onWidgetPortalFragmentAdConsent(consentStatusJson);
                }
            });
        }
    }

    /**
     * Show native licenses.
     */
    @JavascriptInterface
    public void showNativeLicenses() {
        if (mOnWidgetPortalFragmentListener != null) {
            mOnWidgetPortalFragmentListener.onWidgetPortalShowNativeLicenses();
        }
    }

    /**
     * Reports whether the given link is a valid web url.
     * Just because it reports true, doesn't mean the link will actually work
     *
     * @param dataStr Json holding the url you want to open
     * @param id The callback id for the response
     */
    @JavascriptInterface
    public void canOpenExternalDeeplink(final String id, String dataStr) {
        try {
            JSONObject data = new JSONObject(dataStr);
            if (data.has("url")) {
                String url = data.getString("url");
                boolean result = URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
                mCallback.onJsResponseAsync(id, result, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException with id: " + id + " data: " + dataStr, e);
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

    /**
     * Opens the external deeplink specified
     * @param dataStr Json holding the url you want to open
     * @param id The callback id for the response
     */
    @JavascriptInterface
    public void openExternalDeeplink(final String id, String dataStr) {
        try {
            JSONObject data = new JSONObject(dataStr);
            if (data.has("url")) {
                String urlStr = data.getString("url");
                Uri uri = Uri.parse(urlStr);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
                mCallback.onJsResponseAsync(id, true, "{}");
            } else {
                mCallback.onJsResponseAsync(id, false, "{}");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException with id: " + id + " data: " + dataStr, e);
            mCallback.onJsResponseAsync(id, false, "{}");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFoundException with id: " + id + " data: " + dataStr, e);
            mCallback.onJsResponseAsync(id, false, "{}");
        }
    }

}
