package com.evlazo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.activity.hybridviews.MainScreen;
import com.evlazo.android.fokusonlibrary.api.DownloadController;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.service.DownloadDbService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;
import stubs.DeviceParts;
import stubs.RecordingWebView;

/**
 * Download-to-go as the portal page runs it: window.Android.startDownload goes through
 * DownloadController to this service (started here as the system starts it) and DtdService; the
 * page follows it through onProgressChanged/onDownloadComplete and listDownloads, deletes it with
 * deleteDownload, and shows a downloaded picture through the web view's request interception.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadForegroundServiceTest {

    private static final String FAR_AHEAD = ",\"expire\":4102444800000";

    private static ContentServer sContent;
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = ApplicationProvider.getApplicationContext();
    private MainScreen mScreen;

    @BeforeClass
    public static void startContent() throws Exception {
        sContent = new ContentServer(new File("stubs/content"));
    }

    @AfterClass
    public static void stopContent() {
        sContent.stop();
    }

    @Before
    public void startTheApp() throws Exception {
        // each test is a new start of the app: its own download controller and event bus
        for (Field instance : new Field[] {DownloadController.class.getDeclaredField("sInstance"), EventBus.class.getDeclaredField("defaultInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        DeviceParts.installStorage(mApp.getFilesDir());
        RecordingWebView.LOADED.clear();
    }

    @Test
    public void streamDownloadEndsWithTheChosenRepresentationOnDiskAndDeleteRemovesIt() throws Exception {
        mScreen = new MainScreen();
        String stream = "{\"uuid\":\"s1\",\"title\":\"Stream\",\"type\":\"STREAM\",\"duration\":6000,\"metadata\":{},\"folder\":\"s1\""
                + ",\"originUrl\":\"" + sContent.url() + "/dash/manifest.mpd\",\"preferredVideoBitrate\":150000,\"preferredAudioBitrate\":32000" + FAR_AHEAD + "}";
        startDownload(stream);
        waitForStatus("s1", 0);

        File folder = new File(mApp.getFilesDir(), "offline/s1");
        List<String> files = Arrays.asList(folder.list());
        for (String name : new String[] {"offline.mpd", "init-1.m4s", "chunk-1-1.m4s", "chunk-1-3.m4s", "init-2.m4s", "chunk-2-4.m4s", "subtitles-eng.vtt"}) {
            assertTrue(name + " in " + files, files.contains(name));
        }
        assertFalse(files.contains("init-0.m4s"));
        assertTrue(pageGot("onProgressChanged", "s1") && pageGot("onDownloadComplete", "s1"));

        mScreen.page.deleteDownload("d", stream);
        answer("d");
        assertFalse(folder.exists());
        mScreen.page.listDownloads("l", "");
        assertEquals("[]", answer("l"));
    }

    @Test
    public void fileDownloadEndsFinishedAndTheWebViewGetsItsPicture() throws Exception {
        // a stream download still running: no asset URL yet
        Download running = new Download();
        running.setUuid("running");
        running.setType("STREAM");
        running.setMetadata("{}");
        running.setFolder("running");
        running.setExpire(4102444800000L);
        running.setIoTimeoutTimestamp(4102444800000L);
        running.setDownloadStatus(1);
        new DownloadDbService(mApp).insertDownload(running);
        mScreen = new MainScreen();

        startDownload("{\"uuid\":\"c1\",\"title\":\"Cover\",\"type\":\"FILE\",\"duration\":0,\"metadata\":{},\"folder\":\"c1\""
                + ",\"originUrl\":\"" + sContent.url() + "/cover.png\"" + FAR_AHEAD + "}");
        JSONObject cover = waitForStatus("c1", 0);
        assertTrue(new File(mApp.getFilesDir(), "offline/c1/cover.png").isFile());
        assertTrue(pageGot("onDownloadComplete", "c1"));

        WebResourceResponse response = Shadows.shadowOf(mScreen.webView).getWebViewClient().shouldInterceptRequest(mScreen.webView, request(cover.getString("assetUrl")));
        assertNotNull(response);
        assertEquals("image/png", response.getMimeType());
    }

    @Test
    public void downloadsFromAHostThatDoesNotAnswerEndFailed() throws Exception {
        mScreen = new MainScreen();
        String nowhere = closedPortUrl();
        startDownload("{\"uuid\":\"f1\",\"title\":\"File\",\"type\":\"FILE\",\"duration\":0,\"metadata\":{},\"folder\":\"f1\",\"originUrl\":\"" + nowhere + "/cover.png\"" + FAR_AHEAD + "}");
        startDownload("{\"uuid\":\"f2\",\"title\":\"Stream\",\"type\":\"STREAM\",\"duration\":6000,\"metadata\":{},\"folder\":\"f2\",\"originUrl\":\"" + nowhere + "/dash/manifest.mpd\"" + FAR_AHEAD + "}");

        // a manifest that answers, whose segments are on the host that does not answer
        File elsewhere = mFolder.newFolder("elsewhere");
        String manifest = new String(Files.readAllBytes(new File("stubs/content/dash/manifest.mpd").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(elsewhere, "manifest.mpd").toPath(), manifest.replace("<Period ", "<Location>" + nowhere + "/dash/manifest.mpd</Location><Period ").getBytes(StandardCharsets.UTF_8));
        ContentServer manifestOnly = new ContentServer(elsewhere);
        try {
            startDownload("{\"uuid\":\"f3\",\"title\":\"Stream\",\"type\":\"STREAM\",\"duration\":6000,\"metadata\":{},\"folder\":\"f3\",\"originUrl\":\"" + manifestOnly.url() + "/manifest.mpd\"" + FAR_AHEAD + "}");
            JSONObject file = waitForStatus("f1", 10);
            waitForStatus("f2", 10);
            waitForStatus("f3", 13);
            assertFalse(file.has("assetUrl"));
            assertTrue(pageGot("onDownloadComplete", "f1") && pageGot("onDownloadComplete", "f2") && pageGot("onDownloadComplete", "f3"));
        } finally {
            manifestOnly.stop();
        }
    }

    /** The page starts a download; the system then starts the service the app asked for. */
    private void startDownload(String json) {
        mScreen.page.startDownload("start", json);
        answer("start");
        Intent intent = Shadows.shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(DownloadForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the download to reach the status in the page's listDownloads, and returns it. */
    private JSONObject waitForStatus(String uuid, int status) throws Exception {
        JSONObject[] found = {null};
        BooleanSupplier reached = () -> {
            try {
                mScreen.page.listDownloads("w", "");
                JSONArray list = new JSONArray(answer("w"));
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("uuid").equals(uuid)) found[0] = list.getJSONObject(i);
                }
                return found[0] != null && found[0].getInt("downloadStatus") == status;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        for (int i = 0; i < 200 && !reached.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("status of " + uuid + ": " + found[0], status, found[0].getInt("downloadStatus"));
        return found[0];
    }

    /** The data of the page's last successful answer to the call with this id. */
    private String answer(String callId) {
        MainScreen.idle();
        String prefix = "responseAsync(" + callId + ", 1, ";
        for (int i = RecordingWebView.LOADED.size() - 1; i >= 0; i--) {
            String call = RecordingWebView.LOADED.get(i);
            if (call.contains(prefix)) return call.substring(call.indexOf(prefix) + prefix.length(), call.lastIndexOf(")}"));
        }
        throw new AssertionError("no successful answer to " + callId);
    }

    private static boolean pageGot(String event, String uuid) {
        for (String call : RecordingWebView.LOADED) {
            if (call.contains("\"" + event + "\"") && call.contains("\"uuid\":\"" + uuid + "\"")) return true;
        }
        return false;
    }

    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
