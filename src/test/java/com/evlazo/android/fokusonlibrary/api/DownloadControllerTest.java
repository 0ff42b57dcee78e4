package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.activity.hybridviews.MainScreen;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.service.DownloadDbService;
import com.evlazo.android.service.DownloadForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Download management as the portal page runs it (window.Android.listDownloads/updateDownload/
 * deleteDownload) and the pruning of invalid downloads when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application mApp = ApplicationProvider.getApplicationContext();
    private final long mNow = System.currentTimeMillis();

    @Before
    public void startOfTheApp() throws Exception {
        // each test is a new start of the app, whose first DownloadController prunes the downloads
        Field instance = DownloadController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void pageListsUpdatesAndDeletesADownloadAndTheStartPrunesAnExpiredOne() throws Exception {
        File movie = stored("movie", mNow + 7 * DAY, 0, 0);
        File expired = stored("expired", mNow - 1000, 0, 0);
        MainScreen screen = new MainScreen();
        assertFalse(expired.exists());

        screen.page.listDownloads("1", "");
        JSONArray list = new JSONArray(screen.answerData("1"));
        assertEquals(1, list.length());
        JSONObject json = list.getJSONObject(0);
        assertEquals("movie", json.getString("uuid"));
        assertEquals("drama", json.getJSONObject("metadata").getString("genre"));
        assertEquals("http://androidplatform.net" + movie.getPath(), json.getString("assetUrl"));

        json.put("lastPosition", 42000);
        screen.page.updateDownload("2", json.toString());
        screen.page.listDownloads("3", "");
        JSONObject updated = new JSONArray(screen.answerData("3")).getJSONObject(0);
        assertEquals(42000, updated.getLong("lastPosition"));
        assertEquals(json.getString("assetUrl"), updated.getString("assetUrl"));

        screen.page.deleteDownload("4", json.toString());
        screen.answerData("4");
        assertFalse(movie.exists());
        screen.page.listDownloads("5", "");
        assertEquals("[]", screen.answerData("5"));
    }

    @Test
    public void startPrunesFailedAndStalledDownloadsButKeepsFinishedAndRunningOnes() throws Exception {
        File full = stored("no-space", mNow + 7 * DAY, 11, 0);
        File stalled = stored("stalled", mNow + 7 * DAY, 1, mNow - 1000);
        File done = stored("done", mNow + 7 * DAY, 0, mNow - 1000);
        File running = stored("running", mNow + 7 * DAY, 1, mNow + DAY);

        List<String> kept = new ArrayList<>();
        for (Download download : DownloadController.getInstance(mApp, DownloadForegroundService.class).getDownloads(-1)) {
            kept.add(download.getUuid());
        }

        assertEquals(List.of("done", "running"), kept);
        assertFalse(full.exists());
        assertFalse(stalled.exists());
        assertTrue(done.exists() && running.exists());
    }

    @Test
    public void unknownDownloadIsNeitherDeletedNorCreated() throws Exception {
        File movie = stored("movie", mNow + 7 * DAY, 0, 0);
        MainScreen screen = new MainScreen();
        String unknown = "{\"uuid\":\"unknown\",\"duration\":1,\"metadata\":{},\"title\":\"x\",\"type\":\"FILE\"}";

        screen.page.deleteDownload("1", unknown);
        screen.page.updateDownload("2", unknown);

        assertTrue(movie.exists());
        screen.page.listDownloads("3", "");
        JSONArray list = new JSONArray(screen.answerData("3"));
        assertEquals(1, list.length());
        assertEquals("movie", list.getJSONObject(0).getString("uuid"));
    }

    /** A FILE download row as the download service leaves it, with its file on disk. */
    private File stored(String uuid, long expire, int status, long ioTimeout) throws Exception {
        File file = new File(mApp.getFilesDir(), "offline/" + uuid + "/" + uuid + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Download download = new Download();
        download.setUuid(uuid);
        download.setTitle(uuid);
        download.setType("FILE");
        download.setDuration(5400);
        download.setMetadata("{\"genre\":\"drama\"}");
        download.setOriginUrl("http://cdn.invalid/" + uuid + ".mp4");
        download.setFolder(uuid);
        download.setExpire(expire);
        download.setDownloadStatus(status);
        download.setDownloadProgress(status == 0 ? 100 : 10);
        download.setIoTimeoutTimestamp(ioTimeout);
        download.setAssetLocalPath(file.getPath());
        download.setAssetUrl("http://androidplatform.net" + file.getPath());
        new DownloadDbService(mApp).insertDownload(download);
        return file;
    }
}
