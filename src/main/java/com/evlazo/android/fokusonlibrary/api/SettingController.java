/*
 * Exposes app settings and one server-side property to UI code through a process-wide singleton.
 * getInstance stores the context on every call, but only the first call creates the controller and
 * the SettingService and SystemPropertyService held in static fields, so every later caller shares
 * them. Setting changes reach a registered OnSettingListener through a ContentObserver on the
 * settings content URI, which reads the full Setting again on each change. The parental-lock flag
 * is answered at once from the cached property and refreshed from the server at most every 15
 * minutes, with the listener told only when the server value differs.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSetting;
import com.evlazo.android.fokusonlibrary.access.model.HttpPropertySystemResponse;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.service.SettingService;
import com.evlazo.android.fokusonlibrary.service.SystemPropertyService;

import java.util.Map;

public class SettingController extends BaseController {

    private static final String TAG = SettingController.class.getSimpleName();

    private static SettingController sInstance;

    private static SettingService sSettingService;
    private static SystemPropertyService sSystemPropertyService;

    //Time of the last property sync from the server, syncs happen at most every 15 minutes
    private static long sLastSyncTimestamp;

    private OnSettingListener mOnSettingListener;
    private OnServerPropertyListener mOnServerPropertyListener;

    public static SettingController getInstance(Context context) {
        setContext(context);
        if (sInstance == null) {
            sInstance = new SettingController();
            sSettingService = new SettingService(getContext());
            sSystemPropertyService = new SystemPropertyService(getContext());
        }
        return sInstance;
    }

    /**
     * Unregistering first means repeated calls leave at most one registration of the same
     * observer. Only the latest listener is kept, and because notifyForDescendants is true,
     * changes to any URI under the settings URI are also delivered.
     */
    public void registerSettingListener(OnSettingListener onSettingListener) {
        mOnSettingListener = onSettingListener;
        getContext().getContentResolver().unregisterContentObserver(settingContentObserver);
        getContext().getContentResolver().registerContentObserver(ContentProviderContractSetting.CONTENT_URI, true, settingContentObserver);
    }

    public void unRegisterSettingListener() {
        mOnSettingListener = null;
        getContext().getContentResolver().unregisterContentObserver(settingContentObserver);
    }

    public void registerOnAgeRatingListener(OnServerPropertyListener onServerPropertyListener) {
        mOnServerPropertyListener = onServerPropertyListener;
    }

    public void unRegisterOnAgeRatingListener() {
        mOnServerPropertyListener = null;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first creates the controller,
     * so onChange runs on that thread. It ignores which URI changed and always sends a freshly
     * read Setting.
     */
    ContentObserver settingContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (mOnSettingListener != null) {
                mOnSettingListener.onSettingsChanged(sSettingService.getSetting());
            }
        }
    };

    public void update(Setting setting) {
        sSettingService.updateSetting(setting);
    }

    public Setting getSetting() {
        return sSettingService.getSetting();
    }

    public boolean loadCanOverwriteParentalLocks() {
        // The cached value, false when unset, is reported to the listener and returned right away,
        // whatever the server later answers.
        final boolean cachedCanOverwriteParentalLocks = sSystemPropertyService.get("customer.can.overwrite.parental.lock", false);
        if (mOnServerPropertyListener != null) {
            mOnServerPropertyListener.onSettingsCanOverwriteChannelLocks(cachedCanOverwriteParentalLocks);
        }

        //Update can overwrite property
        long timePassed = System.currentTimeMillis() - sLastSyncTimestamp;
        // sLastSyncTimestamp starts at 0, so the first call always syncs. For example, a call 10
        // minutes after a sync skips it, while one at 16 minutes runs it. The timestamp is set
        // before the request is sent, so after a failed sync the next attempt also waits the full
        // 15 minutes.
        if (timePassed > 1000 * 60 * 15) {
            sLastSyncTimestamp = System.currentTimeMillis();
            sSystemPropertyService.syncPropertySystemFromServer(new SystemPropertyService.OnSystemPropertyListener() {
                @Override
                public void onSystemPropertiesLoaded(HttpPropertySystemResponse httpPropertySystemResponse) {
                    // The server value is compared with the value captured at call time, so the
                    // listener is told only when it differs from what it was just given.
                    if (cachedCanOverwriteParentalLocks != httpPropertySystemResponse.isCustomerCanOverwriteParentalLock() && mOnServerPropertyListener != null) {
                        mOnServerPropertyListener.onSettingsCanOverwriteChannelLocks(httpPropertySystemResponse.isCustomerCanOverwriteParentalLock());
                    }
                }

                @Override
                public void onSystemPropertiesFailed(VolleyError volleyError) {
                }
            });
        }
        return cachedCanOverwriteParentalLocks;
    }

    public Map<String, String> getStreamSubtitleMappings() {
        return sSettingService.getAssetProperty("streamsubtitlemapping.json");
    }

    public Map<String, String> getStreamAudioTrackMappings() {
        return sSettingService.getAssetProperty("streamaudiomapping.json");
    }

    public interface OnSettingListener {
        void onSettingsChanged(Setting setting);
    }

    public interface OnServerPropertyListener {

        void onSettingsCanOverwriteChannelLocks(boolean allowed);

    }

    public interface MappingCallback {
        void onMappingsLoaded(Map<String, String> streamMapping);
    }

}
