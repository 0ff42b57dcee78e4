package com.evlazo.android.offline

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlazo.android.activity.nativeviews.StartupActivity
import com.evlazo.android.fokusonlibrary.api.DownloadController
import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.fokusonlibrary.service.DownloadDbService
import com.evlazo.android.service.DownloadForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class OfflineActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val day = 24L * 60 * 60 * 1000
    private lateinit var cover: File
    private val scenarios = mutableListOf<ActivityScenario<OfflineActivity>>()

    private fun store(uuid: String, type: String, folder: String, title: String = "", groupId: String? = null, change: Download.() -> Unit = {}): Download {
        val d = Download()
        d.uuid = uuid; d.type = type; d.folder = folder; d.title = title; d.groupId = groupId
        d.expire = System.currentTimeMillis() + 30 * day
        d.downloadStatus = 0
        d.duration = 90 * 60 * 1000L
        d.metadata = "{}"
        d.change()
        return DownloadDbService(app).insertDownload(d)
    }

    private fun uuids() = DownloadController.getInstance(app, DownloadForegroundService::class.java).getDownloads(-1).map { it.uuid }.toSet()

    private fun launch(intent: Intent = Intent(app, OfflineActivity::class.java)): ActivityScenario<OfflineActivity> {
        val scenario = ActivityScenario.launch<OfflineActivity>(intent)
        scenarios.add(scenario)
        idle()
        return scenario
    }

    /** The list is rebuilt 500 ms after each change. */
    private fun idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.waitForIdle()
    }

    @Before
    fun downloads() {
        cover = File(app.filesDir, "offline/a/cover.png")
        cover.parentFile!!.mkdirs()
        cover.writeBytes(byteArrayOf(1))
        store("a", "STREAM", "a", "Alpha") { numberOfPlaybacksLeft = 3; playbackExpiry = System.currentTimeMillis() + 2 * day + 3600_000 }
        store("a-cover", "FILE", "a") { originUrl = "http://cdn/cover.png"; assetLocalPath = cover.path }
        store("b", "STREAM", "b", "Beta") { numberOfPlaybacksLeft = 0 }
        store("s1", "STREAM", "s1", "Episode 1", "Series")
        store("s2", "STREAM", "s2", "Episode 2", "Series")
    }

    @After
    fun close() {
        scenarios.forEach { it.close() }
    }

    @Test
    fun listsValidAndExpiredDownloadsWithTheSeriesFolded() {
        launch()
        compose.onNodeWithText("Available offline").assertIsDisplayed()
        compose.onNodeWithText("Alpha").assertIsDisplayed()
        compose.onNodeWithText("Available for 3 days").assertIsDisplayed()
        compose.onNodeWithText("3 playbacks left").assertIsDisplayed()
        compose.onNodeWithText("Series").assertIsDisplayed()
        compose.onNodeWithText("2 episodes").assertIsDisplayed()
        compose.onNodeWithText("Episode 1").assertDoesNotExist()
        compose.onNodeWithText("Expired").assertExists()
        compose.onNodeWithText("Beta").assertExists()
    }

    @Test
    fun seriesOpensItsEpisodes() {
        launch().use {
            compose.onNodeWithText("Series").performClick()
        }
        val next = Shadows.shadowOf(app).nextStartedActivity
        assertEquals(OfflineActivity::class.java.name, next.component!!.className)
        launch(next)
        compose.onNodeWithText("Series").assertIsDisplayed()
        compose.onNodeWithText("Episode 1").assertIsDisplayed()
        compose.onNodeWithText("Episode 2").assertIsDisplayed()
        compose.onNodeWithText("Alpha").assertDoesNotExist()
    }

    @Test
    fun swipeDeletesTheItemWithItsCover() {
        launch()
        compose.onNodeWithText("Alpha").performTouchInput { swipeLeft() }
        idle()
        assertEquals(setOf("b", "s1", "s2"), uuids())
        assertFalse(cover.exists())
        compose.onNodeWithText("Alpha").assertDoesNotExist()
    }

    @Test
    fun swipeDeletesTheSeriesAfterConfirming() {
        launch()
        compose.onNodeWithText("Series").performTouchInput { swipeLeft() }
        idle()
        assertEquals(5, uuids().size)
        compose.onNodeWithText("Delete 2 episodes").performClick()
        idle()
        assertEquals(setOf("a", "a-cover", "b"), uuids())
        compose.onNodeWithText("Series").assertDoesNotExist()
    }

    @Test
    fun validItemStartsThePlayer() {
        launch()
        compose.onNodeWithText("Alpha").performClick()
        val next = Shadows.shadowOf(app).nextStartedActivity
        assertEquals(OfflinePlayerActivity::class.java.name, next.component!!.className)
        assertEquals("a", (next.getSerializableExtra("DOWNLOAD") as Download).uuid)
    }

    @Test
    fun expiredItemShowsTheSnackbar() {
        launch()
        compose.onNodeWithText("Beta").performClick()
        idle()
        assertEquals(null, Shadows.shadowOf(app).nextStartedActivity)
        compose.onNodeWithText("This download has expired").assertIsDisplayed()
    }

    @Test
    fun timeLeftIsTheEarlierLimitAndUnlimitedPlaybacksAreNotShown() {
        val now = System.currentTimeMillis()
        store("c", "STREAM", "c", "Gamma") { playbackExpiry = now + 5 * 3600_000; firstPlaybackTimestamp = now; validityAfterFirstPlayback = 2 * 3600_000 + 30_000 }
        store("d", "STREAM", "d", "Delta") { playbackExpiry = now + 30 * 60_000 + 30_000 }
        launch()
        compose.onNodeWithText("Available for 2 h 0 min").assertIsDisplayed()
        compose.onNodeWithText("Available for 30 min").assertIsDisplayed()
        compose.onAllNodesWithText("playbacks left", substring = true).assertCountEquals(1)
    }

    @Test
    fun buttonGoesBackOnlineOnceTheNetworkIsUp() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = Shadows.shadowOf(manager)
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val scenario = launch()
        compose.onNodeWithText("Network available – go online").assertDoesNotExist()

        connectivity.setActiveNetworkInfo(network)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, NetworkCapabilities()) }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        compose.onNodeWithText("Network available – go online").performClick()

        val next = Shadows.shadowOf(app).nextStartedActivity
        assertEquals(StartupActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
