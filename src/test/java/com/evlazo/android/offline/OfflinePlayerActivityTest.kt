package com.evlazo.android.offline

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlazo.android.R
import com.evlazo.android.fokusonlibrary.api.ApplicationController
import com.evlazo.android.fokusonlibrary.api.DownloadController
import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.fokusonlibrary.service.DownloadDbService
import com.evlazo.android.service.DownloadForegroundService
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragmentBase
import com.google.android.exoplayer2.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.DeviceParts
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OfflinePlayerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val started = mutableListOf<ActivityScenario<OfflinePlayerActivity>>()

    @Before
    fun downloadedStream() {
        // the device's decoders
        DeviceParts.installDecoders()
        // the app runs before the player opens (the player's field initializer expects the controller)
        ApplicationController.getInstance(app)
        // a finished stream download: the stand-in content's stream in its offline folder, and its row
        val dir = File(app.filesDir, "offline/movie")
        dir.mkdirs()
        File("stubs/content/dash").listFiles()!!.forEach { it.copyTo(File(dir, if (it.name == "manifest.mpd") "offline.mpd" else it.name)) }
        val d = Download()
        d.uuid = "movie"; d.type = "STREAM"; d.folder = "movie"; d.title = "Movie"; d.metadata = "{}"; d.downloadStatus = 0
        d.expire = System.currentTimeMillis() + 1000000000L
        d.numberOfPlaybacksLeft = 3
        d.lastPosition = 3000
        d.validityAfterFirstPlayback = 1000000L
        DownloadDbService(app).insertDownload(d)
    }

    @After
    fun stop() {
        started.forEach { it.close() }
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
    }

    private fun stored() = DownloadController.getInstance(app, DownloadForegroundService::class.java).getDownloads(-1).first { it.uuid == "movie" }

    private fun open(): OfflinePlayerActivity {
        val scenario = ActivityScenario.launch<OfflinePlayerActivity>(Intent(app, OfflinePlayerActivity::class.java).putExtra("DOWNLOAD", stored()))
        started.add(scenario)
        lateinit var activity: OfflinePlayerActivity
        scenario.onActivity { activity = it }
        runUntil { exoPlayer(activity).isPlaying }
        return activity
    }

    /** Lets playback time pass in 50 ms steps until done; the media files load on the player's own threads. */
    private fun runUntil(done: () -> Boolean) {
        for (i in 0 until 2000) {
            if (done()) return
            Thread.sleep(5)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("not reached")
    }

    private fun runTo(uptime: Long) = Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()))

    private fun exoPlayer(activity: OfflinePlayerActivity): ExoPlayer {
        val field = FoMediaPlayerFragmentBase::class.java.getDeclaredField("mExoMediaPlayer")
        field.isAccessible = true
        return field.get(activity.fragmentManager.findFragmentByTag("FRAGMENT_TAG_MEDIAPLAYER")) as ExoPlayer
    }

    @Test
    fun playsTheDownloadAndSavesWhatItPlayed() {
        val opened = System.currentTimeMillis()
        val created = SystemClock.uptimeMillis()
        val activity = open()
        val player = exoPlayer(activity)
        assertEquals("file://" + File(app.filesDir, "offline/movie/offline.mpd").path, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.isPlaying)
        // it plays on from the last position
        assertTrue(player.currentPosition >= 3000)
        assertTrue(stored().firstPlaybackTimestamp >= opened)
        runUntil { player.currentPosition > 5200 }
        // the user taps the picture and pauses past 5 s
        activity.findViewById<View>(R.id.player_main_view).performClick()
        activity.findViewById<View>(R.id.playPauseStreamButton).performClick()
        runTo(created + 29_000)
        val position = player.currentPosition
        assertTrue(position > 5000)
        assertEquals(3, stored().numberOfPlaybacksLeft)
        runTo(created + 31_000)
        assertEquals(2, stored().numberOfPlaybacksLeft)
        started.removeAt(0).close()
        runTo(created + 32_000)
        assertEquals(position, stored().lastPosition)
        assertEquals(6000, stored().duration)
    }

    @Test
    fun pickedSubtitleReachesThePlayerAndIsRemembered() {
        val activity = open()
        activity.findViewById<View>(R.id.player_main_view).performClick()
        activity.findViewById<View>(R.id.subtitleButton).performClick()
        compose.waitForIdle()
        // the audio column lists "eng" first, the subtitle column second
        compose.onAllNodesWithText("eng")[1].performClick()
        compose.waitForIdle()
        assertEquals(listOf("en"), exoPlayer(activity).trackSelectionParameters.preferredTextLanguages)
        started.removeAt(0).close()

        val again = open()
        assertEquals(listOf("en"), exoPlayer(again).trackSelectionParameters.preferredTextLanguages)
    }
}
