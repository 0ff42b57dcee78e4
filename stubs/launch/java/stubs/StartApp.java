package stubs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.fokusonlibrary.api.DownloadController;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.model.DownloadStreamFinishedDataClass;
import com.evlazo.android.service.DownloadForegroundService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (stubs/run-app.sh): boots the app in Robolectric, its host here, the way a device
 * would. It starts the stand-in servers on this machine and points the app's settings at them, launches
 * the LAUNCHER activity as the launcher does, answers permission requests as a user who allows them,
 * follows each activity the app starts, plays the web engine's part for the portal page (the page
 * "loads", then the page-script replay calls the bridge) and saves a PNG of each screen. It holds no
 * job logic. Not matched by Surefire's default includes, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi", shadows = RecordingWebView.class)
public class StartApp {
    private static final File STUBS = new File("stubs");
    private static ContentServer sContent;
    private static ContentServer sPortal;
    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends android.app.Service>> mServices = new LinkedHashMap<>();
    private int mServiceStarts;

    @BeforeClass
    public static void startStandIns() throws Exception {
        sContent = new ContentServer(new File(STUBS, "content"));
        sPortal = new ContentServer(new File(STUBS, "portal"));
        System.setProperty("fokuson.portal.url", sPortal.url() + "/index.html");
        System.out.println("HOST   content stand-in " + sContent.url() + ", portal stand-in " + sPortal.url());
    }

    @AfterClass
    public static void stopStandIns() {
        sContent.stop();
        sPortal.stop();
    }

