package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;

/**
 * Contract of the Android TV launcher's notification provider (not part of this app): the list
 * and count URIs and the columns read from them. Open and dismiss go to the provider's package as
 * broadcasts with the notification key in EXTRA_SBN_KEY.
 */
public class ContentProviderContractSystemNotifications {

    public static final String AUTHORITY = "com.android.tv.notifications.NotificationContentProvider";

    public static final String PATH = "notifications";
    public static final String PATH_COUNT = "notifications/count";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    public static final Uri NOTIF_COUNT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_COUNT);

    public static final String EXTRA_SBN_KEY = "sbn_key";

    public static final String COUNT = "count";

    public static final String SBN_KEY = "sbn_key";
    public static final String PACKAGE_NAME = "package_name";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String IS_AUTO_DISMISS = "is_auto_dismiss";
    public static final String DISMISSIBLE = "dismissible";
    public static final String ONGOING = "ongoing";
    public static final String SMALL_ICON = "small_icon";
    public static final String CHANNEL = "channel";
    public static final String PROGRESS = "progress";
    public static final String PROGRESS_MAX = "progress_max";
    public static final String FLAGS = "flags";
    public static final String HAS_CONTENT_INTENT = "has_content_intent";
    public static final String BIG_PICTURE = "big_picture";
    public static final String DISMISS_BUTTON_LABEL = "dismiss_button_label";
    public static final String TAG = "tag";

    public static final String[] PROJECTION = new String[] { SBN_KEY, PACKAGE_NAME, TITLE, TEXT,
        IS_AUTO_DISMISS, DISMISSIBLE, ONGOING, SMALL_ICON, CHANNEL, PROGRESS, PROGRESS_MAX, FLAGS,
        HAS_CONTENT_INTENT, BIG_PICTURE, DISMISS_BUTTON_LABEL, TAG };
}
