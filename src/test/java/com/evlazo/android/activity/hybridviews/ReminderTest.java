package com.evlazo.android.activity.hybridviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.android.service.BootReceiver;
import com.evlazo.android.service.NotificationReceiver;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reminders as the portal page runs them on window.Android of the main screen: permissions
 * (Android 13 notifications, Android 14 exact alarms), the alarm, its notification, cancel and
 * re-scheduling after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application mApp;
    private MainScreen mScreen;
    private MainHybridMultiscreenActivity mActivity;
    private MultiscreenJsAPI mPage;
    private ShadowAlarmManager mAlarms;
    private final long mInAMinute = System.currentTimeMillis() + 60000;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        mScreen = new MainScreen();
        mActivity = mScreen.activity;
        mPage = mScreen.page;
        mAlarms = Shadows.shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    @Test
    public void scheduledReminderAsksPermissionsThenIsListedFoundAndAlarmed() throws Exception {
        schedule("1", "reminder-1", mInAMinute);
        // Android 13: the notification permission is asked; the user allows it
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Android 14: the exact-alarm settings screen opens; the user allows and goes back
        Intent screen = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.getAction());
        assertEquals("package:" + mApp.getPackageName(), screen.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Shadows.shadowOf(mActivity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lastAnswer(), lastAnswer().contains("responseAsync(1, 1, {})"));

        mPage.hasNotification("2", "{\"id\":\"reminder-1\"}");
        assertTrue(lastAnswer().contains("responseAsync(2, 1, {})"));
        JSONArray list = listNotifications();
        assertEquals(1, list.length());
        assertEquals("reminder-1", list.getJSONObject(0).getString("id"));
        assertEquals("Match", list.getJSONObject(0).getString("title"));
        assertEquals("Channel 1", list.getJSONObject(0).getString("description"));
        assertEquals(mInAMinute, list.getJSONObject(0).getLong("triggerDate"));

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(mInAMinute, alarm.triggerAtTime);
        assertEquals(NotificationReceiver.class.getName(), Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheApp() throws Exception {
        allowNotificationsAndExactAlarms();
        schedule("1", "reminder-1", mInAMinute);
        int requestCode = listNotifications().getJSONObject(0).getInt("requestCode");

        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        idle();

        List<Notification> posted = Shadows.shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(NotificationReceiver.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Match", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Channel 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(Shadows.shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(requestCode));

        notification.contentIntent.send();
        idle();
        assertEquals(StartupActivity.class.getName(), Shadows.shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesReminderAndAlarmButNotOthers() throws Exception {
        allowNotificationsAndExactAlarms();
        schedule("1", "reminder-1", mInAMinute);
        schedule("2", "reminder-2", mInAMinute + 1000);

        mPage.cancelNotification("3", "{\"id\":\"reminder-1\"}");
        mPage.cancelNotification("4", "{\"id\":\"unknown\"}");

        mPage.hasNotification("5", "{\"id\":\"reminder-1\"}");
        assertTrue(lastAnswer().contains("responseAsync(5, -1, {})"));
        JSONArray list = listNotifications();
        assertEquals(1, list.length());
        assertEquals("reminder-2", list.getJSONObject(0).getString("id"));
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertEquals(mInAMinute + 1000, mAlarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void pastReminderIsDroppedFromTheList() throws Exception {
        allowNotificationsAndExactAlarms();
        schedule("1", "reminder-1", System.currentTimeMillis() - 1000);

        assertEquals(0, listNotifications().length());
    }

    @Test
    public void deniedPermissionsAnswerFailureAndStoreNothing() throws Exception {
        // Android 13: the user denies notifications; the page hears failure and the "denied" dialog
        // offers the settings
        schedule("1", "reminder-1", mInAMinute);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mActivity).getLastRequestedPermission();
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(lastAnswer(), lastAnswer().contains("responseAsync(1, -1, {})"));
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mActivity.getString(com.evlazo.android.R.string.permission_declined_post_notifications_title),
                Shadows.shadowOf(denied).getTitle().toString());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(mActivity).getNextStartedActivity().getAction());

        // Android 14: notifications allowed, but the user leaves the exact-alarm screen without allowing
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        schedule("2", "reminder-1", mInAMinute);
        Intent screen = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(mActivity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lastAnswer(), lastAnswer().contains("responseAsync(2, -1, {})"));

        assertEquals(0, listNotifications().length());
        assertEquals(0, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void rationaleDialogAsksAgainAndThenSchedules() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Shadows.shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);

        schedule("1", "reminder-1", mInAMinute);
        // the page hears at once; the rationale is shown and asks again when closed
        assertTrue(lastAnswer(), lastAnswer().contains("responseAsync(1, -1, {})"));
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mActivity.getString(com.evlazo.android.R.string.permission_rationale_post_notifications_title),
                Shadows.shadowOf(rationale).getTitle().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertTrue(lastAnswer(), lastAnswer().contains("responseAsync(1, 1, {})"));
        assertEquals(1, listNotifications().length());
    }

    @Test
    public void bootSchedulesStoredRemindersAgainOnceEach() throws Exception {
        allowNotificationsAndExactAlarms();
        schedule("1", "reminder-1", mInAMinute);
        schedule("2", "reminder-2", mInAMinute + 1000);
        // the main screen enabled the boot receiver
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, BootReceiver.class)));

        // a reboot loses the alarms; the system then announces the boot
        mApp.getSystemService(AlarmManager.class).cancelAll();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(2, listNotifications().length());
        Set<Long> alarmTimes = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) alarmTimes.add(alarm.triggerAtTime);
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        assertEquals(new HashSet<>(Arrays.asList(mInAMinute, mInAMinute + 1000)), alarmTimes);
    }

    private void allowNotificationsAndExactAlarms() {
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private void schedule(String callId, String reminderId, long triggerDate) {
        mPage.scheduleNotification(callId, "{\"id\":\"" + reminderId + "\",\"title\":\"Match\",\"description\":\"Channel 1\",\"triggerDate\":" + triggerDate + "}");
        idle();
    }

    private JSONArray listNotifications() throws Exception {
        mPage.listNotifications("9", "");
        return new JSONArray(mScreen.answerData("9"));
    }

    private String lastAnswer() {
        return mScreen.lastCall();
    }

    private static void idle() {
        MainScreen.idle();
    }
}
