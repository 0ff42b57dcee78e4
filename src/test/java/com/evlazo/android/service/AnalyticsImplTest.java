package com.evlazo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evlazo.android.activity.hybridviews.MainScreen;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.fokuson.widgetportal.jsapi.MultiscreenJsAPI;
import com.google.android.exoplayer2.ExoPlayer;
import com.lannebex.vdc.MonitorAgentTest;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;
import stubs.CountingServer;
import stubs.JobHost;
import stubs.MonitorServer;

/**
 * The analytics fan-out: which provider starts on which input and what stops it, driven through
 * the FoAnalytics hooks as the activity calls them, and once from the page through the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class AnalyticsImplTest {
    private static final String CHANNEL = "{\"type\":\"channel\",\"siteCodeAndroid\":\"site\",\"applicationIdAndroid\":\"app\","
            + "\"properties\":{\"GALLUP_ID\":{\"stream\":\"one/live\",\"cq\":\"1001\"}},"
            + "\"channelInfo\":{\"channelName\":\"One\"},\"contentMetadata\":{\"assetid\":\"1001\"}}";
    private static final String PROPERTIES = "{\"customerId\":\"customer-1\",\"tenantId\":\"tenant-1\","
            + "\"nielsen\":{\"activate\":true,\"appId\":\"N1\",\"debug\":\"false\"}}";

    private Application mApp;
    private MonitorServer mMonitor;
    private CountingServer mCounting;
    private AnalyticsImpl mAnalytics;
    private Activity mActivity;
    private FoMediaPlayerFragment mPlayer;
    private int mNielsenCalls;

    /** The activity as the Nielsen SDK's notifier, as MainHybridMultiscreenActivity is. */
    public static class NotifierActivity extends Activity implements IAppNotifier {
        @Override
        public void onAppSdkEvent(long timestamp, int code, String description) {
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        MonitorAgentTest.endEarlierSession(mApp);
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        mMonitor = new MonitorServer();
        mMonitor.config.put("cpu_active", "false");
        mCounting = new CountingServer();
        System.setProperty("fokuson.monitor.url", mMonitor.url() + "/");
        System.setProperty("fokuson.counting.url", mCounting.url() + "/j0");
        // Nielsen is a process-wide helper: start each test with it switched off
        AnalyticsImplNielsen.getInstance().onWidgetPortalSetSystemProperties("{\"nielsen\":{\"activate\":false}}");
        mNielsenCalls = AppSdk.getCalls().size();
        mActivity = Robolectric.buildActivity(NotifierActivity.class).setup().get();
        mPlayer = new FoMediaPlayerFragment();
        mAnalytics = new AnalyticsImpl();
        mAnalytics.onApplicationCreate(mApp, new JSONObject());
        mAnalytics.onActivityCreate(mActivity, new JSONObject());
    }

    @After
    public void tearDown() throws Exception {
        if (mAnalytics != null) mAnalytics.onActivityDestroy(mActivity);
        JobHost.awaitIdle(10000);
        System.clearProperty("fokuson.monitor.url");
        System.clearProperty("fokuson.counting.url");
        mMonitor.stop();
        mCounting.stop();
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; monitor " + mMonitor.received + ", counting " + mCounting.syncs + ", nielsen " + nielsen(),
                    System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets seconds pass on the main looper, where the sensor ticks. */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<String> nielsen() {
        List<String> calls = AppSdk.getCalls();
        return new ArrayList<>(calls.subList(mNielsenCalls, calls.size()));
    }

    private List<String> streamsSynced() throws Exception {
        Thread.sleep(300); // the sensor sends on its own thread
        List<String> uids = new ArrayList<>();
        for (Map<String, String> sync : mCounting.syncs) uids.add(sync.get("stream") + " " + sync.get("uid"));
        return uids;
    }

    @Test
    public void channelStreamStartsWithChannelMediaInfoAndStopsWithPlayback() throws Exception {
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL);
        pass(2);
        assertEquals("no stream before a player exists", 0, streamsSynced().size());

        mAnalytics.onPlayerCreate(mActivity, mPlayer);
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL.replace("\"channel\"", "\"vod\""));
        pass(2);
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL.replace(",\"cq\":\"1001\"", ""));
        pass(2);
        assertEquals("only a channel with stream and cq", 0, streamsSynced().size());

        mAnalytics.onSendMediaInfo(mActivity, CHANNEL);
        pass(2);
        await(() -> mCounting.syncs.size() == 1);
        Map<String, String> first = mCounting.syncs.get(0);
        assertEquals("one/live", first.get("stream"));
        assertEquals("1001", first.get("cq"));
        assertEquals("site", first.get("site"));
        assertTrue(first.get("pst"), first.get("pst").startsWith("[[0,0,"));

        mAnalytics.onPlaybackPaused(mPlayer);
        pass(20);
        assertEquals("pause sends the last sync and ends the stream", 2, streamsSynced().size());
        mAnalytics.onPlaybackStarted(mPlayer);
        pass(2);
        List<String> synced = streamsSynced();
        assertEquals(3, synced.size());
        assertTrue("playback after a pause starts a new stream", !synced.get(2).equals(synced.get(0)));

        mAnalytics.onPlaybackStop(mPlayer);
        mAnalytics.onPlaybackStarted(mPlayer);
        pass(20);
        assertEquals("a user stop ends the stream for good", 4, streamsSynced().size());
    }

    @Test
    public void nielsenStartsWhenActivatedAndFollowsPlayback() throws Exception {
        mAnalytics.onPlayerCreate(mActivity, mPlayer);
        mAnalytics.onPlaybackStart(mPlayer, "url", new JSONObject("{\"metadata\":{\"type\":\"VOD\"}}"));
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL);
        assertEquals("not activated: nothing", 0, nielsen().size());

        mAnalytics.onWpSetSystemProperties("{\"nielsen\":{\"activate\":true,\"appId\":\"N1\",\"debug\":\"false\"}}");
        mAnalytics.onPlaybackStart(mPlayer, "url", new JSONObject("{\"metadata\":{\"type\":\"VOD\"}}"));
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL);
        await(() -> nielsen().contains("setPlayheadPosition 0"));
        mAnalytics.onPlaybackPaused(mPlayer);
        mAnalytics.onPlaybackStop(mPlayer);
        List<String> calls = nielsen();
        assertTrue(calls.toString(), calls.get(0).startsWith("AppSdk {\"appid\":\"N1\""));
        assertTrue(calls.toString(), calls.containsAll(List.of("play {\"channelName\":\"One\"}", "loadMetadata {\"assetid\":\"1001\"}")));
        assertEquals(calls.toString(), List.of("stop", "end"), calls.subList(calls.size() - 2, calls.size()));

        mAnalytics.onWpSetSystemProperties("{\"nielsen\":{\"activate\":false}}");
        int before = nielsen().size();
        mAnalytics.onSendMediaInfo(mActivity, CHANNEL);
        assertEquals("deactivated: nothing", before, nielsen().size());
    }

    @Test
    public void lannebexLogsInOnceThePlayerAndCustomerAreKnownAndReportsThePlayback() throws Exception {
        mAnalytics.onPlayerCreate(mActivity, mPlayer);
        mAnalytics.onPlaybackStart(mPlayer, "url", new JSONObject("{\"metadata\":{\"type\":\"LIVE\",\"operatorRef\":\"1001\"}}"));
        mAnalytics.onWpSetSystemProperties(PROPERTIES);
        Thread.sleep(500);
        assertEquals("no player yet: no login", 0, mMonitor.received("login").size());
        mAnalytics.onWpSetSystemProperties(PROPERTIES.replace("{", "{\"lannebexAnalyticsDisabled\":true,"));
        mAnalytics.onMediaPlayerReady(new ExoPlayer.Builder(mApp).build());
        Thread.sleep(500);
        assertEquals("disabled: no login", 0, mMonitor.received("login").size());

        mAnalytics.onWpSetSystemProperties(PROPERTIES);
        await(() -> mMonitor.received("event 160").size() > 0);
        assertTrue(mMonitor.received.toString(), mMonitor.received("login").get(0).contains("sid=customer-1 user_id=customer-1 user_type=tenant-1"));
        mAnalytics.onPlaybackStarted(mPlayer);
        mAnalytics.onPlaybackPaused(mPlayer);
        mAnalytics.onPlaybackStarted(mPlayer);
        mAnalytics.onPlaybackStop(mPlayer);
        await(() -> mMonitor.received("event 161").size() > 0);
        assertTrue(mMonitor.received.toString(), mMonitor.received("event 162").size() > 0
                && mMonitor.received("event 369").size() > 0 && mMonitor.received("event 373").size() > 0);

        mAnalytics.onActivityDestroy(mActivity);
        mAnalytics = null;
        await(() -> mMonitor.received("logout").size() > 0);
    }

    @Test
    public void pageReachesAllThreeProvidersThroughTheActivity() throws Exception {
        mAnalytics.onActivityDestroy(mActivity);
        mAnalytics = null;
        ContentServer content = new ContentServer(new File("stubs/content"));
        MainScreen screen = new MainScreen();
        try {
            MultiscreenJsAPI page = screen.page;
            page.setSystemProperties(PROPERTIES);
            page.play(content.url() + "/dash/manifest.mpd", "{\"metadata\":{\"type\":\"LIVE\",\"operatorRef\":\"1001\"}}");
            page.sendMediaInfo(CHANNEL);
            pass(3);
            page.pause();
            page.stop();
            await(() -> mCounting.syncs.size() >= 2 && mMonitor.received("event 160").size() == 1 && nielsen().contains("stop"));
            assertEquals("one/live", mCounting.syncs.get(0).get("stream"));
            assertTrue(nielsen().contains("play {\"channelName\":\"One\"}"));
            assertTrue(mMonitor.received("login").get(0).contains("sid=customer-1"));
        } finally {
            screen.controller.pause().stop().destroy();
            content.stop();
        }
    }
}
