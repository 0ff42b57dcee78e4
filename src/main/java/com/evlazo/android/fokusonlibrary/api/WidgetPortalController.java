package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.PortalWidgetService;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;

/**
 * Singleton. The portal service is static and created only on the first getInstance call.
 */
public class WidgetPortalController extends BaseController {

    private static final String TAG = WidgetPortalController.class.getSimpleName();

    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "portrait";


    /**
     * 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
     */
    public static final int INVALIDATE_PORTAL_DELAY = 1000 * 60 * 20;

    /**
     * 5000 ms between update runs.
     */
    public static final int WIDGETPORTAL_CONTROLLER_UPDATE_INTERVAL = 5000;

    private static final String KEY_VALUE_MAC = "MAC";

    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;
    private long mUpdateTimestampWithInterval = 0;

    private long mLastRun = 0;

    private static WidgetPortalController sInstance;

    private static PortalWidgetService sWidgetPortalService;

    public static WidgetPortalController getInstance(Context context) {
        setContext(context);
        if (sInstance == null) {
            sInstance = new WidgetPortalController();
            sWidgetPortalService = new PortalWidgetService(getContext());
        }
        return sInstance;
    }

    public String getClientPortalBaseUrl() {
        return sWidgetPortalService.getClientPortalBaseUrl();
    }

    public String getPortalWidgetUrl() {
        return sWidgetPortalService.getPortalWidgetUrl();
    }

    /**
     * Fetches the value stored in a key value pair
     *
     * @param key          of the pair
     * @param defaultValue if the key is null or not set
     * @return value stored in sharedPreference as a String
     */
    public String getKeyValue(String key, String defaultValue) {
        String value = sWidgetPortalService.getSharedPreferenceValue(key, defaultValue);
        // A stored literal "null" is returned as empty. A real null, for example a null default,
        // is returned unchanged.
        if (value != null && value.equals("null")) {
            value = "";
        }
        return value;
    }

    /**
     * Sets a value for a key
     *
     * @param key
     * @param value
     */
    public void setKeyValue(String key, String value) {
        // The key must not be null. The match on "MAC" is case-sensitive.
        if (key.equals(KEY_VALUE_MAC)) {
            // If the key is MAC, we want to save it into the database as well
            if (value != null) {
                // The setting is copied into the database only for non-null values. The shared
                // preference below is written in every case.
                SettingService settingService = new SettingService(getContext());
                Setting setting = settingService.getSetting();
                setting.setMacAddress(value);
                settingService.updateSetting(setting);
            }
        }
        sWidgetPortalService.setSharedPreferenceValue(key, value);
    }

    /**
     * Gets the value of a key
     *
     * @param key          to fetch value for
     * @param defaultValue used when key is null or does not exist
     * @return value for the given key
     */
    public long getKeyValue(String key, long defaultValue) {
        return sWidgetPortalService.getSharedPreferenceValue(key, defaultValue);
    }

    /**
     * Stores a key/value combination in sharedpreferences
     *
     * @param key
     * @param value
     */
    public void setKeyValue(String key, long value) {
        sWidgetPortalService.setSharedPreferenceValue(key, value);
    }

    /**
     * Gets a value of a key
     *
     * @param key          to fetch value for
     * @param defaultValue used when key does not exist or is null
     * @return value for the given key
     */
    public int getKeyValue(String key, int defaultValue) {
        return sWidgetPortalService.getSharedPreferenceValue(key, defaultValue);
    }

    /**
     * Stores a key value combination in sharedpreferences
     *
     * @param key
     * @param value
     */
    public void setKeyValue(String key, int value) {
        sWidgetPortalService.setSharedPreferenceValue(key, value);
    }

    /**
     * Deletes every combination of key and value from sharepreferences
     */
    public void deleteAllKeyValues() {
        sWidgetPortalService.deleteAllSharedPreferences();
    }

    /**
     * Gets the stored mac address.
     * Does not use the device mac address
     *
     * @return mac address
     */
    public String getMac() {
        return getMac(false);
    }


    public String getMac(boolean useDeviceMac) {
        //Get MAC address of the device's eth0 interface
        if (useDeviceMac) {
            return NetworkUtils.getMACAddress("eth0");
        }
        //Otherwise use the MAC address stored as key value
        return getKeyValue(KEY_VALUE_MAC, "");
    }

    /**
     * To go to offline page.
     *
     * @return offline page url
     */
    public String getOfflinePortalWidgetUrl() {
        return "file:///android_asset/offline/index.html";
    }

    /**
     * Setup handler for who handle the scheduled update.
     */
    public void startWidgetPortalService() {
        if (mUpdateHandler == null) {
            // The handler binds to the looper of the thread that first starts the service.
            mUpdateHandler = new Handler();
        }

        // Removes the previous runnable before replacing it, so only one update loop runs.
        mUpdateHandler.removeCallbacks(mUpdateRunnable);
        mUpdateRunnable = new Runnable() {

            @Override
            public void run() {
                // Only records timing and reschedules itself. mLastRun is what
                // isWidgetPortalInvalidated checks.
                mLastRun = System.currentTimeMillis();
                mUpdateTimestampWithInterval = System.currentTimeMillis() + WIDGETPORTAL_CONTROLLER_UPDATE_INTERVAL;
                mUpdateHandler.postDelayed(mUpdateRunnable, WIDGETPORTAL_CONTROLLER_UPDATE_INTERVAL);
            }
        };
        // Makes sure, that the runnable runs immediately if the next scheduled run is already due
        long timeUntilRun = mUpdateTimestampWithInterval - System.currentTimeMillis();
        if (timeUntilRun > 0) {
            mUpdateHandler.postDelayed(mUpdateRunnable, timeUntilRun);
        } else {
            mUpdateHandler.post(mUpdateRunnable);
        }
    }

    /**
     * Stop the scheduled update.
     */
    public void stopWidgetPortalService() {
        if (mUpdateHandler != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null || manufacturer == null) {
            return "";
        }

        // Avoids repeating the manufacturer when the model already starts with it, e.g. "X" and "X
        // 1" give "X 1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public boolean isWidgetPortalInvalidated() {
        // True when no update has run in the last 20 minutes. mLastRun starts at 0, so this is
        // true until the first run.
        return ((mLastRun + INVALIDATE_PORTAL_DELAY) < System.currentTimeMillis());
    }

    public void invalidateWidgetPortal() {
        // Forces the invalidated state until the next run, which is at most 5000 ms away while
        // updates are scheduled.
        mLastRun = 0;
    }

    public void onDestroy() {
        // Only clears the singleton reference. The next getInstance call builds a new controller
        // with zeroed timestamps.
        sInstance = null;
    }
}
