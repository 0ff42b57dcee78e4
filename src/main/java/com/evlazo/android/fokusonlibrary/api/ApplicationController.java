/*
 * Exposes device-level services through a static singleton: network status, stored key-value
 * preferences, native UI language, media player settings, system-app and reboot checks, and free
 * heap. The key-value, language and MAC calls are forwarded to a static ApplicationService built
 * together with the singleton. Language and player settings are read from a Setting record loaded
 * fresh through SettingService on each call. Network state lives in mCurrentOnline and
 * mCurrentConnectionType. isOnline and getConnectionType refresh it on demand, and the
 * ConnectivityManager callback installed by registerOnApplicationNetworkListener refreshes it too,
 * reporting only real changes to the one registered listener.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.SystemClock;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.ApplicationService;
import com.evlazo.android.fokusonlibrary.service.OnBootReceiver;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import java.util.HashMap;

public class ApplicationController extends BaseController {

    private static final String TAG = ApplicationController.class.getSimpleName();

    /**
     * Created lazily by getInstance and never reset, so every caller shares the cached network
     * state and the single listener below.
     */
    private static ApplicationController sInstance;

    /**
     * Last online state stored by setNetworkType or updateNetworkState; updateNetworkState
     * compares against it so the listener hears only changes.
     */
    private boolean mCurrentOnline = false;
    /**
     * Null until the first refresh, NONE after an offline refresh.
     */
    private ConnectionType mCurrentConnectionType;
    private OnApplicationNetworkListener mOnApplicationNetworkListener;
    private NetworkRequest mNetworkRequest;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Built once from the context current when the singleton is first created; later contexts
     * passed to getInstance do not rebuild it.
     */
    private static ApplicationService sApplicationService;

    public static final String KEY_SYSTEM_PROPERTIES = "KEY_SYSTEM_PROPERTIES";

    public static HashMap<String, Boolean> sColdBoot = new HashMap<>();

    public interface OnApplicationNetworkListener {
        void onApplicationServiceNetworkChange(boolean isOnline, ConnectionType connectionType);
    }

    /**
     * Public accessor for the ApplicationController instance that can report on platform activities.
     * @param context Context used by the controller.
     * @return Shared ApplicationController instance.
     */
    public static ApplicationController getInstance(Context context) {
        // setContext runs on every call, not only on first creation, so methods using getContext
        // see the context passed most recently.
        setContext(context);
        if (sInstance == null) {
            sInstance = new ApplicationController();
            sApplicationService = new ApplicationService(getContext());
        }
        return sInstance;
    }

    public void registerOnApplicationNetworkListener(OnApplicationNetworkListener listener) {
        // mConnectivityManager is assigned here or on first use in setNetworkType, and isOnline,
        // getConnectionType and the network callback all read it.
        if (mNetworkCallback != null && mConnectivityManager != null) {
            // The old callback is unregistered before the field is overwritten, otherwise it would
            // stay registered with the system and keep firing.
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkRequest = new NetworkRequest.Builder().build();

        // Both capability changes and network loss go through updateNetworkState, which rereads
        // the active network instead of using the Network passed in.
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                updateNetworkState();
            }

            @Override
            public void onLost(Network network) {
                updateNetworkState();
            }
        };

        mConnectivityManager.registerNetworkCallback(mNetworkRequest, mNetworkCallback);
        // The listener is stored after registration, so a callback arriving in between finds it
        // null and only updates the cached state.
        mOnApplicationNetworkListener = listener;
    }

    public void unRegisterOnApplicationNetworkListener() {
        // Does nothing when no listener is stored; otherwise removes the callback created in
        // registerOnApplicationNetworkListener.
        if (mOnApplicationNetworkListener != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
            mOnApplicationNetworkListener = null;
        }
    }

    @Deprecated
    public String getDeviceMacAddress() {
        Log.e(TAG, "The app uses the deprecated method getDeviceMacAddress that will be removed soon!");
        return sApplicationService.getDeviceMacAddress();
    }

    /**
     * Called from the network callback: derives the online flag and type from the active network
     * and notifies only when either differs from the cached pair. Example: cached (true, WIFI),
     * then a connected mobile network becomes active, giving (true, CELLULAR), which is stored and
     * reported; an identical second callback reports nothing.
     */
    private void updateNetworkState() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean online = (networkInfo != null && networkInfo.isConnected());
        // A non-null but disconnected network still yields its own type, paired with online false.
        if (networkInfo != null) {
            ConnectionType newConnectionType = getType(networkInfo);
            if (online != mCurrentOnline || mCurrentConnectionType != newConnectionType) {
                mCurrentOnline = online;
                mCurrentConnectionType = newConnectionType;
                if (mOnApplicationNetworkListener != null) {
                    mOnApplicationNetworkListener.onApplicationServiceNetworkChange(online, newConnectionType);
                }
            }
        } else if (mCurrentOnline || mCurrentConnectionType != ConnectionType.NONE) {
            mCurrentOnline = false;
            mCurrentConnectionType = ConnectionType.NONE;
            if (mOnApplicationNetworkListener != null) {
                mOnApplicationNetworkListener.onApplicationServiceNetworkChange(mCurrentOnline, mCurrentConnectionType);
            }
        }
    }

    /**
     * Refreshes the cached pair synchronously for the getters without notifying the listener,
     * creating the ConnectivityManager if no listener was ever registered.
     */
    private void setNetworkType() {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        mCurrentOnline = (networkInfo != null && networkInfo.isConnected());
        // While offline the type is forced to NONE even when a disconnected network is present.
        if (mCurrentOnline) {
            if (mCurrentConnectionType != getType(networkInfo)) {
                mCurrentConnectionType = getType(networkInfo);
            }
        } else {
            mCurrentConnectionType = ConnectionType.NONE;
        }
    }

    /**
     * Maps legacy network types. Any type not listed, such as VPN or Bluetooth, falls through to
     * WIFI, and a null info gives NONE.
     */
    private ConnectionType getType(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            switch(networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE:
                    return ConnectionType.CELLULAR;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectionType.ETHERNET;
                case ConnectivityManager.TYPE_DUMMY:
                    return ConnectionType.UNKNOWN;
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionType.WIFI;
                default:
                    return ConnectionType.WIFI;
            }
        }

        return ConnectionType.NONE;
    }

    /**
     * Requeries the system on each call, so the answer is current even with no listener
     * registered; getConnectionType works the same way.
     */
    public boolean isOnline() {
        setNetworkType();
        return mCurrentOnline;
    }

    public ConnectionType getConnectionType() {
        setNetworkType();
        return mCurrentConnectionType;
    }

    /**
     * Copies the DRM, decoder and cast fields from the stored Setting into a new properties object
     * on each call; nothing is cached.
     */
    public FoMediaPlayerProperties getFoMediaPlayerProperties() {
        Setting setting = new SettingService(getContext()).getSetting();

        FoMediaPlayerProperties properties = new FoMediaPlayerProperties();
        properties.setDrmCasId(setting.getDrmCasId());
        properties.setDrmCasPort(setting.getDrmCasPort());
        properties.setDrmCasUrl(setting.getDrmCasUrl());
        properties.setFoMediaPlayerVideoDecoder(setting.getFoMediaPlayerVideoDecoder());
        properties.setFoMediaPlayerAudioDecoder(setting.getFoMediaPlayerAudioDecoder());
        properties.setChromecastApplicationId(setting.getChromecastId());
        return properties;
    }

    public void setPreferredNativeUILanguage(Context context, String languageCode) {
        // The language is saved through the shared context, while the change itself is applied
        // with the caller's context.
        SettingService database = new SettingService(getContext());
        Setting nativeUILanguageSetting = database.getSetting();
        nativeUILanguageSetting.setNativeUIlangauage(languageCode);
        database.updateSetting(nativeUILanguageSetting);
        changePreferredNativeUILanguage(context, languageCode);
    }

    public String getPreferredNativeUILanguage() {
        SettingService database = new SettingService(getContext());
        Setting nativeUILanguageSetting = database.getSetting();
        return nativeUILanguageSetting.getNativeUIlangauage();
    }

    public void changePreferredNativeUILanguage(Context context, String languageCode) {
        sApplicationService.changeLanguage(context, languageCode);
    }

    /**
     * Get a string based on a key.
     * @param key Search key.
     * @param defaultValue Default value.
     * @return String.
     */
    public String getString(String key, String defaultValue) {
        return sApplicationService.getString(key, defaultValue);
    }

    /**
     * Get a long based on a key.
     * @param key Search key.
     * @param defaultValue Long default value.
     * @return Value.
     */
    public long getLong(String key, long defaultValue) {
        return sApplicationService.getLong(key, defaultValue);
    }

    /**
     * Put a key-value set into the shared preferences usually located on the device.
     *
     * @param key to store the value with
     * @param value to store
     */
    public void putString(String key, String value) {
        sApplicationService.putString(key, value);
    }

    /**
     * Put a key-value set into the shared preferences usually located on the device.
     *
     * @param key to store the value with
     * @param value to store
     */
    public void putLong(String key, long value) {
        sApplicationService.putLong(key, value);
    }

    public void deleteAllValues() {
        sApplicationService.deleteAllValues();
    }

    /**
     * Does the device have the application installed as a privileged system app.
     *
     * @param context context to use
     * @return {@code true} if the application is installed as a system app, else {@code false}.
     */
    public boolean isInstalledAsPrivilegedSystemApp(Context context) {
        try {
            // Returns true when FLAG_SYSTEM is set on this package's ApplicationInfo; a failed
            // lookup of the package's own name is logged and counts as false.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Name not found exception ", e);
            return false;
        }
    }

    /**
     * Checks whether the device has been rebooted since the last call with the same preference name,
     * by comparing the stored boot time with the current one (2 seconds tolerance).
     * @param preferenceName Preference name used to store the boot time.
     * @return Rebooted.
     */
    public boolean hasDeviceBeenRebooted(String preferenceName) {
        // With no stored value the default 0 makes the difference equal to the whole boot
        // timestamp, so the first call for a name reports a reboot.
        long lastRecordedTimeSinceReboot = getLong(preferenceName, 0);
        // Wall clock minus time since boot gives the wall-clock moment of boot, which stays about
        // constant until the next reboot. Example: now 1,000,000,000 ms and 40,000 ms since boot
        // gives 999,960,000.
        long actualTimeSinceReboot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // Stored before the comparison, so each call compares with the previous call for the same
        // name, and a second call right after a reboot returns false.
        putLong(preferenceName, actualTimeSinceReboot);
        // The 2000 ms window on either side absorbs drift between the two clocks; a wall-clock
        // change larger than that also counts as a reboot.
        if (actualTimeSinceReboot - lastRecordedTimeSinceReboot > 2000
                || actualTimeSinceReboot - lastRecordedTimeSinceReboot < -2000) {
            Log.d(TAG, "Reboot: " + preferenceName
                    + " Device has been rebooted."
                    + " actualTimeSinceReboot: "
                    + actualTimeSinceReboot
                    + " expectedTimeSinceReboot: "
                    + lastRecordedTimeSinceReboot
                    + " System.currentTimeMillis(): "
                    + System.currentTimeMillis()
                    + " SystemClock.elapsedRealtime():"
                    + SystemClock.elapsedRealtime());
        } else {
            Log.d(TAG, "Reboot: " + preferenceName
                    + " Device has NOT been rebooted."
                    + " actualTimeSinceReboot: "
                    + actualTimeSinceReboot
                    + " expectedTimeSinceReboot: "
                    + lastRecordedTimeSinceReboot
                    + " System.currentTimeMillis(): "
                    + System.currentTimeMillis()
                    + " SystemClock.elapsedRealtime():"
                    + SystemClock.elapsedRealtime());
        }

        return actualTimeSinceReboot - lastRecordedTimeSinceReboot > 2000
                || actualTimeSinceReboot - lastRecordedTimeSinceReboot < -2000;
    }

    /**
     * Is the device booted.
     *
     * @return {@code true} if the device was booted, else {@code false}.
     */
    public boolean isDeviceBooted() {
        return OnBootReceiver.isBooted();
    }

    /**
     * Returns the available heap size.
     *
     * @return the available heap size in MB.
     */
    public long getAvailableHeapSize() {
        final Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap in use, and maxMemory is the ceiling. Each is
        // truncated to whole MB (1048576 bytes) before subtracting. Example: max 256 MB and used
        // 100 MB gives 156.
        final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        return availHeapSizeInMB;
    }
}
