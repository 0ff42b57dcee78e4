package com.evlazo.fokuson.widgetportal.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.R;
import com.evlazo.android.activity.hybridviews.MainHybridMultiscreenActivity;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.offline.OfflineActivity;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The page's calls on window.Android, one group of ui-portal.md §2.2 a test, through the object the
 * main activity registered in its web view; answers come back as javascript: calls into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenJsAPITest {
    private final Context mApp = ApplicationProvider.getApplicationContext();
    private ActivityController<MainHybridMultiscreenActivity> mController;
    private MainHybridMultiscreenActivity mActivity;
    private WebView mPortal;
    private MultiscreenJsAPI mAndroid;

    @Before
    public void startMainScreen() {
        mController = Robolectric.buildActivity(MainHybridMultiscreenActivity.class).setup();
        mActivity = mController.get();
        mPortal = (WebView) ((ViewGroup) mActivity.findViewById(R.id.widgetPortalMultiscreenFragment)).getChildAt(0);
        mAndroid = (MultiscreenJsAPI) shadowOf(mPortal).getJavascriptInterface("Android");
        mAndroid.onPortalLoaded();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeApp() {
        mController.pause().stop().destroy();
    }

    /** The last javascript: call the app sent into the page. */
    private String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mPortal).getLastLoadedUrl();
    }

    private static String answer(int id, int result, String data) {
        return "javascript:if(typeof nativeTablet !== \"undefined\"&&nativeTablet.responseAsync){nativeTablet.responseAsync("
                + id + ", " + result + ", " + data + ")}";
    }

    private Intent nextScreen() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void playbackDrmInfoReachesThePlayer() {
        mAndroid.setDrmInfo("5", "{\"licenseUrl\": \"https://drm.example/license\"}");
        assertEquals(answer(5, 1, "{}"), sent());
        assertEquals("https://drm.example/license", mActivity.getDrmInfo().get("licenseUrl"));
        assertFalse(mAndroid.isPlaying());
    }

    @Test
    public void videoLayoutPutsThePlayerInFrontOfOrBehindThePage() {
        View player = mActivity.findViewById(R.id.fragment_mediaplayer_container);
        View page = mActivity.findViewById(R.id.fragment_webview_container);
        ViewGroup layers = (ViewGroup) player.getParent();
        mAndroid.sendPlayerToFront();
        assertEquals(player, layers.getChildAt(layers.getChildCount() - 1));
        mAndroid.sendPlayerToBack();
        assertEquals(page, layers.getChildAt(layers.getChildCount() - 1));
    }

    @Test
    public void subtitlesAndAudioTracks() {
        assertTrue("an empty audio language is refused without harm", mAndroid.setAudioLanguage("", ""));
        assertTrue(mAndroid.setSubtitleLanguage("en"));
        mAndroid.getAvailableAudioTracks("6", "");
        assertEquals(answer(6, 1, "[]"), sent());
        mAndroid.getAvailableSubtitles("7", "");
        assertEquals(answer(7, 1, "[]"), sent());
    }

    @Test
    public void deviceAndAppInformation() {
        assertEquals("3.54.1", mAndroid.getBuildVersion());
        assertEquals(330004576L, mAndroid.getVersionCode());
        assertTrue(mAndroid.getTypeDetail().startsWith("G3_"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("getBuildVersion tells the page the orientation",
                "javascript:if(typeof nativeTablet !== \"undefined\"){nativeTablet.onOrientationChanged('" + mAndroid.getInitialOrientation() + "');}", sent());
        mAndroid.getConnectionState("1", "");
        assertTrue(sent(), sent().contains("responseAsync(1, 1, {state: \"UP\", type: "));
    }

    @Test
    public void keyValueStoreUiLanguageAndSystemProperties() {
        mAndroid.setValue("MAC", "02:00:00:AA:BB:CC");
        assertEquals("02:00:00:AA:BB:CC", mAndroid.getValue("MAC"));
        assertEquals("02:00:00:aa:bb:cc", mAndroid.getMacAddress());

        mAndroid.setNativeUILanguage("2", "de");
        assertEquals(answer(2, 1, "{}"), sent());
        ApplicationController controller = ApplicationController.getInstance(mApp);
        assertEquals("de", controller.getPreferredNativeUILanguage());
        assertEquals("de", mActivity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        mAndroid.setSystemProperties("{\"customerId\": \"1234\"}");
        assertEquals("{\"customerId\": \"1234\"}", controller.getString(ApplicationController.KEY_SYSTEM_PROPERTIES, ""));
    }

    @Test
    public void externalLinks() {
        mAndroid.canOpenExternalDeeplink("3", "{\"url\": \"https://example.com/film\"}");
        assertEquals(answer(3, 1, "{}"), sent());
        mAndroid.canOpenExternalDeeplink("4", "{\"url\": \"film\"}");
        assertEquals(answer(4, -1, "{}"), sent());
        mAndroid.openExternalDeeplink("5", "{url: ");
        assertEquals("malformed JSON is refused", answer(5, -1, "{}"), sent());
        assertNull(nextScreen());

        mAndroid.openExternalDeeplink("6", "{\"url\": \"https://example.com/film\"}");
        assertEquals(answer(6, 1, "{}"), sent());
        Intent view = nextScreen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/film", view.getDataString());
        mAndroid.loadExternalUri("https://example.com/help", "Help", "text/html");
        assertEquals("https://example.com/help", nextScreen().getDataString());

        shadowOf(mActivity.getApplication()).checkActivities(true);
        mAndroid.openExternalDeeplink("7", "{\"url\": \"nosuchapp://film\"}");
        assertEquals("no app for the link", answer(7, -1, "{}"), sent());
    }

    @Test
    public void licencesAndOfflinePortal() {
        mAndroid.showNativeLicenses();
        assertEquals(OssLicensesMenuActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(mActivity.isFinishing());

        mAndroid.loadOfflinePortal("12", "");
        assertEquals(answer(12, 1, "{}"), sent());
        Intent offline = nextScreen();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, offline.getFlags());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void downloads() {
        assertTrue(mAndroid.isDownloadSupported());
        mAndroid.listDownloads("8", "");
        assertEquals(answer(8, 1, "[]"), sent());
        mAndroid.getStorageInfo("9", "");
        assertTrue(sent(), sent().contains("responseAsync(9, 1, {\"internal\":"));
        mAndroid.startDownload("10", "{}");
        assertEquals("a download without its fields is refused", answer(10, -1, "{}"), sent());
    }

    @Test
    public void chromecast() {
        mAndroid.getCastingState("9", "");
        assertTrue(sent(), sent().contains("responseAsync(9, 1, {\"connectionState\":\"NO_DEVICES_AVAILABLE\""));
        mAndroid.getAvailableCastingDevices("10", "");
        assertEquals(answer(10, 1, "[]"), sent());
        mAndroid.connectToCastingDevice("11", "{\"playOnConnect\": true}");
        assertEquals("no deviceId, no connection", answer(11, -1, "{}"), sent());
    }

    @Test
    public void reminders() {
        assertTrue(mAndroid.supportsNotifications());
        mAndroid.listNotifications("11", "");
        assertEquals(answer(11, 1, "[]"), sent());
        mAndroid.hasNotification("12", "{\"id\": \"r1\"}");
        assertEquals(answer(12, -1, "{}"), sent());
        mAndroid.cancelNotification("13", "not json");
        assertEquals(answer(13, -1, "{}"), sent());
    }
}
