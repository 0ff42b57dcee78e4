package stubs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.R;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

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
import java.util.Set;

/**
 * The start command (stubs/run-app.sh): boots the app in Robolectric, its host here, the way a device
 * would. It starts the stand-in servers on this machine and points the app's settings at them, launches
 * the LAUNCHER activity as the launcher does, answers permission requests as a user who allows them,
 * follows each activity the app starts (the one below is paused and stopped; a screen opened over a
 * live one is left with back, as a user does, and the one below resumed), plays the web engine's part
 * for the portal page (the page "loads", then the page-script replay calls the bridge), plays the
 * display's part (time passes in frames, so the splash GIF runs) and prints what the screen shows:
 * splash, error screens, toasts, and a PNG of each screen with its texts. It holds no job logic. Not
 * matched by Surefire's default includes, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi", shadows = {RecordingWebView.class, JobHost.class})
public class StartApp implements PortalReplay.Host {
    private static final File STUBS = new File("stubs");
    private static final long FRAME_MS = 20;
    private static ContentServer sContent;
    private static ContentServer sPortal;
    private static MonitorServer sMonitor;
    private static CountingServer sCounting;
    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
    private boolean mSplashShown;
    private String mErrorShown = "";
    private Toast mLastToast;
    private int mScreenshots;
    private int mPages;
    private final Map<Class<?>, ServiceController<? extends android.app.Service>> mServices = new LinkedHashMap<>();
    private int mServiceStarts;

    @BeforeClass
    public static void startStandIns() throws Exception {
        sContent = new ContentServer(new File(STUBS, "content"));
        sPortal = new ContentServer(new File(STUBS, "portal"));
        System.setProperty("fokuson.portal.url", sPortal.url() + "/index.html");
        System.out.println("HOST   content stand-in " + sContent.url() + ", portal stand-in " + sPortal.url());
        // analytics: the Lannebex monitor server and the channel-measurement counting host
        sMonitor = new MonitorServer();
        sCounting = new CountingServer();
        System.setProperty("fokuson.monitor.url", sMonitor.url() + "/");
        System.setProperty("fokuson.counting.url", sCounting.url() + "/j0");
        System.out.println("HOST   monitor stand-in " + sMonitor.url() + ", counting stand-in " + sCounting.url());
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // analytics: what the monitor server, the counting host and the Nielsen SDK received
        JobHost.awaitIdle(10000);
        sMonitor.awaitQuiet(1000, 10000);
        for (String line : sMonitor.received) if (!line.startsWith("debug ")) System.out.println("STANDIN monitor " + line);
        System.out.println("STANDIN monitor debug log: " + sMonitor.received("debug").size() + " lines");
        for (Map<String, String> sync : sCounting.syncs) System.out.println("STANDIN counting " + sync);
        for (String call : com.nielsen.app.sdk.AppSdk.getCalls()) System.out.println("STANDIN nielsen " + call);
        sMonitor.stop();
        sCounting.stop();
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
        startFromLauncher();
        WebView portal = findWebView(top().getWindow().getDecorView());
        if (portal == null) return;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("CONTENT", sContent.url());
        values.put("PORTAL", sPortal.url());
        values.put("IN_A_MINUTE", String.valueOf(System.currentTimeMillis() + 60000));
        values.put("IN_TWO_MINUTES", String.valueOf(System.currentTimeMillis() + 120000));
        values.put("NOWHERE", closedPortUrl()); // a host that does not answer
        File script = new File(System.getProperty("script", new File(STUBS, "portal/example.script").getPath()));
        System.out.println("HOST   replaying page script " + script);
        playUserAndSystemDuringReplay();
        new PortalReplay(portal, "Android", this).run(script, values);
        passTime(2000);
        requestDownloadedCovers(portal);
        printOfflineFiles(new File(app.getFilesDir(), "offline"));
        for (ActivityController<? extends Activity> c : mStarted) {
            if (!c.get().isFinishing()) screenshot(c.get());
        }
        closeApp();

        // the next start, offline: the stored UI language, the no-network error, then the network comes back
        System.out.println("HOST   network goes down");
        setNetwork(false);
        startFromLauncher();
        tap(R.id.fragmentErrorOpenSettings);
        System.out.println("HOST   network comes back");
        setNetwork(true);
        // this time the page never reports loaded: the 30 s environment error, then Retry
        passTime(31000);
        tap(R.id.fragmentErrorButtonOk);
        new PortalReplay(findWebView(top().getWindow().getDecorView()), "Android", this).call("onPortalLoaded()");
        afterCall();
        screenshot(top());
        // back twice closes the app (the page did not ask for the back events)
        for (int i = 0; i < 2; i++) {
            System.out.println("HOST   user presses back");
            top().onBackPressed();
            passTime(1000);
        }
        System.out.println("HOST   " + top().getClass().getSimpleName() + (top().isFinishing() ? " finished" : " still shown"));
    }

    /** The user taps the app icon. */
    private void startFromLauncher() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setComponent(new ComponentName(app, ri.activityInfo.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("HOST   user taps the app icon");
        // the device's battery state, a sticky broadcast the system always holds (the monitoring SDK reads it)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // the device is on Wi-Fi and holds its DHCP lease (the monitoring SDK's heartbeat reads the net mask)
        Shadows.shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(new DhcpInfo());
        launch(launcher);
        passTime(0);
    }

    /** The user taps a button on the screen. */
    private void tap(int id) throws Exception {
        Button button = top().findViewById(id);
        System.out.println("HOST   user taps [" + button.getText() + "]");
        button.performClick();
        passTime(0);
    }

    /** The device's network goes down or comes back (Wi-Fi); registered network callbacks hear of it. */
    private static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) ApplicationProvider.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            if (up) cb.onCapabilitiesChanged(cm.getActiveNetwork(), new NetworkCapabilities());
            else cb.onLost(cm.getActiveNetwork());
        }
    }

    /** After each page call: while the splash shows, the display plays it for up to 2 s. */
    @Override
    public void afterCall() throws Exception {
        for (long t = 0; t < 2000 && mSplashShown; t += FRAME_MS) passTime(FRAME_MS);
        passTime(0);
    }

    /** Time passes frame by frame: the main looper runs, Glide decodes the next GIF frame on its own threads. */
    @Override
    public void passTime(long ms) throws Exception {
        for (long t = 0; t < ms; t += FRAME_MS) {
            idle(Math.min(FRAME_MS, ms - t));
            // the app's own threads (player, downloads, Glide) get real time too: a fifth of it
            Thread.sleep(FRAME_MS / 5);
            if (mSplashShown) draw(top());
            report();
        }
        idle(0);
        report();
    }

    /** Prints what changed on the screen and follows the activities the app started. */
    private void report() throws Exception {
        followStartedActivities();
        for (; mPages < RecordingWebView.PAGES.size(); mPages++) {
            // the web engine's part: the page loads and finishes loading
            WebView page = RecordingWebView.PAGES.get(mPages);
            System.out.println("HOST   portal web view loads " + Shadows.shadowOf(page).getLastLoadedUrl());
            Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, Shadows.shadowOf(page).getLastLoadedUrl());
        }
        Activity top = top();
        View splash = top.findViewById(R.id.splashlogo);
        boolean splashShown = splash != null && splash.isShown();
        if (splashShown != mSplashShown) System.out.println("HOST   splash " + (splashShown ? "shown" : "removed"));
        mSplashShown = splashShown;
        View error = top.findViewById(R.id.fragment_dialog_container);
        String errorShown = error != null && error.isShown() ? texts(error) : "";
        if (!errorShown.equals(mErrorShown)) System.out.println(errorShown.isEmpty() ? "HOST   error screen closed" : "HOST   error screen: " + errorShown);
        mErrorShown = errorShown;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) System.out.println("HOST   toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        mLastToast = toast;
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = mStarted.isEmpty() ? null : mStarted.get(mStarted.size() - 1);
        if (below != null) {
            screenshot(below.get());
            below.pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : mStarted) c.get().finish();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        mStarted.add(c);
        System.out.println("HOST   started " + cls.getName() + " (language " + c.get().getResources().getConfiguration().getLocales().get(0) + ")");
        followStartedActivities();
        idle(0);
        if (below != null && !below.get().isFinishing() && !c.get().isFinishing()) {
            // a screen opened over a live one: the user looks at it and goes back
            screenshot(c.get());
            System.out.println("HOST   user presses back on " + cls.getSimpleName());
            c.get().onBackPressed();
            c.pause().stop().destroy();
            mStarted.remove(c);
            below.restart().resume();
            System.out.println("HOST   " + below.get().getClass().getSimpleName() + " resumed");
            idle(0);
        }
    }

    /** The user closes the app (swipes it away): its activities are destroyed. */
    private void closeApp() {
        System.out.println("HOST   user closes the app");
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStarted.get(i);
            if (i == mStarted.size() - 1) c.pause().stop();
            c.destroy();
        }
        mStarted.clear();
        idle(0);
    }

    /** The user taps "allow" on the system's permission dialog; the answer goes back as the system sends it. */
    private void answerPermissionRequest(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        Shadows.shadowOf((Application) activity.getApplicationContext()).grantPermissions(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("HOST   user allows " + String.join(", ", names));
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private void followStartedActivities() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                answerPermissionRequest(top(), next);
            } else if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(next.getAction())) {
                allowExactAlarms(top(), next);
            } else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("HOST   app asked for " + next.getAction() + (next.getData() != null ? " " + next.getDataString() : "")
                        + (inner != null ? " with " + inner.getAction() + " " + inner.getExtras() : ""));
            } else {
                launch(next);
            }
        }
    }

    private Activity top() {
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

    /** The texts a user sees in a view tree: labels, [buttons], "field=value", [x] check boxes. */
    private static String texts(View v) {
        if (!v.isShown()) return "";
        if (v instanceof CompoundButton) return "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText();
        if (v instanceof Button) return ((Button) v).getText().length() == 0 ? "" : "[" + ((Button) v).getText() + "]";
        if (v instanceof EditText) return ((EditText) v).getHint() + "=" + ((EditText) v).getText();
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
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

    private static Bitmap draw(Activity a) {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    private void screenshot(Activity a) throws Exception {
        Bitmap bmp = draw(a);
        File out = new File(String.format("target/screenshots/%02d-%s.png", ++mScreenshots, a.getClass().getSimpleName()));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("HOST   screenshot " + out.getPath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
        String texts = texts(a.getWindow().getDecorView());
        if (!texts.isEmpty()) System.out.println("HOST   screen shows: " + texts.replace("\n", "\nHOST     "));
    }

    // --- Reminders (issue 10): the user's and the system's part while the page script runs ---

    /**
     * Every 100 ms of the app's clock while the page runs: the system reports each alarm set or removed
     * and fires it once the host's clock reaches it, and shows each notification posted.
     */
    private void playUserAndSystemDuringReplay() {
        Application app = ApplicationProvider.getApplicationContext();
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        // each alarm: its trigger time and when it falls due on the host's clock (the app reads wall
        // time from the machine while Robolectric's clock runs the looper, so the delay the alarm was
        // set with is counted on the looper's clock)
        Map<PendingIntent, long[]> alarmsSeen = new HashMap<>();
        Set<Notification> notificationsSeen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
                Map<PendingIntent, long[]> removed = new HashMap<>(alarmsSeen);
                for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
                    removed.remove(alarm.operation);
                    if (!alarmsSeen.containsKey(alarm.operation)) {
                        boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                        long delay = alarm.triggerAtTime - (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
                        alarmsSeen.put(alarm.operation, new long[]{alarm.triggerAtTime, now + Math.max(0, delay)});
                        System.out.println("HOST   alarm set " + (wall ? "for " + Instant.ofEpochMilli(alarm.triggerAtTime) : "in " + delay + " ms")
                                + " -> " + Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                    }
                    if (alarmsSeen.get(alarm.operation)[1] <= now) {
                        System.out.println("HOST   clock reaches the alarm of " + Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName() + ": it fires");
                        alarmsSeen.remove(alarm.operation);
                        alarms.fireAlarm(alarm);
                    }
                }
                for (Map.Entry<PendingIntent, long[]> gone : removed.entrySet()) {
                    alarmsSeen.remove(gone.getKey());
                    System.out.println("HOST   alarm for " + Instant.ofEpochMilli(gone.getValue()[0]) + " removed");
                }
                for (Notification n : notifications.getAllNotifications()) {
                    if (!notificationsSeen.add(n)) continue;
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
