package com.evlazo.android.offline

import com.evlazo.android.fokusonlibrary.model.Download
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadFilterServiceTest {
    private val service = DownloadFilterService()
    private val now = System.currentTimeMillis()

    private fun download(uuid: String, type: String = "STREAM", folder: String = uuid, groupId: String? = null, change: Download.() -> Unit = {}): Download {
        val d = Download()
        d.uuid = uuid; d.type = type; d.folder = folder; d.groupId = groupId
        d.downloadStatus = 0
        d.change()
        return d
    }

    @Test
    fun streamsSharingAGroupFoldIntoOneRowWithTheirCount() {
        val cover = download("a-cover", "FILE", "a") { originUrl = "http://cdn/a.jpg?size=1" }
        val list = listOf(
            download("a"), cover, download("a-text", "FILE", "a") { originUrl = "http://cdn/a.vtt" },
            download("single", groupId = "Alone"),
            download("s1", groupId = "Series") { numberOfPlaybacksLeft = 0 },
            download("s2", groupId = "Series"),
            download("s3", groupId = "Series") { downloadStatus = 1 },
            download("loading") { downloadStatus = 1 })

        val rows = service.getStreamDownloads(list)

        assertEquals(listOf("a", "single", "s1"), rows.map { it.stream.uuid })
        assertEquals(cover, rows[0].cover)
        assertNull(rows[1].cover.uuid)
        assertFalse(rows[1].isGroup)
        assertTrue(rows[2].isGroup)
        assertTrue(rows[2].isValid)
        assertEquals(3, rows[2].numberOfItemsInGroup)
    }

    @Test
    fun seriesListsEachEpisodeWithItsOwnValidity() {
        val list = listOf(download("a"), download("s1", groupId = "Series") { numberOfPlaybacksLeft = 0 },
            download("s2", groupId = "Series"), download("s3", groupId = "Series") { downloadStatus = 1 })

        val rows = service.getStreamDownloadsFromGroupId(list, "Series")

        assertEquals(listOf("s1", "s2", "s3"), rows.map { it.stream.uuid })
        assertEquals(listOf(false, true, false), rows.map { it.isValid })
        assertTrue(rows.none { it.isGroup })
    }

    @Test
    fun validityEndsWithThePlaybacksTheExpiryOrTheTimeAfterFirstPlayback() {
        val cases = listOf(
            download("unlimited") to true,
            download("within limits") { numberOfPlaybacksLeft = 2; playbackExpiry = now + 60_000 } to true,
            download("no playbacks left") { numberOfPlaybacksLeft = 0 } to false,
            download("past expiry") { playbackExpiry = now - 1 } to false,
            download("within time after first playback") { firstPlaybackTimestamp = now - 10_000; validityAfterFirstPlayback = 60_000 } to true,
            download("past time after first playback") { firstPlaybackTimestamp = now - 70_000; validityAfterFirstPlayback = 60_000 } to false,
            download("played, no time limit") { firstPlaybackTimestamp = now - 70_000 } to true,
            download("failed download") { downloadStatus = 13 } to false)
        for ((d, valid) in cases) {
            assertEquals(d.uuid, valid, service.getStreamDownloads(listOf(d)).single().isValid)
        }
    }
}