    @Test
    public void start() throws Exception {
        DeviceParts.installDecoders(); // the device's decoders, for playback past preparing
        Application app = ApplicationProvider.getApplicationContext();
        DeviceParts.installStorage(app.getFilesDir()); // the device's disk, for downloads
        runStartedServices(app); // the system starts the services the app asks for
        EventBus.getDefault().register(new DownloadFolderPrinter(app.getFilesDir()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setComponent(new ComponentName(app, ri.activityInfo.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(launcher);
        followStartedActivities();

        WebView portal = findWebView(top().getWindow().getDecorView());
        if (portal != null) {
            System.out.println("HOST   portal web view loaded " + Shadows.shadowOf(portal).getLastLoadedUrl());
            // the web engine's part: the page finishes loading, then its script calls the bridge
            Shadows.shadowOf(portal).getWebViewClient().onPageFinished(portal, Shadows.shadowOf(portal).getLastLoadedUrl());
            Map<String, String> values = new LinkedHashMap<>();
            values.put("CONTENT", sContent.url());
            values.put("PORTAL", sPortal.url());
            values.put("IN_A_MINUTE", String.valueOf(System.currentTimeMillis() + 60000));
            values.put("IN_TWO_MINUTES", String.valueOf(System.currentTimeMillis() + 120000));
            values.put("NOWHERE", closedPortUrl()); // a host that does not answer
            File script = new File(System.getProperty("script", new File(STUBS, "portal/example.script").getPath()));
            System.out.println("HOST   replaying page script " + script);
            playUserAndSystemDuringReplay();
            new PortalReplay(portal, "Android").run(script, values);
            idle(2000);
            followStartedActivities();
            requestDownloadedCovers(portal);
        }
        printOfflineFiles(new File(app.getFilesDir(), "offline"));
        for (ActivityController<? extends Activity> c : mStarted) {
            if (!c.get().isFinishing()) screenshot(c.get());
        }
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        mStarted.add(c);
        System.out.println("HOST   started " + cls.getName());
        answerPermissionRequest(c.get());
        idle(1000);
    }

    /** The user taps "allow" on the system's permission dialog. */
    private void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        Shadows.shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("HOST   user allows " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void followStartedActivities() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < 20; i++) {
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next == null) {
                idle(1000);
                next = Shadows.shadowOf(app).getNextStartedActivity();
                if (next == null) return;
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                answerPermissionRequest(top());
                continue;
            }
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("HOST   app asked for " + next);
                continue;
            }
            launch(next);
        }
    }

    private Activity top() {
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            if (!mStarted.get(i).get().isFinishing()) return mStarted.get(i).get();
        }
        return mStarted.get(mStarted.size() - 1).get();
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The system's part: starts each service the app asked for on the main thread, as a device does. */
    private void runStartedServices(Application app) {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends android.app.Service> c = mServices.get(cls);
                if (c == null || Shadows.shadowOf(c.get()).isStoppedBySelf()) {
                    if (c != null) c.destroy();
                    c = Robolectric.buildService(cls).create();
                    mServices.put(cls, c);
                    System.out.println("HOST   started service " + cls.getName());
                }
                c.withIntent(intent).startCommand(0, ++mServiceStarts);
                Notification shown = Shadows.shadowOf(c.get()).getLastForegroundNotification();
                if (shown != null) System.out.println("HOST   foreground notification of " + cls.getSimpleName() + ": \""
                        + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
            } catch (ClassNotFoundException e) {
                System.out.println("HOST   app asked for service " + intent);
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> runStartedServices(app), 100);
    }

    /** The web engine's part: the page shows each downloaded picture at its androidplatform.net URL. */
    private static void requestDownloadedCovers(WebView portal) {
        Application app = ApplicationProvider.getApplicationContext();
        for (Download d : DownloadController.getInstance(app, DownloadForegroundService.class).getDownloads(-1L)) {
            if (d.getAssetUrl() == null || !d.getAssetUrl().startsWith(DownloadController.DOMAIN)) continue;
            Uri url = Uri.parse(d.getAssetUrl());
            WebResourceResponse r = Shadows.shadowOf(portal).getWebViewClient().shouldInterceptRequest(portal, new WebResourceRequest() {
                public Uri getUrl() { return url; }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
            });
            String answer = "not intercepted";
            if (r != null) {
                try {
                    answer = r.getMimeType() + ", " + r.getData().readAllBytes().length + " bytes";
                } catch (java.io.IOException e) {
                    answer = e.toString();
                }
            }
            System.out.println("HOST   web view loads " + url + " -> " + answer);
        }
    }

    private static void printOfflineFiles(File offline) {
        File[] folders = offline.listFiles();
        if (folders == null) return;
        for (File folder : folders) {
            printFolder(folder);
        }
    }

    private static void printFolder(File folder) {
        String[] names = folder.list();
        if (names == null) names = new String[0];
        java.util.Arrays.sort(names);
        System.out.println("HOST   on disk offline/" + folder.getName() + ": " + String.join(" ", names));
    }

    /** Prints the download's folder each time the app reports a download finished. */
    public static class DownloadFolderPrinter {
        private final File mFilesDir;

        DownloadFolderPrinter(File filesDir) {
            mFilesDir = filesDir;
        }

        @Subscribe
        public void onFinished(DownloadStreamFinishedDataClass finished) {
            if (finished.getDownload() != null) printFolder(new File(mFilesDir, "offline/" + finished.getDownload().getFolder()));
        }
    }

    /** A URL on this machine at a port no server listens on. */
    private static String closedPortUrl() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void screenshot(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + a.getClass().getSimpleName() + ".png");
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("HOST   screenshot " + out.getPath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    // --- Reminders (issue 10): the user's and the system's part while the page script runs ---

    /**
     * Every 100 ms of the app's clock while the page runs: the user allows a permission request or
     * the exact-alarm settings screen as they come up; the system reports each alarm set or removed
     * and fires it once the host's clock (wall time at the start plus the time the looper has run)
     * reaches it, and shows each notification posted.
     */
    private void playUserAndSystemDuringReplay() {
        Application app = ApplicationProvider.getApplicationContext();
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        Map<PendingIntent, Long> alarmsSeen = new HashMap<>();
        int[] notificationsSeen = {0};
        long wallStart = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    Shadows.shadowOf(app).getNextStartedActivity();
                    answerPermissionRequest(top());
                } else if (next != null && Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(next.getAction())) {
                    Shadows.shadowOf(app).getNextStartedActivity();
                    allowExactAlarms(top(), next);
                }
                long now = wallStart + SystemClock.uptimeMillis() - clockStart;
                List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
                Map<PendingIntent, Long> removed = new HashMap<>(alarmsSeen);
                for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
                    removed.remove(alarm.operation);
                    if (alarmsSeen.put(alarm.operation, alarm.triggerAtTime) == null) {
                        System.out.println("HOST   alarm set for " + Instant.ofEpochMilli(alarm.triggerAtTime) + " -> "
                                + Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                    }
                    if (alarm.triggerAtTime <= now) {
                        System.out.println("HOST   clock reaches " + Instant.ofEpochMilli(alarm.triggerAtTime) + ": the alarm fires");
                        alarmsSeen.remove(alarm.operation);
                        alarms.fireAlarm(alarm);
                    }
                }
                for (Map.Entry<PendingIntent, Long> gone : removed.entrySet()) {
                    alarmsSeen.remove(gone.getKey());
                    System.out.println("HOST   alarm for " + Instant.ofEpochMilli(gone.getValue()) + " removed");
                }
                List<Notification> posted = notifications.getAllNotifications();
                for (; notificationsSeen[0] < posted.size(); notificationsSeen[0]++) {
                    Notification n = posted.get(notificationsSeen[0]);
                    System.out.println("HOST   notification shown: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
                            + (n.contentIntent == null ? null : Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()));
                }
                main.postDelayed(this, 100);
            }
        }, 100);
    }

    /** The user switches on "Alarms & reminders" in the settings screen the app opened and goes back. */
    private void allowExactAlarms(Activity activity, Intent screen) {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        System.out.println("HOST   user allows exact alarms (" + screen.getAction() + ")");
        Shadows.shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
    }
}
