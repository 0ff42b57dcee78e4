package com.evlazo.fokuson.mediaplayer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.evlazo.android.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.widgetportal.model.AdSession;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;
import stubs.DeviceParts;

@RunWith(RobolectricTestRunner.class)
public class FoMediaPlayerFragmentTest {
    private static ContentServer sContent;
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private FoMediaPlayerFragment mPlayer;

    @BeforeClass
    public static void startContent() throws Exception {
        sContent = new ContentServer(new File("stubs/content"));
    }

    @AfterClass
    public static void stopContent() {
        sContent.stop();
    }

    @Before
    public void setUp() {
        DeviceParts.installDecoders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_mediaplayer_container);
        activity.setContentView(container);
        mPlayer = FoMediaPlayerFragment.newInstance(new FoMediaPlayerProperties());
        mPlayer.registerFoMediaPlayerCallbackListener(new Recorder());
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_mediaplayer_container, mPlayer, "mediaplayer").commitAllowingStateLoss();
        idle(100);
    }

    @Test
    public void playOpensTheStreamWithBothAudioLanguagesAndTheSubtitle() {
        mPlayer.play(sContent.url() + "/dash/manifest.mpd");
        waitFor(() -> mEvents.contains("opened") && mPlayer.getAudioTracks().size() == 2);
        assertEquals("[eng, deu]", names(mPlayer.getAudioTracks()));
        assertEquals("[eng]", names(mPlayer.getSubtitles()));
        assertTrue(mEvents.contains("subtitles1"));
    }

    @Test
    public void aSubtitleChoiceKeepsTheChosenAudioLanguage() {
        FoMediaPlayerSubtitle eng = new FoMediaPlayerSubtitle("eng", true, "3:0", "4");
        assertFalse(mPlayer.setSubtitles(eng)); // before the first play there is nothing to choose
        mPlayer.play(sContent.url() + "/dash/manifest.mpd");
        waitFor(() -> mEvents.contains("opened") && mPlayer.getAudioTracks().size() == 2);

        assertTrue(mPlayer.setAudioTrack(mPlayer.getAudioTracks().get(1)));
        // as the activity chooses a subtitle
        mPlayer.enableSubtitles(true);
        assertTrue(mPlayer.setSubtitles(eng));
        waitFor(() -> selectedLanguage(C.TRACK_TYPE_TEXT) != null);
        assertEquals("eng", selectedLanguage(C.TRACK_TYPE_TEXT));
        assertEquals("deu", selectedLanguage(C.TRACK_TYPE_AUDIO));
        assertEquals("no SD cap", Integer.MAX_VALUE, mPlayer.mExoMediaPlayer.getTrackSelectionParameters().maxVideoWidth);
    }

    @Test
    public void pauseResumeSeekAndStopActOnThePlayer() {
        mPlayer.play(sContent.url() + "/dash/manifest.mpd");
        waitFor(() -> mEvents.contains("opened") && mPlayer.getDuration() > 0);
        assertEquals(6000, mPlayer.getDuration());

        assertTrue(mPlayer.pause());
        waitFor(mPlayer::isPaused);
        mPlayer.setPosition(4000);
        waitFor(() -> mPlayer.getPosition() == 4000 && mPlayer.isPaused());

        mPlayer.resume();
        waitFor(mPlayer::isPlaying);
        assertTrue("position " + mPlayer.getPosition(), mPlayer.getPosition() > 3900); // from the seek target on

        mPlayer.stop();
        assertFalse(mPlayer.isPlaying());
        assertEquals(-1, mPlayer.getPosition());
        assertEquals("stop", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void aUrlThatDoesNotAnswerGivesTheIoErrorCode() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        mPlayer.play("http://127.0.0.1:" + closedPort + "/dash/manifest.mpd");
        waitFor(() -> mEvents.contains("error " + FoMediaPlayerError.IO_EXCEPTION.getCode()));
        assertEquals(-1, mPlayer.getPosition());
    }

    private String selectedLanguage(int trackType) {
        for (Tracks.Group group : mPlayer.mExoMediaPlayer.getCurrentTracks().getGroups()) {
            if (group.getType() == trackType && group.isSelected()) {
                return new Locale(group.getTrackFormat(0).language).getISO3Language();
            }
        }
        return null;
    }

    private static String names(List<?> tracks) {
        List<String> names = new ArrayList<>();
        for (Object track : tracks) {
            names.add(track instanceof FoMediaPlayerSubtitle ? ((FoMediaPlayerSubtitle) track).getName() : ((FoMediaPlayerAudioTrack) track).getName());
        }
        return names.toString();
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("events: " + mEvents, condition.getAsBoolean());
    }

    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private class Recorder implements FoMediaPlayerCallback {
        @Override public String getPlayerMac() { return ""; }
        @Override public void requestMetaData() { }
        @Override public void onPlaybackStarted() { mEvents.add("started"); }
        @Override public void onPlaybackStopped() { mEvents.add("stopped"); }
        @Override public void onPlaybackPaused() { mEvents.add("paused"); }
        @Override public void onCompletion() { mEvents.add("completion"); }
        @Override public void onStreamOpened() { mEvents.add("opened"); }
        @Override public Map<String, String> getDrmInfo() { return Collections.emptyMap(); }
        @Override public void onAdSession(AdSession adSession, JSONObject rawAdSession) { }
        @Override public void onAdStart(JSONObject adData) { }
        @Override public void onAdEnd(JSONObject adData) { }
        @Override public void onAdBreakStart(JSONObject mediaTracking) { }
        @Override public void onAdBreakEnd(JSONObject mediaTracking) { }
        @Override public void onDebug(String message) { }
        @Override public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitleTracks, int selectedIndex) { mEvents.add("subtitles" + subtitleTracks.size()); }
        @Override public void onMediaPlayerReady(Object mediaPlayer) { }
        @Override public void onDaiEnabled(boolean enabled) { }
        @Override public void onPlayerError(FoMediaPlayerError error, String message) { mEvents.add("error " + error.getCode()); }
        @Override public void onPlaybackStop() { mEvents.add("stop"); }
        @Override public void onPlayerLifeCycleResume() { }
        @Override public void onPlayerBuffering(int percent) { }
        @Override public void onPlayerBufferingEnded() { }
    }
}
