/*
 * Tracks wired and Bluetooth headset connection state and reports changes to an
 * OnChangeHeadsetStatusListener. One lazily created instance owns a receiver for wired plug
 * broadcasts and a receiver for Bluetooth headset connection changes. Registering either receiver
 * first unregisters the one before it, and unregisterListeners removes both. Wired state is kept
 * in the instance. Bluetooth state is a static flag shared by the Bluetooth receiver and the
 * asynchronous profile query in isHeadsetBluetoothOn, so each sees the value the other last set.
 */
package com.lannebex.vdc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class HeadsetUtils {
    public static final String TAG = HeadsetUtils.class.getSimpleName();
    /**
     * The receivers for the two status methods; the references are kept after unregistering, so a
     * second unregister reaches the catch and logs.
     */
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver headsetBluetoothReceiver;
    /**
     * Last Bluetooth headset state, static so that the receiver and the static profile query read
     * and update the same value.
     */
    private static boolean headsetBluetoothOn;
    /**
     * Last wired state seen by headsetReceiver; it is seeded on registration and reset to false on
     * unregister.
     */
    private boolean headsetOn = false;
    private static HeadsetUtils instance;
    private static ExecutorService executor;

    private HeadsetUtils() {
    }

    public static HeadsetUtils getInstance() {
        if (instance == null) {
            instance = new HeadsetUtils();
        }
        return instance;
    }

    public void getHeadsetStatusChanges(Context context, final OnChangeHeadsetStatusListener headsetStatusListener, final boolean once) {
        // Drops any earlier wired receiver so only one is registered; this also resets headsetOn,
        // which the next line seeds again.
        unregisterListener(context);
        // Seeds the state from the current sticky plug broadcast, so the replay delivered on
        // registration triggers no callback unless the state has changed in between.
        headsetOn = HeadsetUtils.isHeadsetOn(context);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean oldOn = headsetOn;
                headsetOn = HeadsetUtils.isHeadsetOn(intent);
                if (oldOn != headsetOn) {
                    // Only transitions are reported; repeated broadcasts with the same state
                    // produce no callback.
                    headsetStatusListener.onStatusChanged(headsetOn);
                }
                // With once set, the receiver unregisters after the first broadcast it gets past
                // the sticky one replayed at registration.
                if (once && context != null && !isInitialStickyBroadcast()) {
                    unregisterListener(context);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is sticky, so registering immediately replays the last plug intent
        // to onReceive.
        context.registerReceiver(headsetReceiver, filter);
    }

    public void getHeadsetBluetoothStatusChanges(final Context context, final OnChangeHeadsetStatusListener headsetStatusListener, final boolean once) {
        // Unregistering first also resets headsetBluetoothOn to false, so a connected headset is
        // reported as a change on the first connection broadcast.
        unregisterBluetoothListener(context);
        headsetBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                boolean status = headsetBluetoothOn;
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // Only STATE_CONNECTED counts as on; connecting, disconnecting and a missing
                    // extra all count as off.
                    status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothHeadset.STATE_CONNECTED;
                }
                if (headsetBluetoothOn != status) {
                    // The shared flag is updated at once, before the delayed report, so later
                    // broadcasts are compared against the new state.
                    headsetBluetoothOn = status;
                    final boolean reportStatus = status;
                    new Thread(new Runnable() { // report the new status after a delay
                        @Override
                        public void run() {
                            // The listener is called on a new thread three seconds after the
                            // change, not on the receiver's thread.
                            SystemClock.sleep(3000);
                            headsetStatusListener.onStatusChanged(reportStatus);
                        }
                    }).start();

                }
                // No sticky check is made here, unlike the wired receiver; with once set, the
                // first broadcast received unregisters the receiver.
                if (once && context != null) {
                    unregisterBluetoothListener(context);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(headsetBluetoothReceiver, intentFilter);
    }

    /**
     * Checks if headset connected to the android device
     * @param context the context
     * @return true if the headset connected to the android device
     */
    public static boolean isHeadsetOn(Context context) {
        // Registering a null receiver returns the last sticky plug intent without registering
        // anything; the result is null if no such intent has been sent.
        return isHeadsetOn(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
    }

    private static boolean isHeadsetOn(Intent intent) {
        // The plug intent's state extra is 1 when a headset is plugged in; a missing intent or
        // extra counts as unplugged.
        return intent != null && intent.getIntExtra("state", 0) == 1;
    }

    /**
     * Check is headset with bluetooth connected by asynchronously get profile bluetooth headset. If connected, report to callback
     * @param context the context
     * @param onChangeHeadsetStatusListener callback
     */
    public static void isHeadsetBluetoothOn(Context context, final OnChangeHeadsetStatusListener onChangeHeadsetStatusListener) {
        try {
            final Context c = context;
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, or with Bluetooth not on, false is reported at once without
            // querying the profile.
            if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            BluetoothHeadset bluetoothHeadset = (BluetoothHeadset) proxy;
                            boolean headsetConnected = false;
                            try {
                                List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                                // Reports true for the first device still connected. An empty list,
                                // or no permission to ask, falls through to false after the proxy
                                // is closed.
                                for (BluetoothDevice device : devices) {
                                    if (bluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                                        headsetConnected = true;
                                        reportHeadsetConnectStatus(true, onChangeHeadsetStatusListener);
                                        break;
                                    }
                                }
                            } catch (SecurityException e) {
                                Log.e(TAG, "Please add permission 'android.permission.BLUETOOTH_CONNECT'", e);
                            }
                            // Closes the headset proxy before any false report, so each query
                            // releases the proxy it opened.
                            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            if (!headsetConnected) {
                                reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            // Losing the headset profile service is reported as disconnected.
                            reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
                        }
                    }
                };
                // The answer arrives later through serviceListener; the proxy is bound with the
                // application context.
                mBluetoothAdapter.getProfileProxy(c.getApplicationContext(), serviceListener, BluetoothProfile.HEADSET);
            } else {
                reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
            }
        } catch (SecurityException e){
            Log.e(TAG, "Please add permission 'android.permission.BLUETOOTH'", e);
            // This path calls the listener directly and leaves headsetBluetoothOn unchanged,
            // unlike reportHeadsetConnectStatus.
            if(onChangeHeadsetStatusListener != null){
                onChangeHeadsetStatusListener.onStatusChanged(false);
            }
        }
    }

    private static void reportHeadsetConnectStatus(boolean status, final OnChangeHeadsetStatusListener onChangeHeadsetStatusListener) {
        // Updates the shared flag before notifying, so the Bluetooth receiver compares later
        // broadcasts against this result.
        headsetBluetoothOn = status;
        if(onChangeHeadsetStatusListener != null){
            onChangeHeadsetStatusListener.onStatusChanged(status);
        }
    }

    public void unregisterListeners(Context context) {
        unregisterListener(context);
        unregisterBluetoothListener(context);
    }

    private void unregisterListener(Context context) {
        if(context != null && headsetReceiver != null) {
            try { context.unregisterReceiver(headsetReceiver); }
            catch (Exception e) { Log.e(TAG, "Unregister error. Headset Receiver not registered"); }
        }
        // Reset even when no receiver was registered.
        headsetOn = false;
    }

    private void unregisterBluetoothListener(Context context) {
        if(context != null && headsetBluetoothReceiver != null) {
            try { context.unregisterReceiver(headsetBluetoothReceiver); }
            catch (Exception e) { Log.e(TAG, "Unregister error. Headset Bluetooth Receiver not registered"); }
        }
        // Resetting the static flag here also changes what the profile query last reported.
        headsetBluetoothOn = false;
    }

    /**
     * Callback used for both wired and Bluetooth state; true means a headset is connected.
     */
    public interface OnChangeHeadsetStatusListener{
        void onStatusChanged(boolean status);
    }
}
