package com.evlazo.fokuson.widgetportal.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;
import com.evlazo.android.fokusonlibrary.api.SystemNotificationController;
import com.evlazo.android.fokusonlibrary.service.AppService;
import com.evlazo.fokuson.widgetportal.model.FoKeyEvents;
import com.evlazo.fokusonlibrary.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import stubs.PortalReplay;
import stubs.RecordingWebView;
import stubs.StbExampleHost;
import stubs.TvLauncherNotifications;

/**
 * window.androidstb as the page calls it, in the example host: the launcher app list, app launch,
 * TV system notifications and remote keys to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StbJsAPITest {
    private static final ComponentName NEWS = new ComponentName("com.example.tvnews", "com.example.tvnews.MainActivity");
    private static final String NEWS_KEY = "0|com.example.tvnews|1|null|10001";
    private static final String WEATHER_KEY = "0|com.example.weather|2|null|10002";

    private Application mApp;
    private TvLauncherNotifications mLauncher;
    private StbExampleHost mHost;
    private PortalReplay mPage;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        RecordingWebView.LOADED.clear();
        ReflectionHelpers.setStaticField(SystemNotificationController.class, "sInstance", null);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(NEWS);
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(NEWS, leanback);
        mLauncher = TvLauncherNotifications.install(mApp);
        // background tasks finish before their caller goes on
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        mHost = Robolectric.buildActivity(StbExampleHost.class).setup().get();
        mPage = new PortalReplay(mHost.findViewById(R.id.widgetPortalWebView), "androidstb");
    }

    @Test
    public void launchingAnAppStartsItsIntentAndCountsTheLaunchInTheAppList() throws Exception {
        long opened = openCount(list("getAppList(\"1\", \"\")"));

        assertEquals("2, 1, {\"success\": true}", answer("launchApp(\"2\", {\"appId\": \"com.example.tvnews\"})"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NEWS, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(opened + 1, openCount(list("getAppList(\"3\", \"\")")));

        // an app the launcher does not list is not started
        assertEquals("4, -1, {\"success\": false}", answer("launchApp(\"4\", {\"appId\": \"com.example.unknown\"})"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void systemNotificationsAreCountedListedOpenedDismissedAndMarkedSeenByThePanel() throws Exception {
        post(NEWS_KEY);
        post(WEATHER_KEY);
        assertEquals("1, 1, {\"notificationcount\": 2}", answer("getSystemNotificationCount(\"1\", \"\")"));
        JsonArray notifications = list("getSystemNotificationList(\"2\", \"\")");
        assertEquals(2, notifications.size());
        assertEquals(NEWS_KEY, notifications.get(0).getAsJsonObject().get("sbnKey").getAsString());
        assertFalse(notifications.get(0).getAsJsonObject().get("seen").getAsBoolean());

        assertEquals("3, 1, {}", answer("openSystemNotification(\"3\", {\"sbnKey\": \"" + NEWS_KEY + "\"})"));
        assertEquals(Collections.singletonList(NEWS_KEY), mLauncher.opened);
        assertEquals("4, 1, {}", answer("dismissSystemNotification(\"4\", {\"sbnKey\": \"" + WEATHER_KEY + "\"})"));
        assertEquals(Collections.singletonList(WEATHER_KEY), mLauncher.dismissed);
        assertEquals("5, 1, {\"notificationcount\": 1}", answer("getSystemNotificationCount(\"5\", \"\")"));

        // the notifications panel from the app list, with no count listener registered
        assertEquals("6, 1, {\"success\": true}", answer("launchApp(\"6\", {\"appId\": \"" + AppService.ACTION_OPEN_NOTIFICATIONS_PANEL + "\"})"));
        assertEquals(AppService.ACTION_OPEN_NOTIFICATIONS_PANEL, shadowOf(mApp).getNextStartedActivity().getAction());
        assertTrue(list("getSystemNotificationList(\"7\", \"\")").get(0).getAsJsonObject().get("seen").getAsBoolean());
    }

    @Test
    public void aLinkNoAppOpensIsAnsweredWithFailure() throws Exception {
        shadowOf(mApp).checkActivities(true);
        assertEquals("1, -1, {}", answer("openExternalDeeplink(\"1\", {\"url\": \"https://example.com/film\"})"));
    }

    @Test
    public void remoteKeysReachThePageAsFoKeyEvents() {
        mHost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        mHost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> loaded = RecordingWebView.LOADED;
        assertTrue(loaded.get(loaded.size() - 2).contains("broadcastKeyEvent(new FokusOnEvent(" + FoKeyEvents.KEY_RED + "))"));
        assertTrue(loaded.get(loaded.size() - 1).contains("broadcastKeyEvent(new FokusOnEvent(" + FoKeyEvents.KEY_7 + "))"));
    }

    /** The page's call and the arguments of the responseAsync it got back: "id, 1 or -1, data". */
    private String answer(String call) throws Exception {
        int before = RecordingWebView.LOADED.size();
        mPage.call(call);
        for (String js : RecordingWebView.LOADED.subList(before, RecordingWebView.LOADED.size())) {
            if (js.contains("responseAsync(")) {
                return js.substring(js.indexOf("responseAsync(") + "responseAsync(".length(), js.lastIndexOf(")}"));
            }
        }
        throw new AssertionError("no answer to " + call);
    }

    private JsonArray list(String call) throws Exception {
        String answer = answer(call);
        assertTrue(answer, answer.matches("\\d+, 1, \\[.*"));
        return JsonParser.parseString(answer.substring(answer.indexOf('['))).getAsJsonArray();
    }

    private static long openCount(JsonArray apps) {
        for (JsonElement app : apps) {
            if (app.getAsJsonObject().get("appId").getAsString().equals(NEWS.getPackageName())) {
                return app.getAsJsonObject().get("noOfTimesOpened").getAsLong();
            }
        }
        throw new AssertionError(NEWS.getPackageName() + " not in " + apps);
    }

    private void post(String sbnKey) {
        ContentValues notification = new ContentValues();
        notification.put(ContentProviderContractSystemNotifications.SBN_KEY, sbnKey);
        notification.put(ContentProviderContractSystemNotifications.TITLE, "Title of " + sbnKey);
        mApp.getContentResolver().insert(ContentProviderContractSystemNotifications.CONTENT_URI, notification);
    }
}
