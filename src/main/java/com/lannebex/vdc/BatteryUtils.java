/*
 * Reports battery charge as a percentage, either read once from the sticky ACTION_BATTERY_CHANGED
 * broadcast or watched through a registered receiver. One shared instance holds the current
 * receiver and the last level reported. getBatteryLevelChanges first drops any earlier receiver,
 * seeds the last level, then passes only real level changes to the listener, optionally stopping
 * after the first change. Unregistering clears that shared state, so it needs a context that can
 * reach the same receiver.
 */
package com.lannebex.vdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryUtils {

    public static final String TAG = BatteryUtils.class.getSimpleName();

    private static BatteryUtils instance;

    private BroadcastReceiver receiver;
    private int lastLevel = -1;

    private BatteryUtils(){}

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static BatteryUtils getInstance() {
        if (instance == null)
            instance = new BatteryUtils();
        return instance;
    }

    public interface OnChangeBatteryLevelListener {
        void onLevelChanged(int level);
    }

    public void getBatteryLevelChanges(Context context, final OnChangeBatteryLevelListener batteryLevelListener, final boolean once) {
        unregisterListener(context);
        // Registering for this sticky action delivers the current intent at once; seeding
        // lastLevel first keeps that delivery from reporting an unchanged level.
        lastLevel = getCurrentBatteryLevel(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int currentLevel = getBatteryLevelInPercent(intent);
                if (lastLevel != currentLevel) {
                    lastLevel = currentLevel;
                    batteryLevelListener.onLevelChanged(currentLevel);
                    // With once set, the receiver is removed after the first reported change, not
                    // after the first broadcast.
                    if (once && context != null) {
                        unregisterListener(context);
                    }
                }
            }
        };

        IntentFilter iF = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(receiver, iF);
    }

    public static int getCurrentBatteryLevel(Context context) {
        // Passing a null receiver returns the sticky intent without subscribing.
        Intent intent = new ContextWrapper(context).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return getBatteryLevelInPercent(intent);
    }

    public static int getBatteryLevelInPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division truncates: level 37 with scale 50 gives 74.
        int batteryPct = level * 100 / scale;
        return batteryPct;
    }

    public void unregisterListener(Context context) {
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(TAG, "Unregister error. Battery Receiver not registered");
            }
        }
        // Reset even when nothing was registered, so the next registration seeds a fresh level.
        lastLevel = -1;
    }
}
