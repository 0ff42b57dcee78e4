package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.evlazo.android.activity.hybridviews.MainScreen;
import com.evlazo.android.activity.nativeviews.StartupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

/**
 * Network state and the native UI language, as the portal page and the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    private final Locale mDefaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mDefaultLocale);
    }

    @Test
    public void networkStateIsReportedToThePage() {
        MainScreen screen = new MainScreen();
        screen.page.onPortalLoaded();
        ShadowConnectivityManager connectivity = Shadows.shadowOf(screen.activity.getSystemService(ConnectivityManager.class));
        Network network = ShadowNetwork.newInstance(1);

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) callback.onCapabilitiesChanged(network, null);
        assertTrue(screen.lastCall(), screen.lastCall().contains("onConnectionStateChanged") && screen.lastCall().contains("{\"state\": \"UP\", \"type\": \"WIFI\"}"));
        screen.page.getConnectionState("1", "");
        assertEquals("{state: \"UP\", type: \"WIFI\"}", screen.answerData("1"));

        connectivity.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) callback.onLost(network);
        assertTrue(screen.lastCall(), screen.lastCall().contains("{\"state\": \"DOWN\", \"type\": \"NONE\"}"));
        screen.page.getConnectionState("2", "");
        assertEquals("{state: \"DOWN\", type: \"NONE\"}", screen.answerData("2"));
    }

    @Test
    public void pageLanguageIsStoredAppliedAndAppliedAgainAtStart() {
        MainScreen screen = new MainScreen();

        screen.page.setNativeUILanguage("1", "de");
        screen.answerData("1");
        assertEquals("de", ApplicationController.getInstance(screen.activity).getPreferredNativeUILanguage());
        assertEquals("de", screen.activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Locale.setDefault(mDefaultLocale);
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals("de", startup.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
