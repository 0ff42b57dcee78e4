/*
 * Gives UI code access to the system notifications published through a content provider: a live
 * count, a one-off count, the full list, and open and dismiss actions keyed by each notification's
 * sbnKey. Live counts come from a CursorLoader on the count URI, registered on an Activity's
 * LoaderManager, and its results go to one static listener shared by all callers. One-off count
 * and list queries run in AsyncTasks and answer on the main thread through callbacks. The list
 * task also keeps each notification's seen flag across loads by storing the list as JSON in a
 * dedicated SharedPreferences file and copying the flag back by sbnKey.
 */
package com.evlazo.android.fokusonlibrary.api;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDao;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDaoImpl;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;
import com.evlazo.android.fokusonlibrary.service.SystemNotificationService;
import com.evlazo.android.fokusonlibrary.transformer.SystemNotificationTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemNotificationController extends BaseController {

    private static final String TAG = SystemNotificationController.class.getSimpleName();

    /**
     * Name of the SharedPreferences file that holds only the stored notification list, saved under
     * the key below.
     */
    public static final String NOTIFICATION_STATE_SHAREDPREFERENCES = "NOTIFICATION_STATE_SHAREDPREFERENCES";
    public static final String STORED_NOTIFICATION_SHAREDPREFERENCE_KEY = "STORED_PREFERENCE";

    /**
     * initLoader and destroyLoader must use the same id, so that unregistering stops the loader
     * registered earlier.
     */
    public static final int LOADER_ID_NOTIF_COUNTER = 784;


    private static SystemNotificationController sInstance;

    /**
     * Static and public, so one listener at a time serves the whole process: registering again
     * replaces it, and unregistering clears it for every caller.
     */
    public static OnSystemNotificationListener systemNotificationCountListener;

    private SystemNotificationService mSystemNotificationService;
    private SystemNotificationTransformer mSystemNotificationTransformer;
    private SharedPreferenceDao mSharedPreferenceDao;

    public static SystemNotificationController getInstance(Context context) {
        setContext(context);
        if (sInstance == null) {
            sInstance = new SystemNotificationController(context);
        }
        return sInstance;

    }

    private SystemNotificationController(Context context) {
        setContext(context);
        mSystemNotificationService = new SystemNotificationService();
        mSystemNotificationTransformer = new SystemNotificationTransformer();
        mSharedPreferenceDao = new SharedPreferenceDaoImpl(context, NOTIFICATION_STATE_SHAREDPREFERENCES);

    }

    /**
     * Each load result is turned into a count by the transformer and pushed to the static
     * listener; when no listener is set, the update is dropped.
     */
    private class NotifsCountLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            CursorLoader cursorLoader = new CursorLoader(getContext(), ContentProviderContractSystemNotifications.NOTIF_COUNT_CONTENT_URI, null, null, null, null);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (systemNotificationCountListener != null) {
                systemNotificationCountListener.onSystemNotificationCountUpdated(mSystemNotificationTransformer.cursorToNotificationCount(cursor));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    public OnSystemNotificationListener getOnSystemNotificationListener() {
        return systemNotificationCountListener;
    }

    /**
     * A null callback starts no task, since the result would have nowhere to go.
     */
    public void getNotificationCount(OnSystemNotificationCountCallback callback) {
        if (callback != null) {
            new LoadSystemNotificationCountAsync(callback).execute();
        }
    }

    public OnSystemNotificationListener getSystemNotificationCountListener() {
        return systemNotificationCountListener;
    }


    public void getSystemNotificationList(OnSystemNotificationListCallback callback) {
        new LoadSystemNotificationListAsync(callback).execute();
    }

    public void openSystemNotificationPanel() {
        Intent intentOpenNotificationPanel = new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL");
        getContext().startActivity(intentOpenNotificationPanel);
    }

    /**
     * initLoader reuses an existing loader with this id instead of creating a second one, so
     * repeated registration from the same Activity does not stack queries.
     */
    public void registerNotificationCountListener(Activity activity, OnSystemNotificationListener listener) {
        NotifsCountLoaderCallbacks loaderCallbacks = new NotifsCountLoaderCallbacks();
        activity.getLoaderManager().initLoader(LOADER_ID_NOTIF_COUNTER, null, loaderCallbacks);
        systemNotificationCountListener = listener;
    }

    public void unregisterNotificationCountListener(Activity activity) {
        // Stops loading and clears the static listener.
        activity.getLoaderManager().destroyLoader(LOADER_ID_NOTIF_COUNTER);
        systemNotificationCountListener = null;
    }

    public void openSystemNotification(SystemNotification systemNotification) {
        mSystemNotificationService.openNotfication(getContext(), systemNotification.getSbnKey());
    }

    public void dismissSystemNotification(SystemNotification systemNotification) {
        mSystemNotificationService.dismissNotification(getContext(), systemNotification.getSbnKey());
    }

    /**
     * Queries the count off the main thread and delivers it in onPostExecute, which runs on the
     * main thread.
     */
    private class LoadSystemNotificationCountAsync extends AsyncTask<Void, Void, Integer> {
        private OnSystemNotificationCountCallback mCallback;

        public LoadSystemNotificationCountAsync(OnSystemNotificationCountCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return mSystemNotificationService.getNotificationCount(getContext());
        }

        @Override
        protected void onPostExecute(Integer notificationCount) {
            if (mCallback != null) {
                mCallback.onSystemNotificationCountFetched(notificationCount);
            }
        }
    }

    private class LoadSystemNotificationListAsync extends AsyncTask<Void, Void, List<SystemNotification>> {
        private OnSystemNotificationListCallback mCallback;

        public LoadSystemNotificationListAsync(OnSystemNotificationListCallback callback) {
            mCallback = callback;
        }

        @Override
        protected List<SystemNotification> doInBackground(Void... params) {
            // A null cursor yields an empty list. That empty list is still saved below, which
            // replaces the stored seen flags with an empty array.
            Cursor cursor = mSystemNotificationService.getAllNotifications(getContext());
            List<SystemNotification> systemNotifications = new ArrayList<SystemNotification>();
            List<SystemNotification> storedSystemNotifications = new ArrayList<SystemNotification>();


            // Making the main list
            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SystemNotification systemNotification = mSystemNotificationTransformer.cursorToNotification(cursor);
                    systemNotifications.add(systemNotification);
                    cursor.moveToNext();
                }
                cursor.close();
            }


            // Loading the sharedpreferences list of notifications
            String prefString = mSharedPreferenceDao.getString(STORED_NOTIFICATION_SHAREDPREFERENCE_KEY, "");
            if (!prefString.isEmpty()) {
                // Read with a plain Gson, so every field found in the stored JSON is restored.
                // Arrays.asList gives a fixed-size list, which is only read here.
                storedSystemNotifications = Arrays.asList(new Gson().fromJson(prefString, SystemNotification[].class));
            }


            // Comparing the main list with the stored list from shared preferences
            // and editing the datamodel if they are the same
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            // Each current notification is checked against the stored list, which takes n×m
            // comparisons; for example, 3 current and 4 stored give at most 12.
            for (int i = 0; i < systemNotifications.size(); i++) { //Main list
                for (int j = 0; j < storedSystemNotifications.size(); j++) { //Stored list

                    // Comparison
                    if (systemNotifications.get(i).sbnKey.equals(storedSystemNotifications.get(j).sbnKey)) {
                        Log.d(TAG, "Stored list contains " + systemNotifications.get(i).sbnKey);

                        systemNotifications.get(i).setSeen(storedSystemNotifications.get(j).isSeen());

                        break;
                    }

                }
            }


            //Saving the main list to shared preferences
            String jsonToStore = gson.toJson(systemNotifications);
            mSharedPreferenceDao.putString(STORED_NOTIFICATION_SHAREDPREFERENCE_KEY, jsonToStore);
            return systemNotifications;
        }

        @Override
        protected void onPostExecute(List<SystemNotification> systemNotifications) {
            // The null check matters here because getSystemNotificationList starts the task
            // without checking its callback.
            if (mCallback != null) {
                mCallback.onSystemNotificationListLoaded(systemNotifications);
            }
        }
    }


    public interface OnSystemNotificationListener {
        void onSystemNotificationCountUpdated(int notificationCount);
    }

    public interface OnSystemNotificationCountCallback {
        void onSystemNotificationCountFetched(int notificationCount);
    }

    public interface OnSystemNotificationListCallback {
        void onSystemNotificationListLoaded(List<SystemNotification> systemNotifications);
    }

}
