package com.lannebex.vdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import lannebex.analytics.LannebexAnalyticsService;
import stubs.JobHost;
import stubs.MonitorServer;

/**
 * The monitoring SDK against the monitor stand-in, driven through MonitorAgent as
 * LannebexAnalyticsService drives it; the enqueued network jobs run as the system would run them
 * (JobHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class MonitorAgentTest {
    private final MonitorAgent mAgent = MonitorAgent.getInstance();
    private Application mApp;
    private MonitorServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // a device on Wi-Fi: the heartbeat reads its DHCP net mask
        shadowOf(mApp.getSystemService(WifiManager.class)).setDhcpInfo(new DhcpInfo());
        mServer = new MonitorServer();
        // the server's configuration: short holdoffs, no shell-based cpu sampling on this host
        mServer.config.put("holdoff", "100");
        mServer.config.put("holdoff_limit", "1000");
        mServer.config.put("cpu_active", "false");
        mServer.config.put("memory_active", "false");
        mServer.config.put("network_active", "false");
        endEarlierSession(mApp);
    }

    /**
     * The monitoring SDK and its app-side service are process-wide: an earlier test's session is
     * ended here, its queued work (analytics tasks, logout tasks, the login thread's logout,
     * network jobs) run out and the events it left in the SDK's cache dropped, so none of it lands
     * in this test's session.
     */
    public static void endEarlierSession(Application app) throws Exception {
        drain(LannebexAnalyticsService.getInstance(), "mAnalyticsExecutorService");
        MonitorAgent.getInstance().init(app);
        MonitorAgent.getInstance().logout();
        CountDownLatch logoutTasks = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(logoutTasks::countDown);
        assertTrue(logoutTasks.await(30, TimeUnit.SECONDS));
        drain(MonitorAgent.getInstance().getLoginManager(), "handler");
        assertTrue(JobHost.awaitIdle(30000));
        DatabaseManager.getInstance().deleteAllEvents();
    }

    /** Waits until the thread behind a private executor or handler field has run all it was handed. */
    private static void drain(Object owner, String fieldName) throws Exception {
        Field field = owner.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object worker = field.get(owner);
        CountDownLatch done = new CountDownLatch(1);
        if (worker instanceof Handler) {
            ((Handler) worker).post(done::countDown);
        } else if (worker instanceof Executor) {
            ((Executor) worker).execute(done::countDown);
        } else {
            return;
        }
        assertTrue(fieldName + " still busy", done.await(30, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        JobHost.awaitIdle(10000);
        mServer.stop();
    }

    private void login() throws Exception {
        login(new HashMap<>());
    }

    /** Logs in with the attributes LannebexAnalyticsService passes, on top of the given ones. */
    private void login(Map<Monitor.LoginAttribute, Object> attributes) throws Exception {
        attributes.put(Monitor.LoginAttribute.APP_ID, "APP");
        attributes.put(Monitor.LoginAttribute.GD_OPERATOR_CODE, "799");
        attributes.put(Monitor.LoginAttribute.MIRIMON_URL, mServer.url() + "/");
        attributes.put(Monitor.LoginAttribute.SUBSCRIBER_ID, "customer-1");
        attributes.put(Monitor.LoginAttribute.USER_ID, "customer-1");
        attributes.put(Monitor.LoginAttribute.USER_TYPE, "tenant-1");
        attributes.put(Monitor.LoginAttribute.APP_VERSION, "3.54.1");
        attributes.put(Monitor.LoginAttribute.PLAYER_TYPE, "ExoPlayer");
        attributes.put(Monitor.LoginAttribute.PLAYER_VERSION, "2.17.0");
        assertEquals(Monitor.Status.OK, mAgent.login(attributes));
        // logged in once the configuration file is read; the login's own events (software
        // version, configuration loaded) go out before the test's
        await(() -> received("config") && mAgent.getLoginManager().isLoggedIn());
        await(() -> received("event 377") && received("event 83"));
        assertTrue(JobHost.awaitIdle(20000));
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; server received " + mServer.received, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean received(String prefix) {
        for (String line : mServer.received) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The names of the accepted events, in the order the server received them. */
    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (String line : mServer.received("event")) names.add(line.split(" ")[2]);
        return names;
    }

    private boolean cached(int eventId) {
        for (SendEvent event : DatabaseManager.getInstance().getEvents(mApp, mAgent.getCurrentConfig())) {
            if (event.getEventId() == eventId) return true;
        }
        return false;
    }

    @Test
    public void sessionReachesServerAsEncodedEvents() throws Exception {
        login();
        int handle = mAgent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(Monitor.Status.OK, mAgent.playbackRequestWithStreamHandle(Monitor.IdentifiedType.REFERENCE, "1001",
                handle, Monitor.DeliveryType.STREAM, Monitor.MediaType.LINEAR_CHANNEL, Monitor.StreamType.AUDIO_VIDEO,
                Monitor.StartCause.APP_USER_INPUT, null, "LIVE", null, null));
        mAgent.playbackStartedVideoWithStreamHandle(handle, now, 1280, 720, 0);
        mAgent.playbackStartedAudioWithStreamHandle(handle, now, "", 0);
        assertEquals(Monitor.Status.OK, mAgent.playbackProgressWithStreamHandle(handle, now + 2, 0, true, 0,
                128, 3000, 2800, Monitor.StreamType.AUDIO_VIDEO, 25, 25));
        // the heartbeat alarm the login scheduled goes off: it reports the progress averages
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm heartbeat = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(heartbeat);
        shadowOf(alarms).fireAlarm(heartbeat);
        shadowOf(Looper.getMainLooper()).idle();
        mAgent.playbackPausedWithStreamHandle(handle, now + 3);
        mAgent.playbackStoppedWithStreamHandle(handle, now + 4, Monitor.EndCause.TERMINATED_BY_USER);
        await(() -> eventNames().contains("channel_stop"));
        mAgent.logout();
        await(() -> received("logout ME1"));

        List<String> names = eventNames();
        int started = names.indexOf("channel_started");
        assertTrue(names.toString(), names.indexOf("channel_start") >= 0 && started > names.indexOf("channel_start"));
        assertTrue(names.toString(), names.indexOf("stream_info2") > started);
        assertTrue(names.toString(), names.indexOf("svr_pause") > names.indexOf("stream_info2"));
        assertTrue(names.toString(), names.indexOf("channel_stop") > names.indexOf("svr_pause"));
        assertTrue(mServer.received.toString(), received("login ME1 sid=customer-1 user_id=customer-1 user_type=tenant-1"));
        assertTrue(received("devicestring type=2 content=LIVE"));
        assertTrue(received("debug "));
        assertFalse(mAgent.getLoginManager().isLoggedIn());
    }

    @Test
    public void loginIsRetriedUntilAcceptedAndCompleteOnlyWithConfiguration() throws Exception {
        mServer.refuseLogins.set(2);
        login();
        List<String> requests = new ArrayList<>(mServer.received);
        assertEquals("login refused", requests.get(0));
        assertEquals("login refused", requests.get(1));
        assertTrue(requests.get(2).startsWith("login ME1 "));
        assertEquals("config /config/device.xml", requests.get(3));

        mAgent.logout();
        await(() -> received("logout ME1"));
        assertFalse(mAgent.getLoginManager().isLoggedIn());
        // logged out: events are kept, not sent
        mAgent.applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.ACTIVE, 0);
        JobHost.awaitIdle(10000);
        assertTrue(cached(24));
        assertFalse(eventNames().contains("application_status"));
    }

    @Test
    public void loginEndsOnceOnAServerTheConfigurationNamesDifferently() throws Exception {
        String sameServer = mServer.url().replace("127.0.0.1", "localhost") + "/";
        mServer.config.put("monitor_server", sameServer);
        mServer.config.put("monitor_server_ip", sameServer);
        login();
        assertEquals(mServer.received.toString(), 1, mServer.received("login").size());
    }

    @Test
    public void loginAgainWhileLoggedInLogsOutTheOldSessionAndStartsTheNew() throws Exception {
        login();
        login();
        await(() -> received("login ME2") && mServer.received("event 377").size() >= 2);
        assertTrue(mServer.received.toString(), received("logout ME1"));
        assertTrue(mAgent.getLoginManager().isLoggedIn());
    }

    @Test
    public void anIdThatCannotBeEncodedDoesNotHoldUpTheLogin() throws Exception {
        // the server's configuration names no key to encode the user id with
        Map<Monitor.LoginAttribute, Object> attributes = new HashMap<>();
        attributes.put(Monitor.LoginAttribute.ENCODE_USER_ID, true);
        login(attributes);
        assertTrue(mAgent.getLoginManager().isLoggedIn());
    }

    @Test
    public void errorsWithinTheEntryDelayAreReportedAsPersistingWithTheirCount() throws Exception {
        mServer.config.put("delay_playback_settle", "0");
        mServer.config.put("delay_error_entry", "300");
        login();
        int handle = mAgent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        mAgent.playbackErrorReportWithStreamHandle(handle, 1, Monitor.StreamType.AUDIO_VIDEO, Monitor.PlaybackErrorType.FRAME_LOSS, 2);
        mAgent.playbackErrorReportWithStreamHandle(handle, 1, Monitor.StreamType.AUDIO_VIDEO, Monitor.PlaybackErrorType.FRAME_LOSS, 3);
        // the entry delay passes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        await(() -> received("event 397"));
        String persist = mServer.received("event").stream().filter(line -> line.startsWith("event 397")).findFirst().get();
        assertTrue(persist, persist.matches(".* d=\\[0,\\d,5,.*"));
        mAgent.freeStreamHandle(handle);
    }

    @Test
    public void aOneTimeHeadsetListenerHearsTheNextPlugChange() {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        List<Boolean> heard = new ArrayList<>();
        HeadsetUtils.getInstance().getHeadsetStatusChanges(mApp, heard::add, true);
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), heard);
    }

    @Test
    public void metadataTextIsSentAsWellFormedXml() throws Exception {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("programme_label", "Tom & Jerry");
        metadata.put("genre", "<News>");
        String xml = XmlHelper.hashtableToXmlString(new Configuration(), metadata, Monitor.MediaType.ON_DEMAND, Monitor.IdentifiedType.REFERENCE);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals("Tom & Jerry", document.getElementsByTagName("programme_label").item(0).getTextContent());
        assertEquals("<News>", document.getElementsByTagName("genre").item(0).getTextContent());
    }

    @Test
    public void theStoreFileIsTheAppsOwn() {
        // the store that init created in the app's files folder, with the privacy key
        assertEquals(StoreFile.StoreFileErrorCode.Success, new StoreFile().readPrivacyKey(new StringBuilder()));
    }

    @Test
    public void thePrivacyKeyStaysReadableWhileAnotherThreadWritesTheStore() throws Exception {
        // a request's transaction mark is written while a login reads the privacy key
        Thread marks = new Thread(() -> {
            for (int i = 1; i <= 200; i++) new StoreFile(MonitorAgent.storeFilePath).writeField("transactionCount", String.valueOf(i));
        });
        marks.start();
        while (marks.isAlive()) {
            assertEquals(StoreFile.StoreFileErrorCode.Success, new StoreFile(MonitorAgent.storeFilePath).readPrivacyKey(new StringBuilder()));
        }
    }

    @Test
    public void eventsRefusedStayCachedAndGoOutOnceServerAnswers() throws Exception {
        login();
        mServer.refuseEvents = true;
        mAgent.applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.ACTIVE, 0);
        await(() -> received("refused event 24"));
        assertTrue(JobHost.awaitIdle(20000));
        assertTrue(cached(24));

        mServer.refuseEvents = false;
        mAgent.applicationStatus(Monitor.AreaType.GENERIC11, Monitor.AppStatus.INACTIVE, 0);
        await(() -> mServer.received("event 24").size() >= 2);
        assertTrue(JobHost.awaitIdle(20000));
        assertFalse(cached(24));
    }

    @Test
    public void playbacksDoNotLeaveAThreadEach() {
        long before = streamThreads();
        for (int i = 0; i < 3; i++) {
            mAgent.freeStreamHandle(mAgent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK));
        }
        assertTrue(before + " -> " + streamThreads(), streamThreads() <= before + 2);
    }

    private static long streamThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SettleHandlerThread") || t.getName().equals("ErrorHandlerThread")).count();
    }

    @Test
    public void eventFiltersFollowConfiguration() {
        Configuration config = new Configuration();
        assertNotNull(EventsFactory.create(mApp, config, 162, 0, null, null));
        assertNull("location is off by default", EventsFactory.create(mApp, config, 90, 0, null, null));
        assertNull("direct events need the code list", EventsFactory.create(mApp, config, 900, 0, null, null));
        config.set("direct_event_code_list", "12,800-950");
        assertNotNull(EventsFactory.create(mApp, config, 900, 0, null, null));
        assertNull(EventsFactory.create(mApp, config, 951, 0, null, null));
        config.set("session_severity", String.valueOf(Monitor.Severity.ERROR.getId()));
        assertNull("notice above the error threshold", EventsFactory.create(mApp, config, 162, 0, null, null));
        assertNotNull("error within it", EventsFactory.create(mApp, config, 163, 0, null, null));
        config.set("session_active", "false");
        assertNull(EventsFactory.create(mApp, config, 163, 0, null, null));
    }

    @Test
    public void registrationReturnsCertificateRequest() throws Exception {
        JSONObject csr = mAgent.register(RSAKeyGenUtils.KeySize.TwoK, null);
        assertTrue(csr.toString(), csr.getString("csr").startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        assertTrue(csr.has("deviceId"));
        assertNull(mAgent.register(RSAKeyGenUtils.KeySize.INVALID, null));
    }
}
