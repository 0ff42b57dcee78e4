/*
 * Keeps a cached list of launchable TV apps and serves launch, uninstall, name, icon and banner
 * requests against it. registerAppsListener creates the AppService and PackageManager, registers a
 * receiver for package add, change, remove and replace broadcasts, and starts a load. Each load
 * runs loadApps on an AsyncTask worker. loadApps queries leanback launcher activities, appends the
 * items AppService supplies and reconciles usage counters with the app database under a lock.
 * mAppItems is then replaced on the main thread. Package broadcasts and launches trigger a refresh
 * that hands the new list to the OnAppsListener, and the icon and banner methods turn drawables
 * into in-memory PNG responses.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDao;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDaoImpl;
import com.evlazo.android.fokusonlibrary.model.AppItem;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;
import com.evlazo.android.fokusonlibrary.service.AppService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppsController extends BaseController {
    /**
     * The four constants assemble the icon and banner URLs given to each item, in the form
     * DOMAIN/icon?id=<appId> or DOMAIN/banner?id=<appId>.
     */
    public static final String QUERY_KEY_ID = "id";
    public static final String DOMAIN = "http://androidplatform.net";
    public static final String RESOURCE_BANNER = "banner";
    public static final String RESOURCE_ICON = "icon";

    private static final String TAG = AppsController.class.getSimpleName();

    private static AppsController sInstance;

    /**
     * Only one listener is kept; each registerAppsListener call replaces it.
     */
    private OnAppsListener mAppsListener;
    private PackageManager mPackageManager;
    private PackageListener mPackageListener;
    /**
     * Replaced wholesale in onPostExecute of either task and null until the first load finishes;
     * until then lookups return false, an empty string or null.
     */
    private List<AppItem> mAppItems;
    /**
     * Start time of the latest loadApps, read only for its duration log.
     */
    private long mTimer = 0;
    /**
     * Guards synchronizeDatabase so two loads never reconcile the database at the same time.
     */
    private final Object mAppSyncLock = new Object();
    private AppService mAppService;
    private SharedPreferenceDao mSharedPreferenceDao;

    public interface OnAppsListener {
        /**
         * When the app list is changed from other sources such as device package manager, it will
         * notify its listener.
         * @param appItems List of application items.
         */
        void onAppListChanged(List<AppItem> appItems);
    }

    /**
     * Callback used while retrieving apps via a separate thread.
     */
    public interface OnAppControllerAppListCallback {
        /**
         * Called when app is done being loaded.
         *
         * @param appItems App items loaded.
         */
        void onAppListLoaded(List<AppItem> appItems);
    }

    /**
     * Public accessor for the AppsController instance that can report on platform activities.
     * @param context Context used for app controller.
     * @return AppsController for others to use.
     */
    public static AppsController getInstance(Context context) {
        // setContext runs on every call, not only when the instance is first created.
        setContext(context);
        if (sInstance == null) {
            sInstance = new AppsController();
        }
        return sInstance;
    }

    /**
     * Register a listener that will be called when app configuration changes.
     *
     * @param appsListener Listener that is notified.
     */
    public void registerAppsListener(AppsController.OnAppsListener appsListener) {
        // mAppService and mPackageManager are assigned only here, so loadApps, launchApp and the
        // icon and banner methods need this method to have run first.
        mAppService = new AppService(getContext());

        mAppsListener = appsListener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");

        mPackageManager = getContext().getPackageManager();
        mPackageListener = new PackageListener();
        getContext().registerReceiver(mPackageListener, filter);

        // Load the application list.
        new LoadAppListAsyncTask(null).execute();
    }

    /**
     * Unregister from app change listener.
     *
     */
    public void unregisterAppsListener() {
        getContext().unregisterReceiver(mPackageListener);
    }

    /**
     * Method will get applications installed on device.
     *
     * @param callback Callback used to process app items from installed apps.
     */
    public void getApps(AppsController.OnAppControllerAppListCallback callback) {
        // Answers from the cache only when it is non-empty and a callback is given; otherwise it
        // loads in the background, and with a null callback the load just refreshes mAppItems.
        if (mAppItems != null && mAppItems.size() > 0 && callback != null) {
            callback.onAppListLoaded(mAppItems);
        } else {
            new LoadAppListAsyncTask(callback).execute();
        }
    }

    /**
     * Load the apps on the device.
     *
     * @return List of AppItems.
     */
    private List<AppItem> loadApps() {
        // Runs on the AsyncTask worker thread.
        mTimer = System.currentTimeMillis();
        List<AppItem> items = new ArrayList<>();
        // Only activities declaring MAIN with the leanback launcher category are listed.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> appInfoList = mPackageManager.queryIntentActivities(intent, 0);

        // Apps with a leanback launcher activity.
        for (ResolveInfo info : appInfoList) {
            AppItem item = new AppItem();
            item.setLabel(info.loadLabel(mPackageManager).toString());
            item.setAppId(info.activityInfo.packageName);
            item.setIconUrl(getAppIconUrl(item.getAppId()));
            item.setBannerUrl(getAppBannerUrl(item.getAppId()));
            item.setInfo(info);

            // Targets the exact activity found, with NEW_TASK so startActivity can be called on
            // the shared context in launchApp.
            Intent launchableIntend = Intent.makeMainActivity(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            launchableIntend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            item.setIntent(launchableIntend);

            ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                item.setType(AppItem.AppItemType.GAME.name());
            } else {
                item.setType(AppItem.AppItemType.APP.name());
            }

            if ((applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                item.setType(AppItem.AppItemType.GAME.name());
            } else {
                if ((applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == 0) {
                    item.setType(AppItem.AppItemType.APP.name());
                }
            }

            // Every queried item is marked launchable; the AppService items keep whatever that
            // service set.
            item.setLaunchable(true);
            items.add(item);
        }

        // Add the Android TV app items provided by the app service.
        items.addAll(mAppService.getAndroidTVAppItems(mPackageManager));

        // Sync the app items with the app database.
        synchronizeDatabase(items);

        Log.d(TAG, "Time to load apps: " + (System.currentTimeMillis() - mTimer));

        return items;
    }

    /**
     * Launch app specified by id.
     *
     * @param appId app id to launch.
     */
    public boolean launchApp(String appId, String iid) {
        // Searches only the cached list; an id not in it returns false and nothing is stored.
        if (mAppItems != null) {
            for (AppItem appItem : mAppItems) {
                if (appItem.getAppId().equals(appId)) {
                    Intent intent;
                    // For this one package the stored intent is replaced by a VIEW intent on a web
                    // URL that carries iid, pinned to that same package.
                    if (appId.equals("com.netflix.ninja")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.netflix.com/browse?iid="+iid));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setPackage("com.netflix.ninja");
                    } else {
                        intent = appItem.getIntent();
                    }

                    // This id marks the notifications panel entry: opening it marks every stored
                    // notification as seen and reports the count to the notification listener.
                    if (appId.equals("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL")) {
                        mSharedPreferenceDao = new SharedPreferenceDaoImpl(getContext(), "NOTIFICATION_STATE_SHAREDPREFERENCES");

                        String storedPreferences = mSharedPreferenceDao.getString("STORED_PREFERENCE", "");
                        // An empty stored string means there are no notifications, so nothing is
                        // parsed or rewritten.
                        if (!storedPreferences.isEmpty()) {
                            Gson gson = new Gson();

                            SystemNotification[] notificationsArray = gson.fromJson(storedPreferences, SystemNotification[].class);
                            // Arrays.asList gives a fixed-size view backed by the array, so
                            // setSeen changes the parsed objects in place.
                            List<SystemNotification> updatedNotificationList = Arrays.asList(notificationsArray);

                            for (int i = 0; i < updatedNotificationList.size(); i++) {
                                updatedNotificationList.get(i).setSeen(true);
                            }

                            // The list is written back with a Gson that serialises only @Expose
                            // fields, so fields without that annotation are dropped from the
                            // stored JSON.
                            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                            storedPreferences = gson.toJson(updatedNotificationList);

                            mSharedPreferenceDao.putString("STORED_PREFERENCE", storedPreferences);

                            // The count reported is the size of the whole stored list, every entry
                            // of which is now marked as seen.
                            if (SystemNotificationController.getInstance(getContext()).getOnSystemNotificationListener() != null) {
                                SystemNotificationController.getInstance(getContext())
                                        .getOnSystemNotificationListener()
                                        .onSystemNotificationCountUpdated(updatedNotificationList.size());
                            }
                        }
                    }

                    // A null intent means the item cannot be started directly, so its id is
                    // checked for a store details link instead.
                    if (intent != null) {
                        // Update meta values for app item.
                        appItem.setLastOpened(System.currentTimeMillis());
                        appItem.setNoOfTimesOpened(appItem.getNoOfTimesOpened() + 1);
                        // insert persists the new counters, and synchronizeDatabase later copies
                        // them onto freshly loaded items.
                        mAppService.insert(appItem);

                        // Update the listener.
                        new RefreshAppListAsyncTask(mAppsListener).execute();

                        getContext().startActivity(intent);
                        return true;
                    } else if (appItem.getAppId().toLowerCase().contains("https://play.google.com/store/apps/details?id=")) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.setData(Uri.parse(appItem.getAppId()));
                        storeIntent.setPackage("com.android.vending");
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(storeIntent);
                        return true;
                    } else {
                        // The item is neither launchable nor a store link, so failure is reported.
                        return false;
                    }
                }
            }
        }

        // Could not find app from list.
        return false;
    }

    /**
     * Delete app.
     *
     * @param appId app id to delete.
     */
    public boolean deleteApp(Activity activity, int uninstallRequestCode, String appId) {
        if (mAppItems != null) {
            for (AppItem appItem : mAppItems) {
                if (appItem.getAppId().equals(appId)) {

                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                    // The package comes from the stored intent's component, so the item needs a
                    // non-null intent with a component.
                    intent.setData(Uri.parse("package:" + appItem.getIntent().getComponent().getPackageName()));
                    // EXTRA_RETURN_RESULT asks the uninstaller to return a result under
                    // uninstallRequestCode. The cache is not changed here; the PACKAGE_REMOVED
                    // broadcast to PackageListener triggers the refresh.
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    intent.putExtra("APP_ID", appId);
                    activity.startActivityForResult(intent, uninstallRequestCode);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Get the name of the app.
     *
     * @param appId App id.
     */
    public String getAppName(String appId) {
        if (mAppItems != null) {
            for (AppItem appItem : mAppItems) {
                if (appItem.getAppId().equals(appId)) {
                    return appItem.getLabel();
                }
            }
        }
        // An empty string, never null, comes back for unknown ids or before the first load.
        return "";
    }

    /**
     * Synchronize the database with the apps found: apps no longer present are deleted, new apps
     * are inserted and stored usage values are copied to the known apps.
     *
     * @param appItemList object containing list of apps.
     */
    private void synchronizeDatabase(List<AppItem> appItemList) {
        // contains and indexOf rely on AppItem.equals, so the rule for which stored row matches a
        // loaded item comes from AppItem.
        synchronized (mAppSyncLock) {
            List<AppItem> cacheList = mAppService.getAllAppItems();
            Log.d(TAG, "Starting to sync app data...");

            // Delete old app items in database.
            for (AppItem cacheItem : cacheList) {
                if (!appItemList.contains(cacheItem)) {
                    Log.d(TAG, "Detected an unknown app in the DB - deleting it: " + cacheItem.getAppId());
                    mAppService.delete(cacheItem.getAppId());
                }
            }

            // Second pass: new items are inserted with a zero count. Known items take the stored
            // count and last-opened time, so usage survives a reload. Example: a row opened 5
            // times gives the fresh item a count of 5; the row itself is not rewritten.
            for (AppItem item : appItemList) {
                if (!cacheList.contains(item)) {
                    item.setNoOfTimesOpened(0);
                    mAppService.insert(item);
                    Log.d(TAG, "Inserting new app item: " + item.getAppId());
                } else {
                    AppItem cachedAppItem = cacheList.get(cacheList.indexOf(item));
                    item.setNoOfTimesOpened(cachedAppItem.getNoOfTimesOpened());
                    item.setLastOpened(cachedAppItem.getLastOpened());
                    Log.d(TAG, "Setting app item values: " + item.getAppId());
                }
            }
        }
    }

    /**
     * Same linear lookup as launchApp, returning null instead of acting; appId must be non-null
     * because equals is called on it.
     */
    private AppItem getAppItem(String appId) {
        if (mAppItems == null) {
            return null;
        }
        for (AppItem item : mAppItems) {
            if (appId.equals(item.getAppId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Draws any drawable at its intrinsic size into an ARGB_8888 bitmap, for drawables such as
     * adaptive icons that have no backing bitmap.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private WebResourceResponse convertToWebResponse(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored; a failed compress yields
            // null.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)) {
                InputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                return new WebResourceResponse("image/png", "utf-8", inputStream);
            }
        }
        return null;
    }

    private WebResourceResponse getWebResourceResponse(Drawable drawable) {
        // A BitmapDrawable is encoded directly. AdaptiveIconDrawable exists only from API 26,
        // hence the version check, and any other drawable type gives null.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            return convertToWebResponse(bitmap);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            Bitmap bitmap = getBitmapFromDrawable(drawable);
            return convertToWebResponse(bitmap);
        } else {
            return null;
        }
    }

    /**
     * Get an app icon as a web response. This gets an icon based on a filter an app in the AppController.
     *
     * @param appId App id to filter the app.
     * @return Web response.
     */
    public WebResourceResponse getAppIconWebResourceResponse(String appId) {
        // Null when the app is unknown or the item carries no ResolveInfo.
        AppItem appItem = getAppItem(appId);
        if (appItem != null && appItem.getInfo() != null) {
            return getWebResourceResponse(appItem.getInfo().loadIcon(mPackageManager));
        } else {
            return null;
        }
    }

    /**
     * Get an app banner as a web response. This gets app banner based on a filter an app in the AppController.
     *
     * @param appId App id to filter the app.
     * @return Web response.
     */
    public WebResourceResponse getAppBannerWebResourceResponse(String appId) {
        AppItem appItem = getAppItem(appId);
        if (appItem != null && appItem.getInfo() != null) {
            // Fallback order: the activity banner, then the activity icon, then a 404 response.
            Drawable drawable = appItem.getInfo().activityInfo.loadBanner(mPackageManager);
            if (drawable == null) {
                drawable = appItem.getInfo().activityInfo.loadIcon(mPackageManager);
                if(drawable == null) {
                    WebResourceResponse webResourceResponse = new WebResourceResponse("image/png", "UTF-8", null);
                    webResourceResponse.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_NOT_FOUND, "No banner or icon found for: " + appId);
                    return webResourceResponse;
                }
                else{
                    // An icon of an unsupported drawable type returns null here, while the banner
                    // branch below wraps that case in a 404.
                    return getWebResourceResponse(drawable);
                }
            } else {
                WebResourceResponse response = getWebResourceResponse(drawable);
                if(response == null) {
                    response = new WebResourceResponse("image/png", "UTF-8", null);
                    response.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_NOT_FOUND, "No banner or icon found. Type unknown for: " + appId);
                }
                return response;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds DOMAIN/banner?id=<appId>; getAppIconUrl follows the same pattern with icon.
     */
    private String getAppBannerUrl(String appId) {
        return DOMAIN + "/" + RESOURCE_BANNER + "?" + QUERY_KEY_ID + "=" + appId;
    }

    private String getAppIconUrl(String appId) {
        return DOMAIN + "/" + RESOURCE_ICON + "?" + QUERY_KEY_ID + "=" + appId;
    }

    /**
     * Helper to invalidate all caches for packages change.
     */
    private void invalidateListsForPackage(String changePackage) {
        // The package name is not used: any package change reloads the whole list and notifies
        // mAppsListener.
        new RefreshAppListAsyncTask(mAppsListener).execute();
    }

    /**
     * Listener for package changes on the device.
     */
    public class PackageListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name.
            Uri data = Uri.parse(intent.getDataString());
            String ssp = data.getSchemeSpecificPart();
            invalidateListsForPackage(ssp);
        }
    }

    /**
     * Async task used for loading apps.
     */
    private class LoadAppListAsyncTask extends AsyncTask<Void, Void, List<AppItem>> {
        private OnAppControllerAppListCallback mCallback;

        public LoadAppListAsyncTask(OnAppControllerAppListCallback callback) {
            mCallback = callback;
        }

        @Override
        protected List<AppItem> doInBackground(Void... arg) {
            List<AppItem> appItems = new ArrayList<>();
            if (!isCancelled()) {
                appItems = loadApps();
            }
            return appItems;
        }

        @Override
        protected void onPostExecute(List<AppItem> appItems) {
            // Runs on the main thread. The cache is swapped before the callback, so code the
            // callback reaches sees the new list.
            mAppItems = appItems;
            if (mCallback != null) {
                mCallback.onAppListLoaded(appItems);
            }
        }
    }

    /**
     * Async task used for refreshing apps.
     */
    private class RefreshAppListAsyncTask extends AsyncTask<Void, Void, List<AppItem>> {
        private OnAppsListener mCallback;

        public RefreshAppListAsyncTask(OnAppsListener callback) {
            mCallback = callback;
        }

        @Override
        protected List<AppItem> doInBackground(Void... arg) {
            List<AppItem> appItems = new ArrayList<>();
            if (!isCancelled()) {
                appItems = loadApps();
            }
            return appItems;
        }

        @Override
        protected void onPostExecute(List<AppItem> appItems) {
            // Same load as LoadAppListAsyncTask, but reports through the OnAppsListener captured
            // at creation, which is null if no listener was registered.
            mAppItems = appItems;
            if (mCallback != null) {
                mCallback.onAppListChanged(appItems);
            }
        }
    }

}
