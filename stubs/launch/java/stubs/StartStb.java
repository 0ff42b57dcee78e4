package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;
import com.evlazo.android.fokusonlibrary.service.AdbCommandStbBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set-top-box start command (stubs/run-stb.sh): boots Robolectric as a TV with two apps in the
 * leanback launcher and the TV launcher's notification stand-in holding two notifications, starts
 * the example host (StbExampleHost) with the portal stand-in as its portal, lets the page "load" and
 * replays a page script on window.androidstb, then plays the user's remote-control keys and an ADB
 * command that changes the portal domain, and prints what the app did. It holds no job logic. Not
 * matched by Surefire's default includes, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = RecordingWebView.class)
public class StartStb {
    private static final File STUBS = new File("stubs");

    @Test
    public void start() throws Exception {
        ContentServer portalServer = new ContentServer(new File(STUBS, "portal"));
        System.setProperty("fokuson.portal.url", portalServer.url() + "/index.html");
        System.out.println("HOST   portal stand-in " + portalServer.url());
        Application app = ApplicationProvider.getApplicationContext();

        // the device: apps in the leanback launcher, the TV launcher with two notifications
        installTvApp(app, "com.example.tvnews", "TV News");
        installTvApp(app, "com.example.weather", "Weather");
        TvLauncherNotifications launcher = TvLauncherNotifications.install(app);
        postNotification(app, "0|com.example.tvnews|1|null|10001", "com.example.tvnews", "Breaking news", "A story");
        postNotification(app, "0|com.example.weather|2|null|10002", "com.example.weather", "Storm warning", "Tonight");
        // background work finishes before the caller goes on, so each answer follows its call
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task, "AsyncTask");
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });

        ActivityController<StbExampleHost> host = Robolectric.buildActivity(StbExampleHost.class).setup();
        System.out.println("HOST   started " + StbExampleHost.class.getName());
        WebView portal = host.get().findViewById(com.evlazo.fokusonlibrary.android.R.id.widgetPortalWebView);
        String url = Shadows.shadowOf(portal).getLastLoadedUrl();
        System.out.println("HOST   portal web view loaded " + url);
        Shadows.shadowOf(portal).getWebViewClient().onPageFinished(portal, url);

        Map<String, String> values = new LinkedHashMap<>();
        values.put("PORTAL", portalServer.url());
        File script = new File(System.getProperty("script", new File(STUBS, "portal/stb.script").getPath()));
        System.out.println("HOST   replaying page script " + script);
        PortalReplay replay = new PortalReplay(portal, "androidstb");
        replay.run(script, values);

        // the page shows the apps' icons and banners
        for (String image : new String[] {"icon", "banner"}) {
            android.webkit.WebResourceResponse response = Shadows.shadowOf(portal).getWebViewClient()
                    .shouldInterceptRequest(portal, new PageRequest("http://androidplatform.net/" + image + "?id=com.example.tvnews"));
            System.out.println("PAGE   gets http://androidplatform.net/" + image + "?id=com.example.tvnews -> "
                    + (response == null ? "null" : response.getMimeType() + ", " + response.getData().available() + " bytes"));
        }

        int[] keyCodes = {KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_GUIDE};
        String[] keyNames = {"red", "5", "guide"};
        for (int i = 0; i < keyCodes.length; i++) {
            int keyCode = keyCodes[i];
            System.out.println("HOST   user presses the " + keyNames[i] + " key on the remote");
            host.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            host.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            replay.printAppCalls();
        }

        String domain = portalServer.url() + "/moved/index.html";
        System.out.println("HOST   adb shell am broadcast -a " + AdbCommandStbBroadcastReceiver.ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN
                + " --es " + AdbCommandStbBroadcastReceiver.INTENT_KEY_PORTAL_DOMAIN + " " + domain);
        app.sendBroadcast(new Intent(AdbCommandStbBroadcastReceiver.ACTION_ADB_COMMAND_CHANGE_PORTAL_DOMAIN)
                .putExtra(AdbCommandStbBroadcastReceiver.INTENT_KEY_PORTAL_DOMAIN, domain));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        replay.call("getClientPortalUrl()");

        java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) started.addFirst(next);
        for (Intent intent : started) System.out.println("HOST   app started " + intent);
        for (String key : launcher.opened) System.out.println("STANDIN TV launcher asked to open notification " + key);
        for (String key : launcher.dismissed) System.out.println("STANDIN TV launcher asked to dismiss notification " + key);
        host.pause().stop().destroy();
        portalServer.stop();
    }

    /** A request of the page's image, as the web engine hands it to the web view client. */
    private static class PageRequest implements android.webkit.WebResourceRequest {
        private final android.net.Uri mUrl;
        PageRequest(String url) { mUrl = android.net.Uri.parse(url); }
        @Override public android.net.Uri getUrl() { return mUrl; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
    }

    private static void installTvApp(Application app, String packageName, String label) {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo info = Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static void postNotification(Application app, String sbnKey, String packageName, String title, String text) {
        ContentValues notification = new ContentValues();
        notification.put(ContentProviderContractSystemNotifications.SBN_KEY, sbnKey);
        notification.put(ContentProviderContractSystemNotifications.PACKAGE_NAME, packageName);
        notification.put(ContentProviderContractSystemNotifications.TITLE, title);
        notification.put(ContentProviderContractSystemNotifications.TEXT, text);
        notification.put(ContentProviderContractSystemNotifications.DISMISSIBLE, 1);
        notification.put(ContentProviderContractSystemNotifications.HAS_CONTENT_INTENT, 1);
        app.getContentResolver().insert(ContentProviderContractSystemNotifications.CONTENT_URI, notification);
    }
}
