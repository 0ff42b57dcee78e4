package stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;
import com.evlazo.android.fokusonlibrary.service.AppService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Android TV launcher's notification parts, a host these machines lack: its
 * notification provider (authority com.android.tv.notifications.NotificationContentProvider), which
 * keeps the notifications apps post to it (insert) and answers /notifications with the columns
 * SystemNotificationService reads and /notifications/count with their number; its open
 * (ACTION_VIEW) and dismiss (ACTION_DELETE) broadcasts with extra sbn_key, kept in opened /
 * dismissed, a dismissed notification leaving the provider; and its notifications panel activity.
 */
public class TvLauncherNotifications extends ContentProvider {
    public static final ComponentName PANEL = new ComponentName("com.android.tv.notifications", "com.android.tv.notifications.NotificationsPanelActivity");

    private final List<ContentValues> mNotifications = new CopyOnWriteArrayList<>();
    public final List<String> opened = new CopyOnWriteArrayList<>();
    public final List<String> dismissed = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sbnKey = intent.getStringExtra(ContentProviderContractSystemNotifications.EXTRA_SBN_KEY);
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                opened.add(sbnKey);
            } else {
                dismissed.add(sbnKey);
                mNotifications.removeIf(n -> sbnKey != null && sbnKey.equals(n.getAsString(ContentProviderContractSystemNotifications.SBN_KEY)));
                changed();
            }
        }
    };

    /** Installs the launcher's parts on the device, as a TV has them. */
    public static TvLauncherNotifications install(Context context) {
        TvLauncherNotifications provider = Robolectric.setupContentProvider(TvLauncherNotifications.class, ContentProviderContractSystemNotifications.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_DELETE);
        ContextCompat.registerReceiver(context, provider.mReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(PANEL).nonLocalizedLabel = "Notifications";
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(PANEL, new IntentFilter(AppService.ACTION_OPEN_NOTIFICATIONS_PANEL));
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().endsWith("/count")) {
            MatrixCursor count = new MatrixCursor(new String[] {ContentProviderContractSystemNotifications.COUNT});
            count.addRow(new Object[] {mNotifications.size()});
            return count;
        }
        String[] columns = projection != null ? projection : ContentProviderContractSystemNotifications.PROJECTION;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues notification : mNotifications) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = notification.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mNotifications.add(values);
        changed();
        return Uri.withAppendedPath(ContentProviderContractSystemNotifications.CONTENT_URI, values.getAsString(ContentProviderContractSystemNotifications.SBN_KEY));
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContentProviderContractSystemNotifications.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContentProviderContractSystemNotifications.NOTIF_COUNT_CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
