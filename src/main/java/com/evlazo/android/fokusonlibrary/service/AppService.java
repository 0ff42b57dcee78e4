package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.evlazo.android.fokusonlibrary.access.database.FokusOnRoomDatabase;
import com.evlazo.android.fokusonlibrary.api.AppsController;
import com.evlazo.android.fokusonlibrary.model.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored usage of the launcher apps (Room, app_item_table) and the Android TV items that are not
 * leanback launcher activities. Calls run on the caller's thread: keep them off the main thread.
 */
public class AppService extends BaseService {

    private static final String TAG = AppService.class.getSimpleName();

    public static final String ACTION_OPEN_NOTIFICATIONS_PANEL = "com.android.tv.action.OPEN_NOTIFICATIONS_PANEL";

    private FokusOnRoomDatabase mDatabase;

    public AppService(Context context) {
        mDatabase = FokusOnRoomDatabase.getDatabase(context);
    }

    /**
     * The TV notifications panel, as an app item whose id is its intent action, when the device
     * has an activity for it. Label, icon and banner are those of that activity.
     */
    public List<AppItem> getAndroidTVAppItems(PackageManager packageManager) {
        List<AppItem> items = new ArrayList<>();
        Intent intent = new Intent(ACTION_OPEN_NOTIFICATIONS_PANEL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info != null) {
            AppItem item = new AppItem();
            item.setAppId(ACTION_OPEN_NOTIFICATIONS_PANEL);
            item.setLabel(info.loadLabel(packageManager).toString());
            item.setIconUrl(AppsController.DOMAIN + "/" + AppsController.RESOURCE_ICON + "?" + AppsController.QUERY_KEY_ID + "=" + ACTION_OPEN_NOTIFICATIONS_PANEL);
            item.setBannerUrl(AppsController.DOMAIN + "/" + AppsController.RESOURCE_BANNER + "?" + AppsController.QUERY_KEY_ID + "=" + ACTION_OPEN_NOTIFICATIONS_PANEL);
            item.setInfo(info);
            item.setIntent(intent);
            item.setType(AppItem.AppItemType.APP.name());
            item.setLaunchable(true);
            items.add(item);
        }
        return items;
    }

    public List<AppItem> getAllAppItems() {
        return mDatabase.appItemDao().getAllAppItems();
    }

    public void insert(AppItem appItem) {
        mDatabase.appItemDao().insert(appItem);
    }

    public void delete(String appId) {
        mDatabase.getOpenHelper().getWritableDatabase().delete("app_item_table", "app_id=?", new Object[]{appId});
    }
}
