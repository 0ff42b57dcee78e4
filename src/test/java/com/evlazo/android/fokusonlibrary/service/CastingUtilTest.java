package com.evlazo.android.fokusonlibrary.service;

import static org.junit.Assert.assertEquals;

import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.PlayState;
import com.evlazo.fokuson.chromecast.fragment.ChromecastPlayerFragment;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerMetadata;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cast state the portal receives (window.Android.getCastingState and the cast events), and
 * the portal's metadata handed to the cast player.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingUtilTest {

    private final CastingDevice mDevice = new CastingDevice("d1", "Living room", "TV", "cast", "1.0");

    @Test
    public void castStateNamesTheDeviceAndTheSessionWhenThereIsOne() throws Exception {
        JSONObject playing = new JSONObject(CastingUtil.getCastStateChangedJsonString(CastingConnectionState.CONNECTED, mDevice,
                new CastingSession(PlayState.PLAYING, new JSONObject("{\"title\":\"News\"}"))));
        assertEquals("CONNECTED", playing.getString("connectionState"));
        assertEquals("Living room", playing.getJSONObject("castDevice").getString("name"));
        assertEquals("PLAYING", playing.getJSONObject("castSession").getString("playState"));
        assertEquals("News", playing.getJSONObject("castSession").getJSONObject("metadata").getString("title"));

        // a device is known before its session starts
        JSONObject connecting = new JSONObject(CastingUtil.getCastStateChangedJsonString(CastingConnectionState.CONNECTING, mDevice, null));
        assertEquals("Living room", connecting.getJSONObject("castDevice").getString("name"));
        assertEquals("", connecting.getString("castSession"));

        JSONObject none = new JSONObject(CastingUtil.getCastStateChangedJsonString(null, null, null));
        assertEquals("NO_DEVICES_AVAILABLE", none.getString("connectionState"));
        assertEquals("", none.getString("castDevice"));
    }

    @Test
    public void castMetadataWithoutATypeIsAccepted() {
        new ChromecastPlayerFragment().setMetadata(
                new Gson().fromJson("{\"playUrl\": \"https://cdn.example/a.mpd\"}", FoMediaPlayerMetadata.class), "{}");
    }
}
