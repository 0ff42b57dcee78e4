package com.evlazo.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.android.fokusonlibrary.model.Notification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

/**
 * This Class is a {@link BroadcastReceiver} responsible for displaying a notification.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    public static final String NOTIFICATION_CHANNEL_ID = "REMINDER_CHANNEL";

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        byte[] notificationByteArray = intent.getByteArrayExtra("BUNDLE_KEY_NOTIFICATION");

        Notification objectNotification = convertNotificationToByteArray(notificationByteArray);
        if (objectNotification == null) {
            return;
        }

        //to display reminder when creating notification we need to pass the context through the class
        mContext = context;

        createNotification(objectNotification, context);
    }

    /**
     * This method is responsible for creating the notification that will be displayed.
     * @param notification {@link Notification}
     * @param context {@link Context}
     */
    private void createNotification(Notification notification, Context context){

        Intent intent = new Intent(context, StartupActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notificationSystem = new android.app.Notification();
        notificationSystem.defaults |= android.app.Notification.DEFAULT_SOUND;
        notificationSystem.defaults |= android.app.Notification.DEFAULT_VIBRATE;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notification.getTitle())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentText(notification.getDescription());

        builder.setDefaults(notificationSystem.defaults);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, mContext.getString(R.string.app_name), importance);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(notification.getDescription());
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.notify(notification.getRequestCode(), builder.build());
    }

    /**
     * As the broadcast sends the notification object as a byte array, this method takes
     * the byte array and decodes it and parses it as a {@link Notification}
     *
     * @param notificationByteArray byte[]
     * @return {@link Notification}
     */
    private Notification convertNotificationToByteArray(byte[] notificationByteArray){
        Notification objectNotification = null;
        ObjectInput in = null;

        try {
            in = new ObjectInputStream(new ByteArrayInputStream(notificationByteArray));
            objectNotification = (Notification) in.readObject();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return objectNotification;
    }


}
