package com.lannebex.vdc;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Volume Level util functions
 */
public class VolumeUtils {
    /**
     * Created on first call to getInstance and reused after that.
     */
    public static final String TAG = VolumeUtils.class.getSimpleName();
    private static VolumeUtils instance;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Last level sent to the listener. Stream volumes are never negative, so -1 makes the first
     * change seen after registering or unregistering always report.
     */
    private int lastLevel = -1;

    public static VolumeUtils getInstance() {
        if (instance == null) {
            instance = new VolumeUtils();
        }
        return instance;
    }

    /**
     * Register a callback listener to listen for volume level changes
     * @param context an application context
     * @param volumeLevelListener the callback to notify volume level changes
     */
    public void getVolumeLevelChanges(Context context, OnChangeVolumeLevelListener volumeLevelListener) {
        unregisterListener(context);
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and onChange runs on that thread.
        mSettingsContentObserver = new SettingsContentObserver(context, new Handler(), volumeLevelListener);
        // notifyForDescendants is true, so onChange fires for any change under Settings.System,
        // not just volume. The observer filters these by comparing levels.
        context.getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    /**
     * Reads only the music stream, from 0 up to that stream's maximum index.
     */
    public static int getCurrentVolumeLevel(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * wrapper function for API < 26
     * @param audioManager the audiomanager system service
     * @return if there is a headphone connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isWiredHeadsetOnLegacy(@NonNull AudioManager audioManager) {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * wrapper function for API >= 26
     * @param audioManager the audiomanager system service
     * @return if there is a headphone connected
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean isWiredHeadsetOnV26(@NonNull AudioManager audioManager) {
        // only wired outputs count; the built-in speaker is always listed
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 26 this uses the deprecated AudioManager query. From API 26 it scans the output
     * devices.
     */
    public static boolean isWiredHeadsetOn(AudioManager audioManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? isWiredHeadsetOnLegacy(audioManager)
                : isWiredHeadsetOnV26(audioManager);
    }

    /**
     * wrapper function for API < 26
     * @param audioManager the audiomanager system service
     * @return if bluetooth device is connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isBluetoothA2dpOnLegacy(@NonNull AudioManager audioManager) {
        return audioManager.isBluetoothA2dpOn();
    }

    /**
     * wrapper function for API >= 26
     * @param audioManager the audiomanager system service
     * @return if bluetooth device is connected
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean isBluetoothA2dpOnV26(@NonNull AudioManager audioManager) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBluetoothA2dpOn(AudioManager audioManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? isBluetoothA2dpOnLegacy(audioManager)
                : isBluetoothA2dpOnV26(audioManager);
    }

    /**
     * Get the current volume level, but also additionally query the audio manager for whether
     * there is a bluetooth device or headphone connected.
     * @param context the application context
     * @param l callback for changing volume level.
     */
    public static void getCurrentVolumeLevel(Context context, OnChangeVolumeLevelListener2 l) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A null listener makes this a no-op, but the audio service is still looked up.
        if (l != null) {
            // The second argument is true when any wired headset, wired headphones or Bluetooth
            // A2DP output is present.
            l.onLevelChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    isWiredHeadsetOn(audioManager) || isBluetoothA2dpOn(audioManager));
        }
    }

    public void unregisterListener(Context context) {
        if (context != null) {
            if (mSettingsContentObserver != null) {
                try {
                    context.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
                } catch (Exception ex) {
                    Log.e(TAG, "Unregister error. Battery Receiver not registered");
                }
            }
        }
        // Reset so the next registration reports its first change whatever the level is.
        lastLevel = -1;
    }

    public interface OnChangeVolumeLevelListener {
        void onLevelChanged(int volumeLevel);
    }

    public interface OnChangeVolumeLevelListener2 {
        void onLevelChanged(int volume, boolean hasNonSpeakerOutput);
    }

    /**
     * An inner (non-static) class, so onChange can read and update the outer lastLevel.
     */
    public class SettingsContentObserver extends ContentObserver {

        private Context context;
        private OnChangeVolumeLevelListener volumeLevelListener;

        public SettingsContentObserver(Context context, Handler handler, OnChangeVolumeLevelListener volumeLevelListener) {
            super(handler);
            this.context = context;
            this.volumeLevelListener = volumeLevelListener;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            int currentLevel= VolumeUtils.getCurrentVolumeLevel(context);

            // Forwards only real changes of the music level. Other settings changes, and repeats
            // of the same level, are dropped.
            if (lastLevel != currentLevel) {
                lastLevel = currentLevel;
                volumeLevelListener.onLevelChanged(currentLevel);
            }
        }
    }
}
